/*
 * Immutable value holding a shortcut intent's name, parameter name, parameter JSON and package
 * name, created only through the nested Builder because the constructor is private. The Builder
 * rejects null in each setter and checks in build() that all four values were set, so every
 * instance has four non-null fields. equals, hashCode and toString rely on that and call methods
 * on the fields without null checks.
 */
package com.google.assistant.appactions.suggestions.client;

final class AutoValue_AppShortcutIntent extends AppShortcutIntent {

  private final String intentName;

  private final String intentParamName;

  private final String intentParamValueJson;

  private final String packageName;

  /**
   * Private, so every instance comes from Builder.build(), which has already checked that all four
   * values are non-null.
   */
  private AutoValue_AppShortcutIntent(
      String intentName,
      String intentParamName,
      String intentParamValueJson,
      String packageName) {
    this.intentName = intentName;
    this.intentParamName = intentParamName;
    this.intentParamValueJson = intentParamValueJson;
    this.packageName = packageName;
  }

  @Override
  public String intentName() {
    return intentName;
  }

  @Override
  public String intentParamName() {
    return intentParamName;
  }

  @Override
  String intentParamValueJson() {
    return intentParamValueJson;
  }

  @Override
  public String packageName() {
    return packageName;
  }

  @Override
  public String toString() {
    return "AppShortcutIntent{"
        + "intentName=" + intentName + ", "
        + "intentParamName=" + intentParamName + ", "
        + "intentParamValueJson=" + intentParamValueJson + ", "
        + "packageName=" + packageName
        + "}";
  }

  /**
   * Compares through the other object's accessors rather than its fields, so any AppShortcutIntent
   * with the same four strings is equal, whatever its concrete class.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppShortcutIntent) {
      AppShortcutIntent that = (AppShortcutIntent) o;
      return (this.intentName.equals(that.intentName()))
           && (this.intentParamName.equals(that.intentParamName()))
           && (this.intentParamValueJson.equals(that.intentParamValueJson()))
           && (this.packageName.equals(that.packageName()));
    }
    return false;
  }

  /**
   * Folds in each field's hash in declaration order by multiplying the running value by 1000003
   * and XOR-ing the next hash, so equal objects give equal hashes and the field order affects the
   * result.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= intentName.hashCode();
    h$ *= 1000003;
    h$ ^= intentParamName.hashCode();
    h$ *= 1000003;
    h$ ^= intentParamValueJson.hashCode();
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    return h$;
  }

  /**
   * Holds the four values until build(); a null field means the property is not set yet, since the
   * setters never store null.
   */
  static final class Builder extends AppShortcutIntent.Builder {
    private String intentName;
    private String intentParamName;
    private String intentParamValueJson;
    private String packageName;
    Builder() {
    }
    @Override
    public AppShortcutIntent.Builder setIntentName(String intentName) {
      if (intentName == null) {
        throw new NullPointerException("Null intentName");
      }
      this.intentName = intentName;
      return this;
    }
    @Override
    public AppShortcutIntent.Builder setIntentParamName(String intentParamName) {
      if (intentParamName == null) {
        throw new NullPointerException("Null intentParamName");
      }
      this.intentParamName = intentParamName;
      return this;
    }
    @Override
    AppShortcutIntent.Builder setIntentParamValueJson(String intentParamValueJson) {
      if (intentParamValueJson == null) {
        throw new NullPointerException("Null intentParamValueJson");
      }
      this.intentParamValueJson = intentParamValueJson;
      return this;
    }
    @Override
    public AppShortcutIntent.Builder setPackageName(String packageName) {
      if (packageName == null) {
        throw new NullPointerException("Null packageName");
      }
      this.packageName = packageName;
      return this;
    }
    /**
     * Lists every unset property at once instead of failing on the first; with only
     * intentParamName and intentParamValueJson set, the message is "Missing required properties:
     * intentName packageName".
     */
    @Override
    public AppShortcutIntent build() {
      String missing = "";
      if (this.intentName == null) {
        missing += " intentName";
      }
      if (this.intentParamName == null) {
        missing += " intentParamName";
      }
      if (this.intentParamValueJson == null) {
        missing += " intentParamValueJson";
      }
      if (this.packageName == null) {
        missing += " packageName";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AppShortcutIntent(
          this.intentName,
          this.intentParamName,
          this.intentParamValueJson,
          this.packageName);
    }
  }

}
