/*
 * Base Lifecycle whose initialize disposes every subscription held in its public DisposableMap,
 * and whose resume and pause set and clear the flag that isResumed reports. State saving and
 * restoring, start and stop do nothing, so subclasses override only the callbacks they need.
 */
package com.talrerel.osmose.core.app.service;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.loader.DisposableMap;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseLifecycle implements Lifecycle {

  public boolean resumed;
  public final DisposableMap subscriptions = new DisposableMap();

  @Override
  public void initialize() {
    subscriptions.disposeAll();
  }

  @Override
  public void restoreState(final Map<Enum, Serializable> savedInstanceState) {
    ;
  }

  @Override
  public void saveState(final Map<Enum, Serializable> outState) {
    ;
  }

  @Override
  public void restoreOptionalState(final Optional<Map<Enum, Serializable>> savedInstanceState) {
    ;
  }

  @Override
  public void resume() {
    resumed = true;
  }

  @Override
  public void start() {
    ;
  }

  @Override
  public void stop() {
    ;
  }

  @Override
  public void pause() {
    resumed = false;
  }

  @Override
  public final boolean isResumed() {
    return resumed;
  }
}
