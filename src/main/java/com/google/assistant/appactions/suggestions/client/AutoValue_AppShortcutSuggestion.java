/*
 * Immutable pairing of a spoken command with the AppShortcutIntent it suggests, created only
 * through the nested Builder. Both setters reject null and build() refuses to finish until both
 * values are set, so equals and hashCode can use both fields directly.
 */
package com.google.assistant.appactions.suggestions.client;

final class AutoValue_AppShortcutSuggestion extends AppShortcutSuggestion {

  private final String command;

  private final AppShortcutIntent appShortcutIntent;

  private AutoValue_AppShortcutSuggestion(
      String command,
      AppShortcutIntent appShortcutIntent) {
    this.command = command;
    this.appShortcutIntent = appShortcutIntent;
  }

  @Override
  public String command() {
    return command;
  }

  @Override
  public AppShortcutIntent appShortcutIntent() {
    return appShortcutIntent;
  }

  @Override
  public String toString() {
    return "AppShortcutSuggestion{"
        + "command=" + command + ", "
        + "appShortcutIntent=" + appShortcutIntent
        + "}";
  }

  /**
   * Two suggestions are equal when their commands match and their nested intents are equal by
   * AppShortcutIntent.equals, which compares the four string values.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppShortcutSuggestion) {
      AppShortcutSuggestion that = (AppShortcutSuggestion) o;
      return (this.command.equals(that.command()))
           && (this.appShortcutIntent.equals(that.appShortcutIntent()));
    }
    return false;
  }

  /**
   * Combines the command's hash with the intent's value-based hash using the same multiply-and-XOR
   * step, which keeps hashCode consistent with equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= command.hashCode();
    h$ *= 1000003;
    h$ ^= appShortcutIntent.hashCode();
    return h$;
  }

  /**
   * A null field marks a property not yet set, because the setters never store null.
   */
  static final class Builder extends AppShortcutSuggestion.Builder {
    private String command;
    private AppShortcutIntent appShortcutIntent;
    Builder() {
    }
    @Override
    public AppShortcutSuggestion.Builder setCommand(String command) {
      if (command == null) {
        throw new NullPointerException("Null command");
      }
      this.command = command;
      return this;
    }
    @Override
    public AppShortcutSuggestion.Builder setAppShortcutIntent(AppShortcutIntent appShortcutIntent) {
      if (appShortcutIntent == null) {
        throw new NullPointerException("Null appShortcutIntent");
      }
      this.appShortcutIntent = appShortcutIntent;
      return this;
    }
    /**
     * Reports each missing property by name; if neither value was set, the message ends with "
     * command appShortcutIntent".
     */
    @Override
    public AppShortcutSuggestion build() {
      String missing = "";
      if (this.command == null) {
        missing += " command";
      }
      if (this.appShortcutIntent == null) {
        missing += " appShortcutIntent";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AppShortcutSuggestion(
          this.command,
          this.appShortcutIntent);
    }
  }

}
