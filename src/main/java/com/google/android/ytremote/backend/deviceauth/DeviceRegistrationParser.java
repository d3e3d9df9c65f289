package com.google.android.ytremote.backend.deviceauth;

import android.util.Log;

import com.google.android.ytremote.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles parsing of device registration replies from the server. These
 * replies consist of lines of the form Key=Value, for example:
 *
 * DeviceId=foo\nDeviceKey=bar\n
 */
class DeviceRegistrationParser {
  public static final String DEVICE_KEY = "DeviceKey";
  public static final String DEVICE_ID = "DeviceId";
  private final Cipher cipher;
  private final String developer_secret;

  /**
   * Constructs a new DeviceRegistrationParser. For the result to get
   * decrypted properly, we need the cipher used to encrpyt / decrypt as well
   * as the deveoper secret, also used for the decryption.
   */
  public DeviceRegistrationParser(Cipher cipher, String developerSecret) {
    this.cipher = cipher;
    this.developer_secret = developerSecret;
  }

  /**
   * Handles parsing the registration reply from the server. Note that the
   * correct cipher and developer secret need to be supplied at time of
   * construction, otherwise the result might not be decrypted appropriately.
   *
   * @param inputStream The stream where the device registration info is sent.
   * @return DeviceRegistrationInfo containing the device id and device key
   * necessary for signing requests
   * @throws IOException If the network response cannot be read for some reason.
   */
  public DeviceAuthenticator.DeviceRegistrationInfo parse(InputStream inputStream)
      throws IOException {

    Map<String, String> keys = new HashMap<String, String>();
    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      parseLine(line, keys);
    }
    String deviceId = keys.get(this.DEVICE_ID);
    byte[] deviceKey = decodeDeviceKey(developer_secret, keys.get(this.DEVICE_KEY));

    return new DeviceAuthenticator.DeviceRegistrationInfo(deviceId, deviceKey);
  }

  /**
   * Parses an individual line of the registration response, populating the
   * keys map with the parsed values.
   */
  private void parseLine(String line, Map<String, String> keys) {
    int equalIndex = line.indexOf('=');
    if (equalIndex < 0) {
      return;
    }
    String key = line.substring(0, equalIndex);
    String value = line.substring(equalIndex + 1);
    keys.put(key, value);
  }

  /**
   * Decodes the encrypted DEVICE_KEY using the developer secret and
   * the cipher supplied at construction time.
   *
   * @param devSecretEncoded Base-64 encoded developer secret used to decypher
   * the encrypted device key
   * @param deviceKeyEncoded Base-64 encoded device key
   * @return The decoded device key, or null if the key cannot be decoded.
   */
  private byte[] decodeDeviceKey(String devSecretEncoded, String deviceKeyEncoded) {
    if (cipher == null) {
      Log.e("Device Registration", "Cipher error - must getCipherInstance before decoding");
      return null;
    }
    try {
      byte [] devSecret = Base64.decode(devSecretEncoded);
      byte [] deviceKey = Base64.decode(deviceKeyEncoded);
      SecretKey secretKey = new SecretKeySpec(devSecret, "AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);

      byte [] decrypted = cipher.doFinal(deviceKey);
      // Keep only the first DEVICE_KEY_SIZE bytes of a longer key.
      if (decrypted.length > DeviceAuthenticator.DeviceRegistrationInfo.DEVICE_KEY_SIZE) {
        byte[] trimmed =
            new byte[DeviceAuthenticator.DeviceRegistrationInfo.DEVICE_KEY_SIZE];
        System.arraycopy(decrypted, 0, trimmed, 0, trimmed.length);
        return trimmed;
      } else {
        return decrypted;
      }
    } catch (Base64.Base64DecoderException e) {
      Log.e("Device Registration",
          "Error decoding developer secret/device key", e);
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      Log.e("Device Registration", "StrongAuth error.", e);
    } catch (IllegalBlockSizeException e) {
      Log.e("Device Registration", "StrongAuth error.", e);
    } catch (BadPaddingException e) {
      Log.e("Device Registration", "StrongAuth error.", e);
    }

    return null;
  }
}
