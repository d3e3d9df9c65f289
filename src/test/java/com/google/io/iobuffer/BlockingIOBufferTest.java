/*
 * Checks that a BlockingIOBuffer filled by a writer thread in small random chunks gives the
 * reading thread back the same length-prefixed messages, in order, and then reports the end of its
 * data.
 */
package com.google.io.iobuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The lounge channel reads its stream as a length line, then that many bytes, while another
 * thread writes the chunks as they arrive.
 */
public class BlockingIOBufferTest {

  /**
   * The timeout turns a reader that blocks forever, for example one that never sees the final
   * flush, into a failure instead of a hang.
   */
  @Test(timeout = 20000)
  public void readsLengthPrefixedMessagesWrittenInChunksByAnotherThread() throws Exception {
    final List<String> sent = new ArrayList<String>();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (int i = 0; i < 200; i++) {
      // Each message holds two non-ASCII characters, so its UTF-8 byte count is larger than its
      // char count, and the length prefix must count bytes.
      String message = "[[" + i + ",[\"noop\",\"\u00e9\u4e2d\"]]]";
      byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
      sent.add(message);
      stream.write((bytes.length + "\n").getBytes(StandardCharsets.UTF_8));
      stream.write(bytes);
    }
    final byte[] all = stream.toByteArray();
    final BlockingIOBuffer buffer = new BlockingIOBuffer();
    Thread writer = new Thread() {
      @Override
      public void run() {
        Random random = new Random(7);
        try {
          for (int off = 0; off < all.length; ) {
            // Chunks are 1 to 40 bytes, cut short at the end, so length lines and bodies split
            // across writes at arbitrary points; seed 7 makes the cuts repeat.
            int len = Math.min(all.length - off, 1 + random.nextInt(40));
            buffer.write(all, off, len);
            off += len;
            // Only the last flush passes true, which the final assertions expect the reader to
            // treat as the end.
            buffer.flush(off == all.length);
            if (random.nextInt(4) == 0) {
              Thread.sleep(1);
            }
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    writer.start();

    List<String> received = new ArrayList<String>();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    while (buffer.readLine(line, 10)) {
      byte[] message = new byte[Integer.parseInt(line.toString("UTF-8"))];
      line.reset();
      // readBytes may return fewer bytes than asked for, so this loop keeps reading until the
      // message is full.
      for (int got = 0; got < message.length; ) {
        got += buffer.readBytes(message, got, message.length - got);
      }
      received.add(new String(message, StandardCharsets.UTF_8));
    }
    writer.join();
    assertEquals(sent, received);
    // After the end, the test expects -1 from readBytes and false from readLine.
    assertEquals(-1, buffer.readBytes(new byte[1], 0, 1));
    assertFalse(buffer.readLine(line, 10));
  }
}
