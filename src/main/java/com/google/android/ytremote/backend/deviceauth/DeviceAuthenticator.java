package com.google.android.ytremote.backend.deviceauth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.common.io.Http;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.util.Base64;
import com.google.android.ytremote.util.Nullable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Handles the process of registering our device, caching its device credentials,
 * and signing content (auth tokens, URL's) to be sent out to the server.
 *
 */
public class DeviceAuthenticator {
  public static final String device_id = "device_id";
  public static final String device_key = "device_key";

  protected static final String LOG_TAG = DeviceRegistrationInfo.class
      .getCanonicalName();
  private static final String DEVICE_REGISTRATION_URL_TEMPLATE = "https://www.google.com/"
      + "youtube/accounts/registerDevice?developer=%s&serialNumber=%s";

  private final SharedPreferences prefs;
  private final String gdataClient;
  private final URI deviceRegistrationUri;
  private String developerSecret;

  private DeviceRegistrationInfo deviceInfo;
  private final CountDownLatch initLatch = new CountDownLatch(1);
  private Cipher cipher;

  private String authenticationToken;
  private String authenticationTokenHeader;

  /**
   * Creates a new DeviceAuthenticator. Registering the device or loading it
   * from the device cache is started in the background at this time, which is
   * why {@link #encryptToken(String)} and {@link #signUrl(Uri)} calls
   * will block until initialization is complete.
   *
   * @param prefs SharedPreferences where the device credentials will be cached.
   * @param gdataClient The X-GData-Client to use for device registration.
   * @param deviceName The device identifier with which to register.
   * @param developerKey The developer key used for device registration.
   * @param developerSecret The developer secret used for decryption.
   */
  public DeviceAuthenticator(
      SharedPreferences prefs,
      String gdataClient,
      String deviceName,
      String developerKey,
      String developerSecret) {
    this.prefs = prefs;
    this.gdataClient = gdataClient;

    try {
      deviceRegistrationUri = new URI(String.format(
          DEVICE_REGISTRATION_URL_TEMPLATE, developerKey, deviceName));
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Invalid registration url", e);
    }

    this.developerSecret = developerSecret;

    asyncInit();
  }

  /**
   * Encrypts the given authentication token and returns the Authorization
   * header to be sent in requests to the server.
   *
   * @param token OAuth authentication token.
   * @return String that can be used as the value of the Authorization header.
   */
  public String encryptToken(String token) {
    awaitInitalization();

    if (deviceInfo == null) {
      Log.w(LOG_TAG, "No device registration info found. " +
          "Unable to sign auth token");
      return null;
    }

    if (token.equals(this.authenticationToken)) {
      return this.authenticationTokenHeader;
    } else {
      this.authenticationToken = token;

      // Encrypt, sign, and put the token in the Authorization header
      SecretKey secretKey = new SecretKeySpec(deviceInfo.encryptionKey, "AES");
      try {
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        byte[] encyptedAuthenticationToken =
            cipher.doFinal(token.getBytes("UTF-8"));

        String signedAuthenticationToken =
            new String(Base64.encodeWebSafe(encyptedAuthenticationToken, true))
                .trim();

        authenticationTokenHeader = String.format(
            "device-id=\"%s\", data=\"%s\"",
            deviceInfo.deviceId, signedAuthenticationToken);

        return authenticationTokenHeader;

      } catch (Exception e) {
        Log.e(LOG_TAG, "Error signing token", e);
        this.authenticationToken = null;
        return null;
      }
    }
  }

  /**
   * Signs the supplied url and returns the value of the Authorization header
   * to be sent in requests to the server.
   *
   * @param uri URL that we want to sign.
   * @return String that can be used as the value of the Authorization header.
   */
  public String signUrl(Uri uri) {
    awaitInitalization();

    if (deviceInfo == null) {
      Log.w(LOG_TAG, "No device registration info found. " +
                     "Unable to sign url: " + uri);
      return null;
    }

    // URL has to be of the form /path?params
    StringBuilder message = new StringBuilder(uri.getEncodedPath());
    String query = uri.getEncodedQuery();
    if (query != null) {
      message.append("?").append(query);
    }

    String signature = createSignature(message.toString(), deviceInfo.deviceKey);

    String signedHeader = String.format(
        "device-id=\"%s\", data=\"%s\"",
        deviceInfo.deviceId, signature);

    return signedHeader;
  }

  /* For debugging */
  @Override
  public String toString() {
    String deviceIdPart = "deviceId=" + deviceInfo.deviceId + " ";
    String deviceKeyPart = "deviceKey= " + Arrays.toString(deviceInfo.deviceKey);
    return deviceIdPart + deviceKeyPart;
  }

  /**
   * Asynchronously performs the device registration.
   *
   * Note that this is relying on any current / future invocations of
   * {@link #encryptToken(String)} and {@link #signUrl(Uri)} to block on the
   * {@link #initLatch}. Otherwise, those invocations might fail because
   * the device was not yet registered with the server.
   */
  private void asyncInit() {
    new Thread("Device Authentication Initialization") {
      @Override public void run() {
        try {
          cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (NoSuchPaddingException e) {
          Log.e("Device Registration", "Cipher error.", e);
        } catch (NoSuchAlgorithmException e) {
          Log.e("Device Registration", "Cipher error.", e);
        }

        DeviceRegistrationInfo devAuth = loadFromCache();
        synchronized (this) {
          if (devAuth != null) {
            deviceInfo = devAuth;
          } else {
            deviceInfo = registerDevice();
          }
        }

        initLatch.countDown();
      }
    }.start();
  }

  /**
   * Blocks up to one second waiting for the {@link #initLatch} to reach zero,
   * or until {@link #registerDevice()} completes.
   *
   * This call is made from {@link #encryptToken(String)} and
   * {@link #signUrl(Uri)}.
   */
  private void awaitInitalization() {
    try {
      initLatch.await(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
    }

    if (initLatch.getCount() != 0 || deviceInfo == null) {
      Log.w(LOG_TAG,
          "Device registration did not complete. This is bad. Retrying...");
      DeviceRegistrationInfo info = registerDevice();
      if (info != null) {
        deviceInfo = info;
      }
      if (deviceInfo != null) {
        // Normally, this countdown occurs after the device registration
        // completes, in the {@link #asyncInit()} method above. This is the other,
        // less likely path where the call to {@link #awaitInitialization()}
        // actually blocks.
        initLatch.countDown();
        Log.i(LOG_TAG, "Whew. Device registration succeeded.");
      } else {
        Log.w(LOG_TAG,
            "Error initializing Device Authenticator. " +
            "Things will go terrribly wrong.");
      }
    }
  }

  /**
   * Given a path and the device key for our registration, create a new
   * signature to send out to the server.
   */
  private String createSignature(String requestPath, byte[] decryptedDeviceKey) {
    SecretKeySpec signingKey = new SecretKeySpec(decryptedDeviceKey, "HmacSHA1");

    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(signingKey);
      byte[] rawHmac = mac.doFinal(requestPath.getBytes());
      return new String(Base64.encode(rawHmac)).trim();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Tries to load the device registration info from the cache. If there is
   * no cached device auth info found, then this method silently fails...
   */
  private DeviceRegistrationInfo loadFromCache() {
    String deviceId = prefs.getString(DeviceAuthenticator.device_id, null);
    String deviceKey = prefs.getString(DeviceAuthenticator.device_key, null);

    // Both values are required
    if (deviceId == null || deviceKey == null) {
      return null;
    }

    byte[] key;
    try {
      key = Base64.decodeWebSafe(deviceKey);
    } catch (Base64.Base64DecoderException e) {
      e.printStackTrace();
      return null;
    }

    if (key.length != DeviceRegistrationInfo.DEVICE_KEY_SIZE) {
      return null;
    }

    return new DeviceRegistrationInfo(deviceId, key);
  }

  /**
   * Performs the device registration: this is a slow network operation.
   * The developer key and device names are used to create the device
   * registration URL - see {@link #DEVICE_REGISTRATION_URL_TEMPLATE}.
   * If the request fails, we retry - trying at most two times.
   */
  @Nullable private DeviceRegistrationInfo registerDevice() {
    long start = System.currentTimeMillis();

    HttpClient httpclient = HttpUtil.getThreadSafeClient();
    final int maxRetries = 2;
    for (int tryCount = 0; tryCount < maxRetries; tryCount++) {
      HttpResponse response = null;
      try {
        HttpPost httpPost = new HttpPost(deviceRegistrationUri);

        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("GData-Version", "2");
        httpPost.setHeader("X-GData-Client", this.gdataClient);

        response = httpclient.execute(httpPost);
        int responseCode = response.getStatusLine().getStatusCode();

        long end = System.currentTimeMillis();
        Log.i(LOG_TAG, "Attempt no. " + (tryCount + 1) + " of " + maxRetries +
                       ". Registered device in: " + (end - start) + " ms");

        if (responseCode == HttpStatus.SC_OK) {
          DeviceRegistrationInfo info =
              new DeviceRegistrationParser(this.cipher, this.developerSecret)
                  .parse(response.getEntity().getContent());
          saveToCache(this.prefs, info);

          return info;
        } else {
          String responseMessage = response.getStatusLine().getReasonPhrase();
          Log.w(LOG_TAG, String.format(
              "Network error: responseCode=[%s] responseMessage=[%s]",
              responseCode, responseMessage));
        }

      } catch (IOException e) {
        Log.w(LOG_TAG, "Error during authentication request", e);
      } finally {
        Http.releaseResponse(response);
      }
    }

    return null;
  }

  /**
   * Caches the device registration data. The device registration data is
   * stored as the device id, and a base64-encoded deviceKey.
   */
  private void saveToCache(SharedPreferences prefs,
      DeviceRegistrationInfo deviceInfo) {
    prefs.edit()
        .putString(DeviceAuthenticator.device_id, deviceInfo.deviceId)
        .putString(DeviceAuthenticator.device_key, new String(Base64.encodeWebSafe(
            deviceInfo.deviceKey, false))).commit();
  }

  static class DeviceRegistrationInfo {
    private final byte[] deviceKey;
    private final String deviceId;
    private final byte[] encryptionKey;
    static final int DEVICE_KEY_SIZE = 20;

    public DeviceRegistrationInfo(String deviceId, byte[] deviceKey) {
      this.deviceId = deviceId;
      this.deviceKey = deviceKey;

      this.encryptionKey = new byte[16];
      for (int i = 0; i < 16; i++) {
        encryptionKey[i] = deviceKey[i];
      }
    }
  }
}
