package com.google.assistant.appactions.suggestions.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Client class containing APIs for creating and querying shortcut suggestions.
 *
 * <p>There are two main functions of this class:
 *
 * <ul>
 *   <li>To make a deeplink which can be included in your Activity, so that when tapped, the user
 *       will be directed to Assistant Settings, with a suggestion pre-filled. They can then choose
 *       to create or edit this shortcut.
 *   <li>To check whether a shortcut suggestion has been made, and to look up what intent parameters
 *       were used to suggest that intent.
 * </ul>
 */
public abstract class AssistantShortcutSuggestionsClient {
  static final String ASSISTANT_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
  static final String APP_ACTIONS_SERVICE_NAME =
      "com.google.android.apps.search.assistant.surfaces.appactions.service.AppShortcutsService";

  /** Returns a builder for {@link AssistantShortcutSuggestionsClient}. */
  public static Builder builder() {
    return new $AutoValue_AssistantShortcutSuggestionsClient.Builder();
  }

  abstract Context context();

  abstract String appPackageName();

  abstract String agentUid();

  /**
   * Specifies an {@link Executor} for executing main client logic.
   *
   * <p>If present, {@link AssistantShortcutSuggestionsClient} will execute the main client logic
   * in the provided {@link Executor}. If absent, {@link AssistantShortcutSuggestionsClient} will
   * default to using a single thread executor which will execute tasks serially in a separate
   * thread.
   */
  abstract Executor customExecutor();

  abstract boolean verifyIntents();

  /**
   * AutoValue_AssistantShortcutSuggestionsClient overrides this and caches the first result, so
   * each client creates at most one default single-thread executor. Calls through that subclass
   * never build a new thread per request.
   */
  Executor getExecutor() {
    if (customExecutor() != null) {
      return customExecutor();
    } else {
      return Executors.newSingleThreadExecutor();
    }
  }

  /** Expects {@link Context}. */
  public abstract static class Builder {

    abstract Context context();

    abstract Builder setAppPackageName(String appPackageName);

    /** Sets the current application context. */
    public abstract Builder setContext(Context context);

    @Deprecated
    public abstract Builder setAgentUid(String value);

    /**
     * Sets a {@link Executor}, allowing executing {@link AssistantShortcutSuggestionsClient} main
     * logic using provided {@link Executor}.
     *
     * <p>If provided {@link Executor} is not set, the client will internally use a single thread
     * executor, which executes tasks serially in a separate thread.
     */
    public abstract Builder setCustomExecutor(Executor executor);

    /**
     * Sets to false to disable intent verification.
     *
     * <p>When enabled, the client will make sure that the Google App is installed, and the intents
     * are handled by a Google component.
     *
     * <p>It should not be necessary for clients to disable this.
     */
    public abstract Builder setVerifyIntents(boolean verifyIntents);

    abstract AssistantShortcutSuggestionsClient autoBuild();

    /**
     * The application context is swapped in before anything else reads it, so the client never
     * holds an Activity. The package name is then always taken from that context, replacing any
     * value set earlier.
     */
    public AssistantShortcutSuggestionsClient build() {
      setContext(context().getApplicationContext());
      setAppPackageName(context().getPackageName());
      return autoBuild();
    }
  }

  /**
   * Async-side method for looking up an App Actions shortcut.
   *
   * <p>There are two possible ways in which this method can return a {@code Task} containing
   * ShortcutLookupResult:
   *
   * <ul>
   *   <li>A result with {@code isShortcutPresent} true, which indicates that a shortcut suggestion
   *       has been accepted.
   *   <li>A result with {@code isShortcutPresent} false, which indicates either that a shortcut has
   *       not been accepted, or has been removed by the user (or some other error within the Google
   *       app).
   * </ul>
   *
   * <p>If the task throws an Exception, there was an error communicating with the Google App.
   *
   * @param appShortcutIntent: the intent and parameters with which the user was suggested the
   *     shortcut to e.g. BookTaxi with the parameters expected by TaxiApp.
   * @return a Task.
   */
  public Task<ShortcutLookupResult> lookupShortcut(final AppShortcutIntent appShortcutIntent) {
    // The task is returned at once. It is completed later: on the executor when verification or
    // binding fails, or by ShortcutLookupConnection when the service answers, fails, disconnects
    // or times out.
    TaskCompletionSource<ShortcutLookupResult> taskCompletionSource =
        new TaskCompletionSource<ShortcutLookupResult>();
    getExecutor().execute(() -> startShortcutLookupConnection(appShortcutIntent, taskCompletionSource));
    return taskCompletionSource.getTask();
  }

