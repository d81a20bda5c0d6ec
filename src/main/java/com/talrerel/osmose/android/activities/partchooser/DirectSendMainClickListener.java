package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Routes a click to ProjectMenuFragment.clickedMailSend, so the main direct-send button maps to
 * the mail handler.
 */
final class DirectSendMainClickListener implements View.OnClickListener {
  private final ProjectMenuFragment projectMenu;

  private DirectSendMainClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new DirectSendMainClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    projectMenu.clickedMailSend(view);
  }
}
