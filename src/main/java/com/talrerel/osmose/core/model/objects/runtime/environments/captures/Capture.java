package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;

/**
 * A capture a room can be shown on: a user, white page or server capture.
 */
public interface Capture {

    long id();

    Optional<String> photoToDisplay();
}
