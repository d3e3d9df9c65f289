/*
 * Lets a subclass pair with a screen from a pairing code. loadScreenInfoAndConnect shows a
 * progress dialog and resolves the code to a ScreenInfo on a background task. It then finishes if
 * that screen is already the connected one, or hands it to connectToScreen. The connection outcome
 * arrives as broadcasts, which IntentReceiver handles only between onResume and onPause. A
 * connected lounge status stores the screen, sets a result, runs the onFinishActivity hook and
 * finishes; failures open error dialogs built in onCreateDialog. onCreate must run first so the
 * retriever, service, receiver and toasts exist.
 */
package com.google.android.ytremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.logic.ScreenInfoService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.intent.Intents.IntentAction;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenInfo;

/**
 * Base activity for adding a screen.
 *
 */
public abstract class AddScreenBaseActivity extends BaseActivity {
  private static final String LOG_TAG = AddScreenBaseActivity.class.getCanonicalName();
  /**
   * One filter shared by every instance, filled once in the static block with the four actions
   * IntentReceiver reacts to.
   */
  private static final IntentFilter INTENT_FILTER = new IntentFilter();

  /**
   * These four fields stay null until onCreate assigns them.
   */
  private IntentReceiver intentReceiver;
  private ScreenInfoService screenService;
  private LoadService<PairingCode, ScreenInfo> screenIdRetriever;
  private Toasts toasts;

  static {
    INTENT_FILTER.addAction(IntentAction.LOUNGE_STATUS.toString());
    INTENT_FILTER.addAction(IntentAction.LOUNGE_SERVER_CONNECTION_ERROR.toString());
    INTENT_FILTER.addAction(IntentAction.CLOUD_SERVICE_NO_NETWORK.toString());
    INTENT_FILTER.addAction(IntentAction.CLOUD_SERVICE_IPV6_ERROR.toString());
    // Priority only orders receivers of ordered broadcasts, with higher values receiving first.
    INTENT_FILTER.setPriority(997);
  }

  /**
   * Called on finishing an activity.
   */
  protected abstract void onFinishActivity();

  @Override
  public void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so no broadcast is handled while paused and the
    // receiver is not left registered.
    unregisterReceiver(intentReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    registerReceiver(intentReceiver, INTENT_FILTER);
  }

  /**
   * defaultScreenName is applied only when the loaded info has a null or empty name.
   */
  protected void loadScreenInfoAndConnect(final PairingCode pairingCode,
      final String defaultScreenName) {
    // Connecting progress dialog.
    showDialog(1017);
    new RcAsyncTask<Void, Void, ScreenInfo>("Load screen info") {
      @Override
      @SuppressWarnings("boxing")
      public void onError(ResponseStatus status) {
        super.onError(status);
        Log.e(LOG_TAG, "Error Status: " + status.toString());
        // Network error dialog.
        showDialog(1013);
        analytics.trackEvent(Analytics.Event.PAIRING_ERROR, "NetworkError");
      }

      @Override
      protected ScreenInfo doInBackground(Void... voids) {
        // A null result means the code did not resolve, and onPostExecute reports it as an invalid
        // pairing code.
        return screenIdRetriever.load(pairingCode);
      }

      @Override
      protected void onPostExecute(ScreenInfo screenInfo) {
        // dismissDialog throws if no dialog with that id was shown, so the exception is swallowed
        // and the result is still handled.
        try {
          dismissDialog(1017);
        } catch (Exception e) {
          // Ignore.
        }
        if (screenInfo == null) {
          showDialog(1016);
          analytics.trackEvent(Analytics.Event.PAIRING_ERROR, "InvalidPairingCode");
        } else {
          // The builder copies the loaded info and overrides three values. For example, an empty
          // name with default "Living room" yields info named "Living room", typed LEANBACK_CLOUD
          // and not marked as auto-named.
          if (screenInfo.getScreenName() == null || screenInfo.getScreenName().length() == 0) {
            screenInfo = new ScreenInfo.Builder(screenInfo)
                .setScreenName(defaultScreenName)
                .setType(Screen.Type.LEANBACK_CLOUD)
                .setHasAutomaticallyGeneratedName(false)
                .build();
          }
          // A match means no new connection is needed, so the activity shows a toast and finishes
          // instead of reconnecting.
          if (screenStatusService.isConnected() && screenInfo.equals(
              screenStatusService.getScreenInfo())) {
            toasts.showHighToast(
                getString(R.string.already_connected_to_screen,
                    screenStatusService.getScreenInfo().getScreenName()),
                    -1, 1);
            onFinishActivity();
            finish();
          } else {
            analytics.trackEvent(Analytics.Event.PAIRING_SUCCESSFUL);
            connectToScreen(screenInfo);
          }
        }
      }
    }.executeSerial();
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    YtRemoteApplication application = (YtRemoteApplication) getApplication();
    screenIdRetriever = application.getScreenInfoRetriever();
    screenService = application.getScreenService();
    intentReceiver = new IntentReceiver();
    toasts = new Toasts(this);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Returning null while finishing avoids building dialogs for a closing activity. Ids not
    // listed below, including 1017 and 1013 shown by this class, go to BaseActivity.
    if (isFinishing()) {
      return dialog;
    }
    switch (id) {
      case 1012:
        dialog = createErrorDialog(R.string.error_empty_screen_name);
        break;
      case 1011:
        dialog = createErrorDialog(R.string.error_duplicate_screen_name);
        break;
      case 1010:
        dialog = createErrorDialog(R.string.error_connecting_to_screen);
        break;
      // 1020 is shown when a lounge status arrives without a connection, and 1010 on server or
      // network errors; both use the same text.
      case 1020:
        dialog = createErrorDialog(R.string.error_connecting_to_screen);
        break;
      case 1016:
        dialog = createErrorDialog(R.string.error_invalid_pairing_code);
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  private Dialog createErrorDialog(int messageId) {
    return createErrorDialog(getResources().getString(messageId));
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * The OK button and the back key both cancel the dialog. Managed dialogs are cached by id, so
   * later showDialog calls reuse this instance.
   */
  private Dialog createErrorDialog(String message) {
    return new AlertDialog.Builder(this).setTitle(R.string.error)
      .setMessage(message)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      })
      .setCancelable(true)
      .create();
  }

  private final class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // Any exception here or in the handling below, including from fromString, is logged
        // instead of leaving onReceive.
        IntentAction action = IntentAction.fromString(intent.getAction());
        switch (action) {
          case LOUNGE_STATUS:
            // A lounge status counts as the connection outcome. Only a connected state adds the
            // screen and finishes; otherwise an error dialog appears.
            if (screenStatusService.isConnected()) {
              screenService.add(screenStatusService.getScreenInfo());
              // BaseActivity.onActivityResult refreshes the screen list on a result above zero.
              AddScreenBaseActivity.this.setResult(RESULT_FIRST_USER);
              onFinishActivity();
              finish();
            } else {
              showDialog(1020);
            }
            break;
          case LOUNGE_SERVER_CONNECTION_ERROR:
          case CLOUD_SERVICE_NO_NETWORK:
          case CLOUD_SERVICE_IPV6_ERROR:
            showDialog(1010);
            break;
          default:
            break;
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }
}
