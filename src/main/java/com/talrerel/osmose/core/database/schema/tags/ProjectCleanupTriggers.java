/*
 * Defines a trigger that runs after each row deleted from project. It removes the local_tag_link
 * rows whose taggable_id equals the deleted row's _id (old._id) and whose taggable_type equals the
 * PROJECT dbValue.
 */
package com.talrerel.osmose.core.database.schema.tags;

import com.talrerel.osmose.core.model.interfaces.Taggable;

/**
 * Triggers relating to projects and tags
 */
public interface ProjectCleanupTriggers {

	public interface ProjectDeleteTrigger {

		public static final String projectDeleteCleanupTrigger = "CREATE TRIGGER IF NOT EXISTS project_delete_cleanup AFTER DELETE ON project" +
				" BEGIN " +
				"DELETE FROM local_tag_link WHERE taggable_id = old._id AND taggable_type = \"" +
				Taggable.TaggableType.PROJECT.dbValue +
				"\"; END;";
	}
}
