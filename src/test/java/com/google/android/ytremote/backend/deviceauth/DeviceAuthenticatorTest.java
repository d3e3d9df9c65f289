/*
 * Checks that DeviceAuthenticator decodes a device key stored in SharedPreferences as unpadded
 * web-safe Base64 and signs with exactly those bytes. The test stores a known key and device id,
 * signs a URL, and compares the header with an HMAC-SHA1 it computes itself over the URL's path
 * and query, encoded as standard padded Base64.
 */
package com.google.android.ytremote.backend.deviceauth;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.ytremote.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The device key cached as unpadded web-safe Base64 signs URLs with the same key bytes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthenticatorTest {

  @Test
  public void cachedWebSafeKeySignsUrl() throws Exception {
    byte[] key = new byte[DeviceAuthenticator.DeviceRegistrationInfo.DEVICE_KEY_SIZE];
    for (int i = 0; i < key.length; i++) {
      // For i = 0, 1 and 2 this gives 0xFB, 0xFF and 0x03, because the cast keeps only the low
      // byte of 0x103.
      key[i] = (byte) (0xFB + i * 4);  // gives '-' and '_' in the web-safe alphabet
    }
    // The key is stored without padding, in the form the class comment gives for the cached key.
    String stored = new String(Base64.encodeWebSafe(key, false));
    SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("device", Context.MODE_PRIVATE);
    prefs.edit().putString(DeviceAuthenticator.device_id, "dev1")
        .putString(DeviceAuthenticator.device_key, stored).commit();

    DeviceAuthenticator authenticator =
        new DeviceAuthenticator(prefs, "client", "serial", "devkey", "secret");
    String header = authenticator.signUrl(Uri.parse("http://host/feeds/api?v=2"));

    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    String expected = java.util.Base64.getEncoder().encodeToString(
        mac.doFinal("/feeds/api?v=2".getBytes("UTF-8")));
    assertEquals("device-id=\"dev1\", data=\"" + expected + "\"", header);
  }
}
