package com.google.android.ytremote.util;

/**
 * Base64 encoding, in the standard and in the web-safe ('-' and '_') alphabet, on top of
 * {@link android.util.Base64}. Output has no line breaks.
 */
public class Base64 {

  /** Thrown when the input is not valid Base64. */
  public static class Base64DecoderException extends Exception {
    public Base64DecoderException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  private Base64() {
  }

  /** Standard alphabet, padded. */
  public static byte[] encode(byte[] data) {
    return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
  }

  /** Web-safe alphabet, with '=' padding only if pad is set. */
  public static byte[] encodeWebSafe(byte[] data, boolean pad) {
    int flags = android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE;
    return android.util.Base64.encode(data,
        pad ? flags : flags | android.util.Base64.NO_PADDING);
  }

  /** Decodes the standard alphabet; padding is optional. */
  public static byte[] decode(String encoded) throws Base64DecoderException {
    return decode(encoded, android.util.Base64.DEFAULT);
  }

  /** Decodes the web-safe alphabet; padding is optional. */
  public static byte[] decodeWebSafe(String encoded) throws Base64DecoderException {
    return decode(encoded, android.util.Base64.URL_SAFE);
  }

  private static byte[] decode(String encoded, int flags) throws Base64DecoderException {
    try {
      return android.util.Base64.decode(encoded, flags);
    } catch (IllegalArgumentException e) {
      throw new Base64DecoderException("Bad Base64 input: " + encoded, e);
    }
  }
}
