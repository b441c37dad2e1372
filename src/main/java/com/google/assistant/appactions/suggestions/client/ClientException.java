package com.google.assistant.appactions.suggestions.client;

/** Exception for things that the client can't resolve. */
public class ClientException extends Exception {
  /**
   * Raised when the lookup service reports failure status 1, carrying the service's message.
   */
  public ClientException(String errorMessage) {
    super(errorMessage);
  }
}
