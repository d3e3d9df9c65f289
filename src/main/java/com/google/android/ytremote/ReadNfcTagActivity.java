/*
 * Reads a pairing code from an NFC message and connects to that screen through the inherited
 * loadScreenInfoAndConnect, using an empty screen name. The intent is resolved both in onCreate
 * and in onNewIntent, so a tag that arrives while the activity is already running is also handled.
 */
package com.google.android.ytremote;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.util.Nullable;

import java.nio.charset.Charset;

/**
 * Activity, used to read NFC tags and start the suitable application.
 */
public class ReadNfcTagActivity extends AddScreenBaseActivity {

  @Override
  public void onNewIntent(Intent intent) {
    // Stores the new intent so that later getIntent calls return it rather than the launch intent.
    setIntent(intent);
    resolveIntent(intent);
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    resolveIntent(getIntent());
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Opens WatchActivityProxy whenever this activity is destroyed, whether or not a code was
    // found.
    startActivity(new Intent(getBaseContext(), WatchActivityProxy.class ));
  };

  @Override
  protected void onFinishActivity() {}

  @Nullable
  private String getPartyCode(Intent intent) {
    String action = intent.getAction();
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMsgs != null && rawMsgs.length != 0) {
        for (int i = 0; i < rawMsgs.length; i++) {
          NdefMessage message = (NdefMessage) rawMsgs[i];
          NdefRecord[] records = message.getRecords();
          for (NdefRecord record : records) {
            // Returns the payload of the first MIME-media record in the first message that has
            // one, decoded as UTF-8. This matches the record that ShareScreenActivity pushes;
            // other record types are skipped.
            if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
              byte[] payload = record.getPayload();
              // Assume payload is in UTF-8 encoding
              return new String(payload, Charset.forName("UTF-8"));
            }
          }
        }
      }
    }
    return null;
  }

  private void resolveIntent(Intent intent) {
    String partyCode = getPartyCode(intent);
    if (partyCode != null) {
      loadScreenInfoAndConnect(new PairingCode(partyCode), "");
    }
  }
}
