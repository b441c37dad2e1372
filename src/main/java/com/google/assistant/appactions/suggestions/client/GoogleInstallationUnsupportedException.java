package com.google.assistant.appactions.suggestions.client;

/**
 * Exception thrown when an API is accessed, but the installed Google App does not support it.
 */
public class GoogleInstallationUnsupportedException extends Exception {
  /**
   * Used when binding fails, the binder is null, or an intent resolves outside the Google app.
   */
  public GoogleInstallationUnsupportedException(String errorMessage) {
    super(errorMessage);
  }
  public GoogleInstallationUnsupportedException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }
}
