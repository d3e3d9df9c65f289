package com.google.android.ytremote.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.CharBuffer;

public class Streams {

  /**
   * Reads the whole input stream and returns its contents as an array of bytes.
   *
   * @param in The stream to be read.
   * @return The contents of the stream.
   * @throws IOException On error.
   */
  public static byte[] streamToByteArray(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] read = new byte[512]; // Your buffer size.
    for (int i; -1 != (i = in.read(read));) {
      buffer.write(read, 0, i);
    }
    return buffer.toByteArray();
  }

  /**
   * Reads the whole input stream and returns its contents as a {@link String}.
   *
   * @param in The stream to be read.
   * @return The contents of the stream.
   * @throws IOException On error.
   */
  public static String streamToString(InputStream in) throws IOException {
    InputStreamReader inReader = new InputStreamReader(in);
    StringBuilder buffer = new StringBuilder(in.available());
    CharBuffer read = CharBuffer.allocate(512); // Your buffer size.
    for (int i; -1 != (i = inReader.read(read));) {
      ((Buffer) read).flip();
      buffer.append(read, 0, i);
    }
    return buffer.toString();
  }
}
