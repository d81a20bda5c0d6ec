/*
 * Declares the activity screen that edits one configuration: callbacks for select, deselect, count
 * change, clear, save, cancel and close, plus one for a loaded configuration id with optional
 * parametric information. ConfigurationDraft is the serializable working copy returned by
 * getDraft, holding the configuration, its comments and description tabs, and closed and modified
 * flags.
 */
package com.talrerel.osmose.android.catalog.listeners;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.DescriptionAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.io.Serializable;
import java.util.ArrayList;

public interface ConfigurationView extends ActivityScreen {
    void onSelect(Object object);

    void onConfigurationLoaded(long id, Optional<ParametricInformation> parametricInformation);

    void onDeselect(Object object);

    void onCountChanged(int count);

    void onClear();

    ConfigurationDraft getDraft();

    void onSave();

    void onCancel();

    void onClose();

    final class ConfigurationDraft implements Serializable {
        public final ArrayList<Comment> comments = new ArrayList<>();
        public final ArrayList<DescriptionAdapter.DescriptionTab> articles = new ArrayList<>();
        public Configuration configuration;
        public boolean closed;
        public boolean modified;

        public final boolean hasConfiguration() {
            return configuration != null;
        }

        /**
         * Empties the draft in place; the lists are final, so they are cleared rather than
         * replaced, and anyone holding them sees them empty.
         */
        public final void reset() {
            configuration = null;
            comments.clear();
            articles.clear();
            closed = false;
            modified = false;
        }
    }
}
