package com.google.android.ytremote.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class for input stream operations
 */
public class Stream {

  /**
   * Transforms the given input stream to a string
   *
   * @param is the input stream
   * @return the input stream as a string
   *
   * @throws IOException if reading the given stream fails
   */
  public static String streamToString(InputStream is)  throws IOException{
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    String read;
    StringBuffer sb = new StringBuffer();
    // readLine strips line terminators, so "a\nb" becomes "ab". Bytes are decoded with the
    // platform default charset, and the stream is left open for the caller.
    while ((read = reader.readLine()) != null) {
      sb.append(read);
    }

    return sb.toString();
}
}
