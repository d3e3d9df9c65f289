/*
 * Shows a screen's temporary pairing code and offers it in three ways: as dash-grouped text, as a
 * QR code the remote screen is asked to display, and as an NFC push message. onStart reads the
 * ScreenInfo extra, loads that screen's token through a cached loader, then retrieves a pairing
 * code in a background task and hands it to shareCode. onPause withdraws the NFC message and asks
 * the screen to hide the QR code. onResume shares the stored pairingCode again, so sharing is
 * active only while the activity is in the foreground.
 */
package com.google.android.ytremote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.ytremote.backend.CachedAsyncLoadService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.PairingCodeRetriever;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.backend.station.UrlBuilder;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Lists;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * Activity that is used to share the TV pairing code, as text, via NFC and
 * as a QR code shown on the screen.
 */
public class ShareScreenActivity extends BaseActivity {
  private static final String LOG_TAG =
    ShareScreenActivity.class.getCanonicalName();
  private PairingCodeRetriever pairingCodeRetriever;
  private AsyncLoadService<Collection<ScreenId>, Map<ScreenId, String>> screenTokenRetriever;
  /**
   * Null until the retrieval started in onStart finishes; onResume reuses it to share again after
   * a pause.
   */
  protected PairingCode pairingCode;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Always returns true, so the options menu is shown.
    return true;
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    YtRemoteApplication application =
      (YtRemoteApplication) getApplication();
    pairingCodeRetriever = application.getPairingCodeRetriever();
    screenTokenRetriever =
        new CachedAsyncLoadService<Collection<ScreenId>,
                                   Map<ScreenId, String>>(application.getScreenTokenRetriever(), 2);

    setContentView(R.layout.share_screen_activity);
    LinearLayout laTouchAndShare = (LinearLayout) findViewById(R.id.touch_and_share_layout);
    // The touch-and-share section appears only when the base class reports NFC support.
    if (hasNfcSupport) {
      laTouchAndShare.setVisibility(View.VISIBLE);
    } else {
      laTouchAndShare.setVisibility(View.GONE);
    }

