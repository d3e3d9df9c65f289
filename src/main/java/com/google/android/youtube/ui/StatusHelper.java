package com.google.android.youtube.ui;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.util.Preconditions;

/**
 * Class controlling status UI (progress indicator,messages, error messages).
 *
 * See status.xml for sample.
 */
public abstract class StatusHelper {

  /**
   * Must be constructed before the list's adapter is set, with init called after.
   */
  private static class ListFooterStatusHelper extends StatusHelper {
    @SuppressWarnings("hiding")
    private static final String LOG_TAG = ListFooterStatusHelper.class.getCanonicalName();

    private final ListView list;
    private boolean footerAdded;

    private ListFooterStatusHelper(Context context, ListView list) {
      super(context);

      LayoutInflater li = LayoutInflater.from(context);
      this.list = Preconditions.checkNotNull(list);
      Preconditions.checkArgument(list.getAdapter() == null, "must be called before adapter is set");
      statusView = li.inflate(R.layout.status, list, false);
      // The footer is added as not selectable.
      list.addFooterView(statusView, null, false);
      footerAdded = true;
    }

    @Override
    public void init() {
      super.init();
      // super.init hides the footer, and removing it needs the adapter in place.
      Preconditions.checkNotNull(list.getAdapter(), "must be called after adapter is set");
    }

    @Override
    protected void ensureHidden() {
      if (footerAdded) {
        if (list.getAdapter() != null) {
          // ListView only allows removing views after adapter is set.
          list.removeFooterView(statusView);
          footerAdded = false;
        }
      }
    }

    @Override
    protected void ensureVisible() {
      if (!footerAdded) {
        // Padding is hidden while the footer is re-added, then restored.
        setPaddingVisibility(View.GONE);
        list.addFooterView(statusView, null, false);
        setPaddingVisibility(View.VISIBLE);
        footerAdded = true;
      }
    }

    @Override
    protected boolean isVisible() {
      return footerAdded;
    }
  }

  /**
   * Returns StatusHelper for ListView, which shows status as the list footer, and hides it by
   * removing it from the view hierarchy.
   */
  public static StatusHelper createListViewFooter(Context context, ListView list) {
    return new ListFooterStatusHelper(context, list);
  }

  private final Context context;
  private View errorIcon;
  private TextView messageView;
  private ProgressBar progress;
  protected View statusView;

  /**
   * Only the nested subclasses can extend this class.
   */
  private StatusHelper(Context context) {
    this.context = Preconditions.checkNotNull(context);
  }

  /**
   * Hides error message, progress, and message.
   */
  public void hide() {
    ensureHidden();
  }

  /**
   * Initializes the view. Must be called before other methods on this class.
   */
  public void init() {
    // Needs statusView, which the subclass constructor assigns.
    messageView = (TextView) statusView.findViewById(R.id.message);
    progress = (ProgressBar) statusView.findViewById(R.id.progressbar);
    errorIcon = statusView.findViewById(R.id.error);
    ensureHidden();
  }

  /**
   * Shows error message with the given resId.
   */
  public void setErrorMessage(int resId, boolean recoverable) {
    setErrorMessage(context.getString(resId), recoverable);
  }

  /**
   * Shows error message.
   */
  public void setErrorMessage(String message, boolean recoverable) {
    errorIcon.setVisibility(View.VISIBLE);
    progress.setVisibility(View.GONE);
    messageView.setText(message);
    ensureVisible();
  }

  /**
   * Shows message with the given resId.
   */
  public void setMessage(int resId, boolean showProgress) {
    setMessage(context.getString(resId), showProgress);
  }

  /**
   * Shows message and optionally shows progress.
   */
  public void setMessage(Spanned html, boolean showProgress) {
    errorIcon.setVisibility(View.GONE);
    progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    messageView.setText(html);
    ensureVisible();
  }

  /**
   * Shows message and optionally shows progress.
   */
  public void setMessage(String message, boolean showProgress) {
    errorIcon.setVisibility(View.GONE);
    progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    messageView.setText(message);
    ensureVisible();
  }

  /**
   * Called around re-adding the list footer.
   */
  public void setPaddingVisibility(int visibility) {
    // Override as necessary.
  }

  String getMessage() {
    // Returns null while the status is not shown.
    return isVisible() ? messageView.getText().toString() : null;
  }

  boolean isError() {
    return isVisible() && errorIcon.getVisibility() == View.VISIBLE;
  }

  boolean isProgressVisible() {
    return isVisible() && progress.getVisibility() == View.VISIBLE;
  }

  protected abstract void ensureHidden();

  protected abstract void ensureVisible();

  protected abstract boolean isVisible();
}
