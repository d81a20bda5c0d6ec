package com.talrerel.osmose.core.model.enums.application;

/**
 * Text formatting of a recap value, on screen or in an e-mail.
 */
public enum FormatType {
  BOLD,
  BOLD_EMAIL,
  ITALIC,
  ITALIC_EMAIL;
}
