package com.google.android.ytremote.backend.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named string parameters of a message to or from the screen, kept in insertion order.
 */
public class Params implements Iterable<Map.Entry<String, String>> {

  /** Error codes the screen reports in REMOTE_CALL_ERROR; the wire value is the constant name. */
  public enum Error {
    LOUNGE_NOT_FOUND,
    NO_REMOTE_CONTROL,
    BAD_REQUEST,
    NOT_IN_PARTY_MODE
  }

  /** No parameters; put throws UnsupportedOperationException, as it is shared. */
  public static final Params EMPTY = new Params() {
    @Override
    public void put(String key, String value) {
      throw new UnsupportedOperationException("Params.EMPTY is immutable");
    }
  };

  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public Params() {
  }

  /** Copies the given parameters; the copy can be added to. */
  public Params(Map<String, String> values) {
    this.values.putAll(values);
  }

  public void put(String key, String value) {
    values.put(key, value);
  }

  /** The parameters as (name, value) entries, in the order they were put; read only. */
  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return Collections.unmodifiableMap(values).entrySet().iterator();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
