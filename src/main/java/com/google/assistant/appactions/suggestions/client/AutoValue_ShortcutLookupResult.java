/*
 * Immutable result of a shortcut lookup: whether the shortcut is present, plus the
 * AppShortcutIntent that was looked up. It is built through the nested Builder, which rejects a
 * null intent and refuses to build until both values are set.
 */
package com.google.assistant.appactions.suggestions.client;

final class AutoValue_ShortcutLookupResult extends ShortcutLookupResult {

  private final boolean isShortcutPresent;

  private final AppShortcutIntent appShortcutIntent;

  private AutoValue_ShortcutLookupResult(
      boolean isShortcutPresent,
      AppShortcutIntent appShortcutIntent) {
    this.isShortcutPresent = isShortcutPresent;
    this.appShortcutIntent = appShortcutIntent;
  }

  @Override
  public boolean isShortcutPresent() {
    return isShortcutPresent;
  }

  @Override
  public AppShortcutIntent appShortcutIntent() {
    return appShortcutIntent;
  }

  @Override
  public String toString() {
    return "ShortcutLookupResult{"
        + "isShortcutPresent=" + isShortcutPresent + ", "
        + "appShortcutIntent=" + appShortcutIntent
        + "}";
  }

  /**
   * Equal when the flags match and the intents are equal by value.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ShortcutLookupResult) {
      ShortcutLookupResult that = (ShortcutLookupResult) o;
      return (this.isShortcutPresent == that.isShortcutPresent())
           && (this.appShortcutIntent.equals(that.appShortcutIntent()));
    }
    return false;
  }

  /**
   * Hashes the flag as 1231 for true and 1237 for false, the same values Boolean.hashCode uses,
   * then mixes in the intent's hash with the multiply-and-XOR step.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= isShortcutPresent ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= appShortcutIntent.hashCode();
    return h$;
  }

  static final class Builder extends ShortcutLookupResult.Builder {
    /**
     * Boxed Boolean, so a flag that was never set (null) can be told apart from false; build()
     * unboxes it only after checking that it is non-null.
     */
    private Boolean isShortcutPresent;
    private AppShortcutIntent appShortcutIntent;
    Builder() {
    }
    @Override
    public ShortcutLookupResult.Builder setIsShortcutPresent(boolean isShortcutPresent) {
      this.isShortcutPresent = isShortcutPresent;
      return this;
    }
    @Override
    public ShortcutLookupResult.Builder setAppShortcutIntent(AppShortcutIntent appShortcutIntent) {
      if (appShortcutIntent == null) {
        throw new NullPointerException("Null appShortcutIntent");
      }
      this.appShortcutIntent = appShortcutIntent;
      return this;
    }
    /**
     * For example, calling only setIsShortcutPresent(false) makes build() throw "Missing required
     * properties: appShortcutIntent".
     */
    @Override
    public ShortcutLookupResult build() {
      String missing = "";
      if (this.isShortcutPresent == null) {
        missing += " isShortcutPresent";
      }
      if (this.appShortcutIntent == null) {
        missing += " appShortcutIntent";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ShortcutLookupResult(
          this.isShortcutPresent,
          this.appShortcutIntent);
    }
  }

}
