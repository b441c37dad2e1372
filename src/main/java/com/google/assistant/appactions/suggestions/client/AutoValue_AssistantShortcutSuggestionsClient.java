/*
 * Adds a per-instance cache of the executor on top of the client's stored values, so getExecutor()
 * is worked out once and then returns the same object.
 */
package com.google.assistant.appactions.suggestions.client;

import android.content.Context;

import java.util.concurrent.Executor;

final class AutoValue_AssistantShortcutSuggestionsClient extends $AutoValue_AssistantShortcutSuggestionsClient {

  private transient volatile Executor getExecutor;

  AutoValue_AssistantShortcutSuggestionsClient(
      Context context,
      String agentUid,
      String appPackageName,
      boolean verifyIntents,
      Executor customExecutor) {
    super(context, agentUid, appPackageName, verifyIntents, customExecutor);
  }

  /**
   * The base version builds a new single-thread executor on each call when no custom executor is
   * set. Caching it here with double-checked locking makes every task from one client share that
   * thread.
   */
  @Override
  Executor getExecutor() {
    if (getExecutor == null) {
      synchronized (this) {
        if (getExecutor == null) {
          getExecutor = super.getExecutor();
          if (getExecutor == null) {
            throw new NullPointerException("getExecutor() cannot return null");
          }
        }
      }
    }
    return getExecutor;
  }

}
