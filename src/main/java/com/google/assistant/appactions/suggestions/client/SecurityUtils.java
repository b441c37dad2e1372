/*
 * Checks that an Intent will reach the Google app before the client hands it out or binds to it,
 * and builds the error messages for when it won't. Each verify method first confirms the package
 * is installed, then checks that the first component the package manager resolves belongs to that
 * package. It returns the matching exception, or null on success, instead of throwing, so callers
 * can pass it straight to trySetException.
 */
package com.google.assistant.appactions.suggestions.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

final class SecurityUtils {
  private SecurityUtils() {}

  /**
   * Adds a warning about <queries> in AndroidManifest.xml on Android 11 and above.
   */
  static String maybeAppendPackageVisibilityWarning(String message) {
    // API level 30 is Android 11, where package-visibility rules can hide other apps; below that
    // level the message is returned unchanged.
    if (Build.VERSION.SDK_INT < 30) {
      return message;
    }
    return message + " Is interaction with Google app enabled in your manifest? See https://developer.android.com/training/basics/intents/package-visibility#declare-other-apps for details";
  }

  /** Verifies the intent of activity works as expected. */
  static Exception verifyActivityIntent(Intent intent, Context context) {
    if (!isGoogleInstalled(context)) {
      return new GoogleNotInstalledException(
          maybeAppendPackageVisibilityWarning("Google app doesn't seem to be installed."));
    } else if (!isResolvedByGoogleActivity(intent, context)) {
      return new GoogleInstallationUnsupportedException(
          String.format("Intent %s is not resolved by Google app", intent));
    } else {
      return null;
    }
  }

  /** Verifies the intent of service works as expected. */
  static Exception verifyServiceIntent(Intent intent, Context context) {
    // Same checks as verifyActivityIntent, but the intent is resolved against services, because
    // the lookup binds to a service rather than starting an activity.
    if (!isGoogleInstalled(context)) {
      return new GoogleNotInstalledException(
          maybeAppendPackageVisibilityWarning("Google app doesn't seem to be installed."));
    } else if (!isResolvedByGoogleService(intent, context)) {
      return new GoogleInstallationUnsupportedException(
          String.format("Intent %s is not resolved by Google app", intent));
    } else {
      return null;
    }
  }

  /**
   * Treats NameNotFoundException as not installed; on Android 11 and above it is also thrown when
   * the package is installed but not visible to this app.
   */
  private static boolean isGoogleInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(AssistantShortcutSuggestionsClient.ASSISTANT_PACKAGE_NAME, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Only the first match counts, so the check fails if another app's activity is ranked first; a
   * null at any step of the chain gives false.
   */
  private static boolean isResolvedByGoogleActivity(Intent intent, Context context) {
    List<ResolveInfo> matchingActivities =
        context.getPackageManager().queryIntentActivities(intent, 0);
    return matchingActivities != null
        && !matchingActivities.isEmpty()
        && matchingActivities.get(0).activityInfo != null
        && matchingActivities.get(0).activityInfo.applicationInfo != null
        && AssistantShortcutSuggestionsClient.ASSISTANT_PACKAGE_NAME.equals(
            matchingActivities.get(0).activityInfo.applicationInfo.packageName);
  }

  private static boolean isResolvedByGoogleService(Intent intent, Context context) {
    List<ResolveInfo> matchingServices =
        context.getPackageManager().queryIntentServices(intent, 0);
    return matchingServices != null
        && !matchingServices.isEmpty()
        && matchingServices.get(0).serviceInfo != null
        && matchingServices.get(0).serviceInfo.applicationInfo != null
        && AssistantShortcutSuggestionsClient.ASSISTANT_PACKAGE_NAME.equals(
            matchingServices.get(0).serviceInfo.applicationInfo.packageName);
  }
}
