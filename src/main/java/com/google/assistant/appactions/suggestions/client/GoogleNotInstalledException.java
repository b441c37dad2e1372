package com.google.assistant.appactions.suggestions.client;

/** Exception thrown when an API is accessed, but the Google App is not installed. */
public class GoogleNotInstalledException extends Exception {
  /**
   * Used when the package manager cannot find the Google app package.
   */
  public GoogleNotInstalledException(String errorMessage) {
    super(errorMessage);
  }

  public GoogleNotInstalledException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }
}
