/*
 * Declares the calls a component receives as it starts, resumes, pauses and stops, and as it saves
 * or restores its state in a map keyed by enum constants.
 */
package com.talrerel.osmose.core.app.service;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.Map;

/**
 * Lifecycle callbacks with state saving and restoring.
 */
public interface Lifecycle {

  void initialize();

  /**
   * Takes the saved state wrapped in an Optional, unlike restoreState.
   */
  void restoreOptionalState(final Optional<Map<Enum, Serializable>> savedInstanceState);

  void restoreState(final Map<Enum, Serializable> savedInstanceState);

  void resume();

  void saveState(final Map<Enum, Serializable> outState);

  void start();

  void stop();

  void pause();

  boolean isResumed();
}
