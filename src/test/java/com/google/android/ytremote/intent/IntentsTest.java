package com.google.android.ytremote.intent;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.ytremote.intent.Intents.IntentAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Broadcast receivers find the action again from the intent's action string. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

  @Test
  public void everyActionComesBackFromItsActionString() {
    assertEquals("com.google.android.ytremote.intent.action.REFRESH",
        IntentAction.REFRESH.toString());
    for (IntentAction action : IntentAction.values()) {
      assertEquals(action, IntentAction.fromString(action.toString()));
      assertEquals(action, IntentAction.fromIntent(action.asIntent()));
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void anotherActionIsRefused() {
    IntentAction.fromIntent(new Intent(Intent.ACTION_MAIN));
  }
}
