package com.google.android.youtube.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.google.android.ytremote.R;

/**
 * Adds buttons and dividers to the button layout of a header.
 */
public class HeaderHelper {

  /**
   * The header layout that receives the buttons. addView gives each child LinearLayout params.
   */
  private final ViewGroup buttons;
  private final Context context;
  private final Resources resources;
  private final int preferredButtonWidth;
  private final int preferredButtonHeight;
  private final int textPadding;

  /**
   * Uses the standard header button width in pixels and wraps the height.
   */
  public HeaderHelper(Activity activity, ViewGroup headerView) {
    this(activity, headerView, activity.getResources()
        .getDimensionPixelSize(R.dimen.header_button_width), ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Width and height are pixel sizes or ViewGroup.LayoutParams constants such as WRAP_CONTENT.
   */
  public HeaderHelper(Context context, ViewGroup headerView, int preferredButtonWidth,
      int preferredButtonHeight) {
    this.context = context;
    this.resources = context.getResources();
    buttons = headerView;

    this.preferredButtonWidth = preferredButtonWidth;
    this.preferredButtonHeight = preferredButtonHeight;

    textPadding = resources.getDimensionPixelSize(R.dimen.header_text_horizontal_padding);
  }

  public Button addImageAndTextButton(int drawableId, int stringId, DividerType dividerType) {
    Drawable image = resources.getDrawable(drawableId);
    String text = resources.getString(stringId);
    return addImageAndTextButton(image, text, dividerType);
  }

  public ImageButton addImageButton(int drawableId, DividerType dividerType) {
    Drawable image = resources.getDrawable(drawableId);
    ImageButton button = addImageButton(image, dividerType);
    return button;
  }

  public Button addTextButton(int stringId, DividerType dividerType) {
    String text = resources.getString(stringId);
    return addTextButton(text, dividerType);
  }

  public void removeAllViews() {
    buttons.removeAllViews();
  }

  /**
   * Sets the visibility for all of the children in this layout starting at {@code fromIndex}. This
   * is a convenience method to ease the janitorial work of setting visibility for a collection of
   * {@link View}s.
   * 
   * @param fromIndex the starting index of the children to set the visibility
   * @param visibility the desired visibility
   */
  public void setChildVisibility(int fromIndex, int visibility) {
    // Dividers are children too, so fromIndex counts them.
    for (int i = fromIndex; i < buttons.getChildCount(); i++) {
      buttons.getChildAt(i).setVisibility(visibility);
    }
  }

  /**
   * Sets the visibility for all the children in this layout starting at {@code fromIndex} and ending
   * at {@code fromIndex + length}
   * 
   * @param fromIndex the starting index of the children to start showing/hiding
   * @param length the number of children to set the visibility
   * @param visibility the desired visibility
   */
  public void setVisible(int fromIndex, int length, int visibility) {
    // Clamps the end to the child count. For example, with 5 children, fromIndex 3 and length 4
    // touch only children 3 and 4.
    int to = Math.min(buttons.getChildCount(), fromIndex + length);
    for (int i = fromIndex; i < to; i++) {
      buttons.getChildAt(i).setVisibility(visibility);
    }
  }

  /**
   * Adds the header's divider as a separator.
   */
  private void addDivider() {
    // A divider wraps its content instead of taking the preferred button width.
    ImageView dividerView = new ImageView(context);
    dividerView.setImageResource(R.drawable.header_divider);
    dividerView.setBackgroundDrawable(null);
    LinearLayout.LayoutParams dividerParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dividerParams.gravity = Gravity.CENTER;
    buttons.addView(dividerView, dividerParams);
  }

  /**
   * Adds a button with the given {@link Drawable} and text.
   * 
   * @param drawable the image icon to display with the text
   * @param text the text to display
   */
  private Button addImageAndTextButton(Drawable drawable, String text, DividerType dividerType) {
    // The text button is already added with its divider. This then adds the icon on the left and
    // drops the left padding.
    Button button = addTextButton(text, dividerType);
    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    button.setBackgroundDrawable(null);
    button.setPadding(0, 0, textPadding, 0);
    return button;
  }

  /**
   * Adds a button with the given {@link Drawable}.
   * 
   * @param drawable the image to display
   */
  private ImageButton addImageButton(Drawable drawable, DividerType dividerType) {
    ImageButton button = new ImageButton(context);
    button.setImageDrawable(drawable);
    button.setScaleType(ScaleType.CENTER);
    button.setBackgroundDrawable(null);
    addView(button, dividerType);
    return button;
  }

  /**
   * Adds a button with the given text.
   * 
   * @param text the text to display
   */
  private Button addTextButton(String text, DividerType dividerType) {
    Button button = new Button(context);
    button.setText(text);
    // getDimension returns pixels, so the size is set in pixels.
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(R.dimen.small_font_size));
    button.setPadding(textPadding, 0, textPadding, 0);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setMaxLines(1);
    button.setTextColor(resources.getColor(R.color.white_text));
    addView(button, dividerType);
    return button;
  }

  private void addView(View view, DividerType dividerType) {
    // LEFT puts a divider before the view, RIGHT puts one after it, and NONE adds none.
    if (dividerType == DividerType.LEFT) {
      addDivider();
    }
    LinearLayout.LayoutParams viewParams =
        new LinearLayout.LayoutParams(preferredButtonWidth, preferredButtonHeight);
    viewParams.gravity = Gravity.CENTER;
    buttons.addView(view, viewParams);
    if (dividerType == DividerType.RIGHT) {
      addDivider();
    }
  }

  public enum DividerType {
    LEFT,
    NONE,
    RIGHT;
  }
}
