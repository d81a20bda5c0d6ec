/*
 * One-method callback delivering a project summary as a result.
 */
package com.talrerel.osmose.android.listeners.result;

import com.talrerel.osmose.core.cache.ProjectSummary;

public interface ResultListener {
    void onResult(ProjectSummary summary);
}
