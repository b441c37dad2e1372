package com.google.assistant.appactions.suggestions.client;

/** Exception thrown when calling the API could result in success with a retry. */
public final class RetryableException extends Exception {
  /**
   * Package-private: only created here, for a service timeout or a disconnect.
   */
  RetryableException(String message) {
    super(message);
  }
}
