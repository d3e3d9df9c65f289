/*
 * Lets the user add a screen by entering a screen name and a pairing code, then passes both to the
 * inherited loadScreenInfoAndConnect. The code can be typed, filled from a QR scan result in
 * onActivityResult, or pre-filled in onStart from a VIEW intent whose URI path contains "remote".
 * In that last case startWatch is set, so onFinishActivity opens WatchActivityProxy. While the
 * user types, DashAutoCompletion strips non-digits and regroups them with split, and onAddScreen
 * strips the dashes again before building the PairingCode. The name checks run before the code
 * check, so a blank or duplicate name is reported first.
 */
package com.google.android.ytremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ytremote.backend.logic.ScreenInfoService;
import com.google.android.ytremote.logic.Analytics.Event;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.util.PlatformChooser;

/**
 * The activity in which the user can add screen by text
 */
public class PairWithScreenActivity extends AddScreenBaseActivity {
  private static final String LOG_TAG =
    PairWithScreenActivity.class.getCanonicalName();
  private EditText pairingCodeTextView;
  private EditText screenNameTextView;
  private Button addScreenButton;
  private Button skipButton;
  private View skipLayout;
  private TextView showMeHowTextView;
  private ScreenInfoService screenService;
  /**
   * Set by onStart for any VIEW launch intent and read only by onFinishActivity, which then opens
   * the watch screen.
   */
  private boolean startWatch;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is the one the QR scan click passes to startActivityForResult; a cancelled
    // scan leaves the field unchanged.
    switch (requestCode) {
      case 0:
        if (resultCode == RESULT_OK) {
          analytics.trackEvent(Event.PAIRING_CODE_SCAN_SUCCESSFULL);
          // The scan text may be a URI carrying a pairingCode query parameter or the bare code,
          // and parsePairingCode handles both; setting the text also triggers DashAutoCompletion.
          pairingCodeTextView.setText(parsePairingCode(data
              .getStringExtra("SCAN_RESULT")));
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.pair_with_screen_activity);
    setTitle(R.string.add_screen);
    YtRemoteApplication application = (YtRemoteApplication) getApplication();
    screenService = application.getScreenService();
    analytics = application.getAnalytics();
    
    // on tablets, the keyboard should not hide the activity's content
    if (PlatformChooser.isTabletScreen(this)) {
      // Keeps the keyboard shown and resizes the window around it instead of covering the form.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    showMeHowTextView = (TextView) findViewById(R.id.show_me_how);
    showMeHowTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 1023 is the id that onCreateDialog maps to the pairing code help dialog.
        showDialog(1023);
      }
    });

    pairingCodeTextView = (EditText) findViewById(R.id.pairing_code);

    if (PlatformChooser.isHoneycombOrHigher()) {
      // We're using the ActionBar.
      View titleView = findViewById(R.id.title);
      titleView.setVisibility(View.GONE);
    }
    pairingCodeTextView.addTextChangedListener(new DashAutoCompletion());
    // Labels keyboard action id 6, and the listener below treats that same id as a submit, so the
    // keyboard button acts like the add button.
    pairingCodeTextView.setImeActionLabel(getResources().getString(R.string.connect), 6);
    pairingCodeTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(actionId) {
          case 6: onAddScreen(); return true;
        }
        // Other action ids return false so their default handling still runs.
        return false;
      }
    });
    pairingCodeTextView.requestFocus();

    // upon clicking the text view, hide the skip button
    if (!PlatformChooser.isTabletScreen(this)) {
      // On phones the skip button is hidden once the user taps the code field. skipButton is
      // assigned later in onCreate, which works because clicks only arrive after onCreate returns.
      pairingCodeTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          skipButton.setVisibility(View.GONE);
        }
      });
    }
    
    screenNameTextView = (EditText) findViewById(R.id.screen_name);
    ImageView scanQrCode = (ImageView) findViewById(R.id.scan_qr_code);
    scanQrCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        analytics.trackEvent(Event.PAIRING_CODE_SCAN_STARTED);

        Intent intent =
          new Intent("com.google.zxing.client.android.YOUTUBE_SCAN");

        // restrict the scanner to QR codes only
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        // Resolves the scan intent only against activities in this application's own package.
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 0);
      }
    });

    addScreenButton = (Button) findViewById(R.id.add_screen);
    addScreenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onAddScreen();
      }
    });

    this.skipButton = (Button) findViewById(R.id.skip);
    this.skipLayout = findViewById(R.id.skip_layout);
    // The skip row stays hidden unless the launching intent carries cancelable=true; skipping
    // opens WatchActivityProxy without adding a screen.
    this.skipLayout.setVisibility(View.GONE);
    
    Intent intent = getIntent();
    if (intent != null
        && intent.hasExtra("cancelable")
        && intent.getBooleanExtra("cancelable", false)) {
      this.skipLayout.setVisibility(View.VISIBLE);
      this.skipButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(getApplicationContext(), WatchActivityProxy.class));
        }
      });
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    if (isFinishing()) {
      return null;
    }
    
    Dialog dialog;
    
    switch (id) {
      case 1023:
        AlertDialog alertDialog =
          new AlertDialog.Builder(this)
              .setTitle("Pairing code help")
              .setMessage(buildMessage())
              .create();
        dialog = alertDialog;
        break;
      default:
        // Other ids, such as the validation dialogs shown by onAddScreen, are left to the base
        // class.
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  @Override
  protected void onFinishActivity() {
    if (this.startWatch) {
      startActivity(new Intent(getApplicationContext(), WatchActivityProxy.class));
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = getIntent();
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      Uri uri = intent.getData();
      // Only URIs with a "remote" path segment pre-fill the code, and the query parameter is
      // optional.
      if (uri != null
          && uri.getPathSegments().contains("remote")) {
        // this is the starter intent from another application.
        // pre-fill the pairing code and start watch view on return.
        String pairingCode = uri.getQueryParameter("pairingCode");
        if (pairingCode != null) {
          pairingCodeTextView.setText(pairingCode);
        }
      }
      // Replacing the intent stops later onStart calls, for example after returning from the
      // scanner, from applying the URI again and overwriting what the user typed. startWatch is
      // set even when the URI did not match.
      setIntent(new Intent());
      this.startWatch = true;
    }
  }

  private Spanned buildMessage() {
    return Html.fromHtml("On your larger screen go to <br>" +
        "<b>www.youtube.com/leanback</b>.<br><br>" +
        "Using the arrow keys, navigate to <b>My YouTube</b> and scroll all" +
        " the way to the right to select the <b>Pair</b> option.<br><br>" +
        "A 9 digit pairing code will appear.");
  }
  
  private boolean isDuplicateScreenName(String screenName) {
    for (ScreenInfo screenInfo : screenService.getScreens()) {
      // Exact, case-sensitive comparison against every saved screen name.
      if (screenInfo.getScreenName().equals(screenName)) {
        return true;
      }
    }
    return false;
  }

  private void onAddScreen() {
    analytics.trackEvent(Event.ADD_SCREEN_PRESSED);

    // Don't allow blank name
    if (screenNameTextView.getText().length() == 0) {
      showDialog(1012);
    } else if (isDuplicateScreenName(screenNameTextView.getText().toString())) {
      showDialog(1011);
    } else {
      // Remove everything that is not a digit from the pairing code
      String pairingCodeText = pairingCodeTextView.getText().toString().replaceAll("\\D", "");
      // Stripping non-digits removes the dashes that DashAutoCompletion inserted. A field that
      // holds only dashes or letters becomes empty here and shows dialog 1016.
      if (pairingCodeText.length() <= 0) {
        showDialog(1016);
      } else {
        PairingCode pairingCode = new PairingCode(pairingCodeText);
        loadScreenInfoAndConnect(pairingCode,
                                 screenNameTextView.getText().toString());
      }
    }
  }

  private String parsePairingCode(String scanResult) {
    try {
      Uri uri = Uri.parse(scanResult);
      // A bare code has no pairingCode parameter, so the raw scan text is returned unchanged.
      String result = uri.getQueryParameter("pairingCode");
      if (result != null) {
        return result;
      }
    } catch (ParseException e) {
    }
    return scanResult;

  }
  
  /**
   * Groups digits in threes joined by dashes, for example 12345 becomes 123-45. When the length is
   * a multiple of three, the loop leaves a trailing dash. For nine or more digits that dash is
   * removed (123456789 becomes 123-456-789), but for three or six digits it is kept (123456
   * becomes 123-456-), so the next group appears ready while typing. An empty input returns an
   * empty string.
   */
  private String split(String pairingCode) {
    StringBuilder result = new StringBuilder();
    
    final int groupSize = 3;
    int length = pairingCode.length();
    int groupCount = length / groupSize;
    for (int i = 0; i < groupCount; ++i) {
    	result.append(pairingCode, i * groupSize, i * groupSize + groupSize).append( "-");
    }
    int leftOvers = length % groupSize;
    if (leftOvers == 0 && length >= 9) {
      result.deleteCharAt(result.length() - 1);
    } else {
    result.append(pairingCode, length - leftOvers, length);
    }
    return result.toString();
  }

  @SuppressWarnings("synthetic-access")
  private final class DashAutoCompletion implements TextWatcher {

    /**
     * True when the latest edit removed exactly one character and inserted nothing, as recorded by
     * onTextChanged before afterTextChanged runs.
     */
    private boolean wasDeletePressed;
    
    @Override
    public void afterTextChanged(Editable s) {
      // Skipping reformatting after a single-character delete lets the user erase a dash, which
      // would otherwise be put straight back.
      if (wasDeletePressed) {
        return;
      }
      int length = s.length();
      // Fewer than three characters cannot form a group, so nothing is reformatted.
      if (length < 3) {
        return;
      }
      char[] orig = new char[length];
      s.getChars(0, length, orig, 0);
      String original = new String(orig);
      String digitsOnly = original.replaceAll("\\D", "");
      String result = split(digitsOnly);
      // Replacing only when the text differs ends the recursion. replace fires this watcher again,
      // and on that pass split returns the same text. For example, typing 1234 becomes 123-4, and
      // the nested call leaves it as is.
      if (!result.equals(original)) {
        s.replace(0, length, result);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      wasDeletePressed = (before == 1) && (count == 0);
    }
  }
}
