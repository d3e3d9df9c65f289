package com.google.android.youtube.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.ytremote.R;

/**
 * Class assisting with adapting functionality of {@link HeaderHelper} to {@link ListView}s.
 * <p />
 * The header view is inflated for the {@link ListView} and exposed via
 * {@link #getView()}. Furthermore, it adds a button to trigger edit mode.
 */
public class ListHeaderHelper {

  private static final String LOG_TAG = ListHeaderHelper.class.getCanonicalName();

  private final View headerView;
  private final int buttonWidth;
  private final int textPadding;
  private final int topPadding;
  private final HeaderHelper headerHelper;
  private final Button editButton;

  // Layout params used to collapse the header to a height of 1 when it is hidden
  // and to restore its normal height when it is shown again.
  private ViewGroup.LayoutParams params;
  private int itemHeightNormal;

  /**
   * Creates header helper managing header behavior for the specified {@link ListView}.
   *
   * @param listView ListView to manage header behavior for
   */
  @SuppressWarnings("deprecation")
  public ListHeaderHelper(ListView listView) {
    this.headerView =
        LayoutInflater.from(listView.getContext()).inflate(R.layout.list_header, listView, false);

    Context context = listView.getContext();
    buttonWidth = context.getResources()
        .getDimensionPixelSize(R.dimen.list_header_button_width);
    int buttonHeight = context.getResources()
        .getDimensionPixelSize(R.dimen.list_header_button_height);
    headerHelper = new HeaderHelper(context, (ViewGroup) headerView, buttonWidth, buttonHeight);

    // Set text button padding
    textPadding = context.getResources().getDimensionPixelSize(R.dimen.header_text_horizontal_padding);
    topPadding = context.getResources().getDimensionPixelSize(R.dimen.header_text_top_padding);
    editButton = headerHelper.addTextButton(R.string.edit,
        HeaderHelper.DividerType.NONE);
    editButton.setPadding(textPadding, topPadding, textPadding, 0);
    editButton.setBackgroundResource(R.drawable.button_background);
    
    // These are the params inflated from list_header with the list as parent. Their height is the
    // one restored on show, and setHeaderVisibility changes this same object.
    params = headerView.getLayoutParams();
    itemHeightNormal = params.height;
    headerView.setLayoutParams(params);
  }

  public void addButton(int captionId, View.OnClickListener clickListener) {
    Button button = headerHelper.addTextButton(captionId,
        HeaderHelper.DividerType.NONE);
    button.setPadding(textPadding, topPadding, textPadding, 0);
    button.setBackgroundResource(R.drawable.button_background);
    button.setOnClickListener(clickListener);
    
  }

  public void addImageAndTextButton(int captionId, int imageResId, View.OnClickListener clickListener) {
    Button button = headerHelper.addImageAndTextButton(captionId, imageResId, HeaderHelper.DividerType.NONE);
    // This uses top padding only, with no horizontal text padding as on plain text buttons.
    button.setPadding(0, topPadding, 0, 0);
    button.setBackgroundResource(R.drawable.button_background);
    button.setOnClickListener(clickListener);
    // Image-and-text buttons are one and a half times the standard width. For example, 100 px
    // becomes 150 px, and 101 px gives 151.5, which the cast truncates to 151.
    button.getLayoutParams().width = (int) (1.5 * buttonWidth);
  }

  public Button getEditButton() {
    return editButton;
  }

  public View getView() {
    return headerView;
  }

  /**
   * @return True if the header view is partially visible
   */
  public boolean isViewPartiallyVisible() {
    Rect hitRect = new Rect();
    headerView.getHitRect(hitRect);
    // The hit rect is in the list's coordinates, so a negative top means the header is scrolled
    // partly above the list's top edge.
    return hitRect.top < 0;
  }

  /**
   * The label and the selected state change together: "save" and selected while editing, "edit"
   * and unselected otherwise.
   */
  public void onToggleEditMode(boolean editMode) {
    if (editMode) {
      editButton.setText(R.string.save);
      editButton.setSelected(true);
    } else {
      editButton.setText(R.string.edit);
      editButton.setSelected(false);
    }
  }

  /**
   * Only GONE collapses the header. Any other value, INVISIBLE included, restores the height read
   * at construction and makes the header VISIBLE.
   */
  public void setHeaderVisibility(int visibility) {
    if (visibility == View.GONE) {
      // Collapse the header to a height of 1 instead of removing it
      params.height = 1;
      headerView.setLayoutParams(params);
      headerView.setVisibility(View.GONE);
    } else {
      params.height = itemHeightNormal;
      headerView.setLayoutParams(params);
      headerView.setVisibility(View.VISIBLE);
    }
  }
}