    View done = findViewById(R.id.share_party_done);
    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

  }

  @Override
  protected void onPause() {
    super.onPause();
    if (hasNfcSupport) {
      disableNfcCode();
    }
    hideQrCodeOnScreen();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (hasNfcSupport) {
      TextView tvTouchAndShare = (TextView) findViewById(R.id.tv_touch_and_share_description);
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getBaseContext());
      // With NFC off, the user is prompted to enable it unless they chose not to be asked again,
      // in which case the description says NFC is disabled.
      if (!nfcAdapter.isEnabled()) {
        // Check if I need to display warning to turn on NFC.
        if (!this.getSharedPreferences("lounge", MODE_PRIVATE)
            .getBoolean(C.pref.dont_show_nfc_disabled_warning, false)) {
          showTurnOnNfcDialog();
        } else {
          tvTouchAndShare.setText(R.string.nfc_disabled);
        }
      } else {
        tvTouchAndShare.setText(R.string.touch_and_share_text);
      }
    }
    // If pairing code is set, lets share it
    if (pairingCode != null) {
      shareCode(pairingCode);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = getIntent();
    // Without a ScreenInfo extra nothing is loaded and the code area stays empty.
    Serializable screenInfoSerial = intent.getExtras().getSerializable(IntentData.SCREEN_INFO.toString());
    if (screenInfoSerial != null) {
      final ScreenInfo screenInfo = (ScreenInfo) screenInfoSerial;
      // Requests the token for this single screen at high priority.
      screenTokenRetriever.asyncLoad(Lists.newArrayList(screenInfo.getScreenId()),
          RcAsyncTask.Priority.HIGH,
          new AsyncLoadService.Listener<Collection<ScreenId>, Map<ScreenId, String>>() {

            @Override
            public void onSuccess(
                final Map<ScreenId, String> result) {
              new RcAsyncTask<Void, Void, PairingCode>("Retrieve pairing code") {
                @Override
                protected PairingCode doInBackground(Void... params) {
                  // The token looked up for this screen id is exchanged for a TEMPORARY pairing
                  // code labelled with the screen name. The call runs in doInBackground, and the
                  // result is applied in onPostExecute.
                  return pairingCodeRetriever.retrievePairingCode(result.get(screenInfo.getScreenId()),
                      ScreenInfo.AccessType.TEMPORARY, screenInfo.getScreenName());
                }
                @Override
              protected void onPostExecute(PairingCode result) {
                // Stored before sharing so that onResume can share it again. A null result is
                // stored too, and shareCode then only logs it.
                pairingCode = result;
                shareCode(result);
              }
              }.executeSerial();
            }

            @Override
            public void onError(Collection<ScreenId> param) {

            }
          });
    }
  }



  private void disableNfcCode() {
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getBaseContext());
    if (nfcAdapter.isEnabled()) {
      // Clearing the push message stops the code from being beamed while the activity is paused.
      nfcAdapter.setNdefPushMessage(null, this);
    }
  }

  private void hideQrCodeOnScreen() {
    // Asks the remote screen, through the cloud service, to remove the QR code sent by
    // showQrCodeOnScreen.
    cloudService.asyncSendMessage(Method.HIDE_QR_CODE, Params.EMPTY);
  }

  private void shareCode(PairingCode pairingCode) {
    if (pairingCode == null) {
      Log.i(LOG_TAG, "Pairing code is null. Will not share it");
      return;
    }

    final TextView tvPartyCode = (TextView) findViewById(R.id.tv_party_code);
    // Displays the code in groups of three, for example 123456789 as 123-456-789.
    tvPartyCode.setText(split(pairingCode.toString()));
    showQrCodeOnScreen(pairingCode);
    shareViaNfc(pairingCode);
  }

  private void shareViaNfc(PairingCode result) {
    if (hasNfcSupport) {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getBaseContext());
      if (nfcAdapter.isEnabled()) {
        String mimeType = getResources().getString(R.string.mime_type);
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        byte[] id = new byte[0];
        // A MIME-media record with the app's MIME type, an empty id and the UTF-8 code as payload;
        // ReadNfcTagActivity reads back exactly this payload.
        NdefRecord record =
          new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                         mimeBytes,
                         id,
                         result.toString().getBytes(Charset.forName("UTF-8")));
        NdefMessage message =
          new NdefMessage(new NdefRecord[] { record });
        nfcAdapter.setNdefPushMessage(message, this);
      }
    }
  }

  private void showQrCodeOnScreen(PairingCode result) {
    // A URL built from the code is sent as the url parameter of a SHOW_QR_CODE message.
    String chartUrl = UrlBuilder.partyQrCode(result.toString());
    Params message = new Params();
    message.put("url", chartUrl);
    cloudService.asyncSendMessage(Method.SHOW_QR_CODE, message);
  }

  private void showTurnOnNfcDialog() {
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    // Reuses the turn_on_wifi_dialog layout, with its text and checkbox relabelled for NFC.
    View layout = inflater.inflate(R.layout.turn_on_wifi_dialog,
                                   (RelativeLayout) findViewById(R.id.turn_on_wifi_dialog_layout));
    TextView enableNfc = (TextView) layout.findViewById(R.id.text);
    enableNfc.setText(getString(R.string.enable_nfc_text) + "\n");
    CheckBox neverAgain = (CheckBox) layout.findViewById(R.id.checkbox);
    neverAgain.setText(R.string.dont_show_message_again);
    neverAgain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checking the box saves the do-not-show flag that onResume reads; unchecking it does not
        // clear a flag already saved.
        if (((CheckBox) v).isChecked()) {
          RcAsyncTask.commitPreferences(getSharedPreferences("lounge", MODE_PRIVATE).edit()
          .putBoolean(C.pref.dont_show_nfc_disabled_warning, true));

        }
      }
    });
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                                                       .setTitle(R.string.enable_nfc_title)
                                                       .setIcon(R.drawable.more_drawable)
                                                       .setView(layout)
                                                       .setPositiveButton(R.string.settings,
                                                                          new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The positive button opens the wireless settings screen, where NFC can be switched on.
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
      }
    }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    }).setCancelable(true);

    dialogBuilder.create().show();
  }

  /**
   * Groups digits in threes with dashes and drops the trailing dash whenever the length is a
   * multiple of three. For example, 123456 becomes 123-456 and 1234567 becomes 123-456-7. Unlike
   * the split in PairWithScreenActivity, it does not keep the dash for three or six digits.
   */
  private String split(String pairingCode) {
    StringBuilder result = new StringBuilder();

    final int groupSize = 3;
      int length = pairingCode.length();
      int groupCount = (length / groupSize);
      for (int i = 0; i < groupCount; ++i) {
        result.append(pairingCode, i * groupSize, i * groupSize + groupSize).append( "-");
      }
      int leftOvers = length % groupSize;
      if (leftOvers == 0) {
        result.deleteCharAt(result.length() - 1);
      } else {
      result.append(pairingCode, length - leftOvers, length);
      }
    return result.toString();
  }

}