  private void startShortcutLookupConnection(
      AppShortcutIntent appShortcutIntent,
      TaskCompletionSource<ShortcutLookupResult> taskCompletionSource) {
    // Created before the try so that the catch block can unbind this same instance.
    ShortcutLookupConnection shortcutLookupConnection =
        new ShortcutLookupConnection(context(), appShortcutIntent, taskCompletionSource);
    try {
      Intent serviceIntent =
          new Intent().setClassName(ASSISTANT_PACKAGE_NAME, APP_ACTIONS_SERVICE_NAME);
      // With verification off, the bind is attempted without checking that the Google app is
      // installed or that it owns the service.
      if (verifyIntents()) {
        Exception exception = SecurityUtils.verifyServiceIntent(serviceIntent, context());
        if (exception != null) {
          taskCompletionSource.trySetException(exception);
          return;
        }
      }
      // BIND_AUTO_CREATE starts the service if needed. A false return means nothing could be
      // bound, which on Android 11 and above can come from package visibility, hence the manifest
      // hint.
      if (!context().bindService(serviceIntent, shortcutLookupConnection, Context.BIND_AUTO_CREATE)) {
        taskCompletionSource.trySetException(
            new GoogleInstallationUnsupportedException(
                SecurityUtils.maybeAppendPackageVisibilityWarning("Cannot bind to service.")));
        // Release the connection even though binding failed.
        context().unbindService(shortcutLookupConnection);
      }
    } catch (SecurityException e) {
      taskCompletionSource.trySetException(
          new GoogleInstallationUnsupportedException(
              SecurityUtils.maybeAppendPackageVisibilityWarning("Cannot bind to service."), e));
      // Release the connection even though binding failed.
      context().unbindService(shortcutLookupConnection);
    }
  }

  /**
   * Creates a deeplink to Assistant Settings to suggest a shortcut.
   *
   * <p>Note: the command that you pass will be spoken aloud by Assistant, so it's recommended that
   * the users of your application are given a notice before you display a button to create the
   * shortcut. Ensure that proper disclaimers are included.
   *
   * @param appShortcutSuggestion the type of shortcut to be suggested, including the intent and
   *     parameters it should be called with, as well as the spoken suggestion the user should see.
   * @return a {@code Task} containing an Intent that should be launched
   */
  public Task<Intent> createShortcutSuggestionIntent(
      final AppShortcutSuggestion appShortcutSuggestion) {
    TaskCompletionSource<Intent> taskCompletionSource = new TaskCompletionSource<Intent>();
    getExecutor().execute(() -> createShortcutSuggestionIntent(appShortcutSuggestion, taskCompletionSource));
    return taskCompletionSource.getTask();
  }

  private void createShortcutSuggestionIntent(
      AppShortcutSuggestion appShortcutSuggestion,
      TaskCompletionSource<Intent> taskCompletionSource) {
    Uri.Builder builder =
        baseDeeplinkBuilder("/shortcuts/new")
            .appendQueryParameter(
                "intent", appShortcutSuggestion.appShortcutIntent().intentName());
    String intentParamName = appShortcutSuggestion.appShortcutIntent().intentParamName();
    completeActivityIntentTask(
        createIntentForUri(
            builder
                .appendQueryParameter("param." + intentParamName,
                    appShortcutSuggestion.appShortcutIntent().intentParamValueJson())
                .appendQueryParameter("command", appShortcutSuggestion.command())
                .build()),
        taskCompletionSource);
  }

  private void completeActivityIntentTask(
      Intent intent, TaskCompletionSource<Intent> taskCompletionSource) {
    // Verification only inspects the intent. In both outcomes the Intent is not launched here; the
    // caller starts it.
    Exception exception = verifyIntents() ? SecurityUtils.verifyActivityIntent(intent, context()) : null;
    if (exception != null) {
      taskCompletionSource.trySetException(exception);
    } else {
      taskCompletionSource.trySetResult(intent);
    }
  }

  /**
   * Creates an Intent to launch the Google App "App Shortcuts" settings.
   *
   * @return a {@code Task} containing an Intent that should be launched
   */
  public Task<Intent> createShortcutSettingsIntent() {
    TaskCompletionSource<Intent> taskCompletionSource = new TaskCompletionSource<Intent>();
    getExecutor().execute(() -> createShortcutSettingsIntent(taskCompletionSource));
    return taskCompletionSource.getTask();
  }

  private void createShortcutSettingsIntent(TaskCompletionSource<Intent> taskCompletionSource) {
    Uri.Builder builder = baseDeeplinkBuilder("/shortcuts/view");
    completeActivityIntentTask(createIntentForUri(builder.build()), taskCompletionSource);
  }

  private Uri.Builder baseDeeplinkBuilder(String routeName) {
    return new Uri.Builder()
        .scheme("https")
        .authority("assistant.google.com")
        .path(routeName)
        .appendPath("package")
        .appendPath(appPackageName());
  }

  /**
   * Setting the package limits resolution to the Google app, so a browser that also handles https
   * links cannot open it.
   */
  private Intent createIntentForUri(Uri sourceUri) {
    return new Intent().setPackage(ASSISTANT_PACKAGE_NAME).setData(sourceUri).setAction(Intent.ACTION_VIEW);
  }
}
