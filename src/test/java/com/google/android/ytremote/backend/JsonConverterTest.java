/*
 * Checks that JsonConverter.toErrorCode turns each of four errorCode strings into the Params.Error
 * constant with exactly that name, and gives null for an object that has no errorCode key.
 */
package com.google.android.ytremote.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.ytremote.backend.model.Params;

import org.json.JSONObject;
import org.junit.Test;

/** The screen's messages name their error code by these exact wire names. */
public class JsonConverterTest {

  @Test
  public void readsEachErrorCodeByItsWireName() throws Exception {
    JsonConverter converter = new JsonConverter();
    for (String code : new String[] {"LOUNGE_NOT_FOUND", "NO_REMOTE_CONTROL", "BAD_REQUEST",
        "NOT_IN_PARTY_MODE"}) {
      Params.Error error = converter.toErrorCode(new JSONObject().put("errorCode", code));
      assertEquals(code, error.name());
    }
    // An object that holds only other keys must give null rather than some default constant.
    assertNull(converter.toErrorCode(new JSONObject().put("username", "someone")));
  }
}
