/*
 * Shows the phone or tablet welcome layout and ties the Done button's enabled state to the terms
 * checkbox, and tapping the terms label opens a dialog with the full terms. Pressing Done saves
 * both preference flags, then sends the launching intent on to WatchActivityProxy and closes this
 * screen.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.youtube.ui.Hints;
import com.google.android.ytremote.util.PlatformChooser;

/**
 * First-run screen: welcomes the user and asks to accept the terms. Once accepted, the launching
 * intent goes back to {@link WatchActivityProxy}.
 */
public class InitialSetUpActivity extends Activity {

  /**
   * Kept as a field because the dialog's Accept and Decline buttons change it after onCreate has
   * returned.
   */
  private CheckBox tosCheckbox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(PlatformChooser.isTabletScreen(this)
        ? R.layout.welcome_dialog_tablet : R.layout.welcome_dialog);
    new Hints(this, findViewById(R.id.hints)).show();

    final View doneButton = findViewById(R.id.welcome_done_button);
    tosCheckbox = (CheckBox) findViewById(R.id.tos_checkbox);
    // Done stays disabled until the terms are accepted.
    doneButton.setEnabled(tosCheckbox.isChecked());
    tosCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        doneButton.setEnabled(isChecked);
      }
    });
    findViewById(R.id.tos_label).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // showDialog builds the dialog through onCreateDialog the first time and shows that same
        // dialog again on later taps.
        showDialog(C.dialog.mobile_tos);
      }
    });
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAccepted();
      }
    });
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Any other id is passed to the Activity default.
    if (id != C.dialog.mobile_tos) {
      return super.onCreateDialog(id);
    }
    // The terms in full; Accept ticks the checkbox, Decline clears it.
    return new AlertDialog.Builder(this)
        .setTitle(R.string.startup_tos_title)
        .setView(getLayoutInflater().inflate(R.layout.tos_dialog, null))
        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Checking the box fires the change listener set in onCreate, and that listener
            // enables Done.
            tosCheckbox.setChecked(true);
          }
        })
        .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            tosCheckbox.setChecked(false);
          }
        })
        .create();
  }

  private void onAccepted() {
    // apply() updates the values in memory at once, so the proxy reads them right away.
    getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
        .putBoolean(C.pref.welcome_screen, true)
        .putBoolean(C.pref.tos_accepted, true)
        .apply();
    Intent intent = getIntent();
    // The launching intent is reused, so its action, data and extras reach the proxy; only the
    // target class changes.
    intent.setClass(this, WatchActivityProxy.class);
    startActivity(intent);
    // Finishing removes this screen from the back stack, so Back from the proxy's screen does not
    // show the welcome again.
    finish();
  }
}
