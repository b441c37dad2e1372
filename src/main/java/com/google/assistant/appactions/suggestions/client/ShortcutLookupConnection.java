/*
 * Binds to the Google app's shortcuts service for a single lookup and turns the outcome into the
 * completion of one task. When the service connects, onServiceConnected sends a request built from
 * the AppShortcutIntent, along with a callback. The callback's success or failure, a disconnect,
 * or a 10-second timeout on the main looper each complete the task and unbind. The task keeps only
 * its first outcome and an atomic flag guards the unbind, so whichever event arrives first wins
 * and later ones have no effect.
 */
package com.google.assistant.appactions.suggestions.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.appactions.service.IAppShortcutsService;
import com.google.android.libraries.appactions.service.ILookupShortcutCallback;
import com.google.android.libraries.appactions.service.ShortcutLookupRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/** Connection with the Google App service. */
class ShortcutLookupConnection implements ServiceConnection {

  /**
   * Delay of 10000 ms, or 10 seconds, after which the lookup ends with a RetryableException.
   */
  private static final int SERVICE_RESPONSE_TIMEOUT_MILLIS = 10000;
  private final Context context;
  private final AppShortcutIntent appShortcutIntent;
  private final TaskCompletionSource<ShortcutLookupResult> taskCompletionSource;
  private final ILookupShortcutCallback callback;
  private final AtomicBoolean calledUnbind;

  ShortcutLookupConnection(
      Context context,
      AppShortcutIntent appShortcutIntent,
      TaskCompletionSource<ShortcutLookupResult> taskCompletionSource) {
    this.calledUnbind = new AtomicBoolean(false);
    this.callback = new LookupShortcutCallback();
    this.context = context;
    this.appShortcutIntent = appShortcutIntent;
    this.taskCompletionSource = taskCompletionSource;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    IAppShortcutsService service = IAppShortcutsService.Stub.asInterface(iBinder);
    if (service == null) {
      finishWithException(
          new GoogleInstallationUnsupportedException("Service binder is null"));
      return;
    }
    ShortcutLookupRequest request =
        ShortcutLookupRequest.builder()
            .setIntentName(appShortcutIntent.intentName())
            .setPackageName(appShortcutIntent.packageName())
            .setIntentParamsJson(appShortcutIntent.intentParamValueJson())
            .build();
    try {
      service.lookupShortcut(request, this.callback);
    } catch (RemoteException e) {
      finishWithException(e);
    }
    // Posted after the request is sent; if the callback answers first, the timeout's
    // trySetException is ignored and the flag skips its unbind.
    new Handler(Looper.getMainLooper())
        .postDelayed(
            () -> finishWithException(new RetryableException("Service timeout")),
            SERVICE_RESPONSE_TIMEOUT_MILLIS);

  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    finishWithException(new RetryableException("Service disconnected"));
  }

  private void finishWithResult(ShortcutLookupResult r) {
    taskCompletionSource.trySetResult(r);
    safelyUnbind();
  }

  private void finishWithException(Exception e) {
    taskCompletionSource.trySetException(e);
    safelyUnbind();
  }

  /**
   * compareAndSet lets exactly one caller unbind, even when the binder callback thread and the
   * main-thread timeout race, because unbindService throws for a connection that is no longer
   * registered.
   */
  private void safelyUnbind() {
    if (this.calledUnbind.compareAndSet(false, true)) {
      context.unbindService(this);
    }
  }

  private class LookupShortcutCallback extends ILookupShortcutCallback.Stub {

    @Override
    public void onSuccess(boolean isShortcutPresent, ShortcutLookupRequest request) {
      // The result carries the intent this connection was created with, not the request the
      // service passes back.
      finishWithResult(
          ShortcutLookupResult.builder()
              .setAppShortcutIntent(appShortcutIntent)
              .setIsShortcutPresent(isShortcutPresent)
              .build());
    }

    @Override
    public void onFailure(int status, String message) {
      // Maps the service's status code to an exception type: 1 becomes ClientException, 1001
      // becomes ServiceException and any other value becomes IllegalArgumentException, each
      // carrying the service's message.
      switch (status) {
        case 1:
          finishWithException(new ClientException(message));
          break;
        case 1001:
          finishWithException(new ServiceException(message));
          break;
        default:
          finishWithException(new IllegalArgumentException(message));

      }
    }
  }
}
