package com.google.io.iobuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * An IOBuffer implementation that blocks until buffered data has become 
 * available for reading.
 * <p>
 * Note that at the point where <code>flush()</code> is called, the buffer is
 * ready for reading -- so you must be sure that you have fully filled the
 * buffer before calling <code>flush()</code>.
 *<p>
 * Note that once <code>flush()</code> has been called, the original (and
 * all subsequent) content has been exposed for reading, and buffer "filling"
 * has ended.  To reset the buffer and start "filling" again, it <em>must</em>
 * be <code>clear()</code>ed.
 *<p>
 * The BlockingIOBuffer can be used to synchronize between concurrently running
 * thread in at least two ways:  1) One of two threads can fill the buffer
 * while the other can empty it, 2) A single thread can fill buffer for a given
 * length of time, after which it can close the buffer (via <code>flush()</code>)
 * and another thread can read the contents.
 *
 */
public class BlockingIOBuffer extends IOBuffer {
  private final static Logger logger =
      Logger.getLogger(BlockingIOBuffer.class.getName());
  
  
  private final Object readinessLock = new Object();
  /**
   * Once set, readers that find no data return at once instead of waiting; only clear() resets it.
   */
  private AtomicBoolean inputComplete = new AtomicBoolean(false);
  /** Set by a flush no reader has waited for yet; guarded by readinessLock. */
  private boolean flushPending;
  
  public BlockingIOBuffer() {
    super();
  }
  
  public BlockingIOBuffer(IOBuffer srcBuffer) {
    super(srcBuffer);
  }
  
  public BlockingIOBuffer(String inputEncoding, String outputEncoding) throws CharacterCodingException {
    super(inputEncoding, outputEncoding);
  }
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    super.clear();
    // Resetting after super.clear() lets readers block again while the buffer is refilled.
    inputComplete.set(false);
  }

  
  /**
   * Flips the buffer from writing to reading (<code>flush(false)</code>).
   * <p>
   * <em>Warning:</em> If this buffer is being used to synchronize threads
   * (filling threads, emptying threads) and you want to use the reading side
   * as a place to centralize flipping the buffer "done" for all filling
   * threads, use the <code>flush(boolean)</code>.
   * <p>
   * <p>{@inheritDoc}
   */
  @Override
  public void flush() throws IOException {
    flush(false);
  }

  /**
   * Flips the buffer from writing to reading and wakes up a waiting reader.
   * <p>
   * @param isComplete If <code>true</code>, input is marked as complete, so
   *        readers stop waiting for more data.
   * @throws IOException if flipping fails
   */
  public void flush(boolean isComplete) throws IOException {
    // The flip happens before the notify, so a woken reader finds the data already readable.
    super.flush();
    
    synchronized (readinessLock) {
      // Set under the same lock waitForNotify checks, so a reader either sees the flag or is
      // already waiting when the notify comes.
      if (isComplete)
        inputComplete.set(true);
      flushPending = true;
      
      // notifyAll wakes every waiting reader; each one retries its read.
      readinessLock.notifyAll();
    }
  }

  
  /**
   * Not allowed for BlockingIOBuffer.
   */
  @Override
  public void prepend(IOBuffer buffer) {
    throw new UnsupportedOperationException("Operation #prepend(IOBuffer) not allowed for BlockingIOBuffer.");
  }


  /**
   * {@inheritDoc}  This implementation will wait ad infinitum for a line to be
   * buffered in -- either the buffer will be closed; or a full line will be 
   * available.
   */
  @Override
  public boolean readLine(ByteArrayOutputStream out, int maxBytes)
      throws IOException {
    boolean readLineSuccess = false;
    
    // Retries after every flush; once input is complete and no full line is available, returns
    // false.
    while (!(readLineSuccess = super.readLine(out, maxBytes))) {
      boolean retry = waitForNotify();
      
      if (!retry)
        break;
    }
    
    return readLineSuccess;
  }

  
  /**
   * {@inheritDoc}  If no data is immediately available for reading, this
   * implementation will block until more data becomes available, or the buffer
   * is closed.
   */
  @Override
  public int readLine(byte[] buff, int off, int len) {
    int read = 0;
    do {
      read = super.readLine(buff, off, len);

        if (read > 0)
          return read;
    } while (waitForNotify());

    // Returns 0, not -1, once input is complete and nothing was read.
    return 0;
  }


  /**
   * Reads -- and possibly waits ad infinitum for -- a single byte from the buffer.
   */
  @Override
  public int read() {
    int val;
    do {
      val = super.read();
      // A -1 from super only means no data right now; it is treated as the end only after input is
      // marked complete.
      if (val != -1)
        return val;
    } while (waitForNotify());
    
    return -1;
  }

  
  /**
   * Reads into a char[] buffer, and waits ad infinitum for data to become 
   * available if no data is immediately available.
   */
  @Override
  public int read(char[] buff, int off, int len) {
    int read;
    do {
      read = super.read(buff, off, len);
      if (read > 0)
        return read;
    } while (waitForNotify());
    
    // Returns -1 at the end, unlike readLine(byte[], int, int) and readByteBuffer, which return 0.
    return -1;
  }

  
  /**
   * Reads -- and possibly waits ad infinitum for -- a single byte from the buffer.
   */
  @Override
  public int readByte() {
    int b;
    do {
      b = super.readByte();
      if (b != -1)
        return b;
    } while (waitForNotify());
    
    return -1;
  }

  
  /**
   * Reads into a byte[] buffer, and waits ad infinitum for data to become
   * available if none is immediately .
   */
  @Override
  public int readBytes(byte[] buff, int off, int len) {
    int read;
    do {
      read = super.readBytes(buff, off, len);
      if (read > 0)
        return read;
    } while (waitForNotify());
    
    return -1;
  }

  
  /**
   * Reads into a ByteBuffer, and waits ad infinitum for data to become
   * available if none is immediately .
   * 
   * @param byteBuff the brute buffer
   * @return the total number of bytes read into the ByteBuffer (or 0 if EOF)
   */
  @Override
  public int readByteBuffer(ByteBuffer byteBuff) {
    int read;
    do {
      read = super.readByteBuffer(byteBuff);
      if (read > 0)
        return read;
    } while (waitForNotify());
    
    // Returns 0 at the end, not -1 as readBytes and read do.
    return 0;
  }
  
  
  /**
   * Waits ad infinitum for the buffer to be flushed, unless input is
   * already complete.
   * 
   * @return <code>true</code> if waiting was necessary; <code>false</code>
   *         if the buffer closed
   */
  private boolean waitForNotify() {
    boolean result;

    synchronized (readinessLock) {
      // With input complete, no further flush is expected, so waiting could block forever; callers
      // are told to stop instead.
      if (flushPending) {
        // A flush came after the caller's read but before this wait and may have added data, so
        // the caller reads again first.
        flushPending = false;
        result = true;
      } else if (!inputComplete.get()) {
        try {
          // No timeout is used; the flush that ends the wait is taken as seen.
          readinessLock.wait();
          flushPending = false;
        } catch (InterruptedException e) {
          // Interruption ends the read with an unchecked exception, since most read methods
          // declare no checked exceptions.
          throw new RuntimeException("BlockingIOBuffer read interrupted.");
        }
        // true means the caller should try to read again, not that data is present; the wake may
        // come from a flush that added nothing.
        result = true;
      } else {
        result = false;
      }
    }

    return result;
  }

}
