/*
 * Builds cancelable alert dialogs whose message is linkified text in a padded TextView. The
 * overloads taking resource ids resolve them to strings and fill in defaults before reaching the
 * one builder that takes a String title. A negative label of R.string.empty marks a dialog with
 * only a positive button.
 */
package com.google.android.ytremote.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.android.youtube.ui.DisableSearchKeyListener;
import com.google.android.ytremote.R;

public class ErrorDialog {

  /**
   * Title and message ids are looked up with getString here, so callers pass string resource ids
   * rather than text.
   */
  public static AlertDialog createDialog(Context parentContext, int titleResourceId,
      int messageResourceId, int positiveButtonLabelId, int negativeButtonLabelId,
      DialogInterface.OnClickListener listener) {
    return createDialog(parentContext,
        parentContext.getString(titleResourceId),
        parentContext.getString(messageResourceId), positiveButtonLabelId, negativeButtonLabelId,
        listener);
  }

  public static AlertDialog createDialog(Context parentContext, int titleResourceId,
      int messageResourceId, DialogInterface.OnClickListener listener) {
    // Defaults to an OK button and passes R.string.empty so that no negative button is added.
    return createDialog(parentContext, titleResourceId, messageResourceId, R.string.ok,
        R.string.empty, listener);
  }

  public static AlertDialog createDialog(Context parentContext, String title,
      CharSequence message, int positiveButtonLabelId, int negativeButtonLabelId,
      final DialogInterface.OnClickListener listener) {
    TextView tvMessage = new TextView(parentContext);
    SpannableString s = new SpannableString(message);
    // Web URLs become clickable spans, and the LinkMovementMethod set below is what lets taps on
    // them open the links.
    Linkify.addLinks(s, Linkify.WEB_URLS);
    tvMessage.setText(s);
    int errorMessageTextSize = parentContext.getResources().getDimensionPixelSize(
        R.dimen.extra_small_font_size);
    tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorMessageTextSize);
    tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    int errorMessagePadding = parentContext.getResources().getDimensionPixelSize(
        R.dimen.error_message_padding);
    // Padding is horizontal only, taken from a dimension resource in pixels.
    tvMessage.setPadding(errorMessagePadding, 0, errorMessagePadding, 0);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentContext)
      .setTitle(title)
      .setView(tvMessage)
      .setPositiveButton(positiveButtonLabelId, listener)
      .setCancelable(true)
      .setOnKeyListener(new DisableSearchKeyListener());

    // The same listener receives both buttons, told apart by the which argument it is given.
    if (negativeButtonLabelId != R.string.empty) {
      dialogBuilder.setNegativeButton(negativeButtonLabelId, listener);
      // Cancelling is reported to the listener as a negative-button click. When there is no
      // negative button, this listener is not set and a cancel calls nothing.
      dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
          }
        }
      });
    }

    return dialogBuilder.create();
  }

  public static AlertDialog createDialog(Context parentContext, String title,
      CharSequence message, DialogInterface.OnClickListener listener) {
    return createDialog(parentContext, title, message, R.string.ok, R.string.empty, listener);
  }
}
