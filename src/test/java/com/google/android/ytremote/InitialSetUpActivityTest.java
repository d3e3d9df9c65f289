/*
 * Checks the first run: launching WatchActivityProxy as a launcher would leads on to
 * InitialSetUpActivity. The Done button there stays disabled until the terms are accepted, and
 * declining the terms disables it again. The setup screen is built from the intent the proxy
 * started, and answerTerms opens the terms dialog from its label and presses one of the dialog's
 * buttons.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** First run: accepting the full terms enables the welcome's Done; declining disables it. */
@RunWith(RobolectricTestRunner.class)
public class InitialSetUpActivityTest {

  @Test
  public void doneWaitsForTheTermsToBeAccepted() {
    // The proxy's next started intent is the one that opens the setup screen; Robolectric does not
    // start it, so the test builds it from that intent.
    Activity proxy = Robolectric.buildActivity(WatchActivityProxy.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    Activity setup = Robolectric.buildActivity(InitialSetUpActivity.class,
        shadowOf(proxy).getNextStartedActivity()).setup().get();
    assertEquals(setup.getString(R.string.app_description),
        ((TextView) setup.findViewById(R.id.message)).getText().toString());
    CheckBox accepted = (CheckBox) setup.findViewById(R.id.tos_checkbox);

    // Before the terms are answered, Done is disabled.
    assertFalse(setup.findViewById(R.id.welcome_done_button).isEnabled());

    answerTerms(setup, AlertDialog.BUTTON_POSITIVE);
    assertTrue(accepted.isChecked());
    assertTrue(setup.findViewById(R.id.welcome_done_button).isEnabled());

    answerTerms(setup, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(accepted.isChecked());
    assertFalse(setup.findViewById(R.id.welcome_done_button).isEnabled());
  }

  /**
   * Tapping the label opens the terms dialog, taken as the latest dialog. After the button is
   * pressed, AppRun.idle lets posted work run before the checkbox and the button are checked.
   */
  private static void answerTerms(Activity setup, int button) {
    setup.findViewById(R.id.tos_label).performClick();
    AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
    terms.getButton(button).performClick();
    AppRun.idle();
  }
}
