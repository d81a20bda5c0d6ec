package com.talrerel.osmose.core.app.listener;

/**
 * Told when the scene enters or leaves the white page camera mode.
 */
public interface WhitePageCameraListener {
  void onWhitePageCameraOpened();

  void onWhitePageCameraClosed();
}
