/*
 * Shows custom toasts: HTML message toasts with an optional icon, and a volume toast with a
 * progress bar. Each kind reuses one Toast object created up front, so each call replaces that
 * toast's view, duration and gravity before showing it again. Message toasts are placed at a
 * fraction of the display height. The resource-id overloads format the string with the given
 * arguments and use a duration of 1, which is Toast.LENGTH_LONG.
 */
package com.google.android.youtube.ui;

import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.ytremote.R;

public class Toasts {
  public enum Position {
    HIGH, LOW, MIDDLE
  }

  private final Context applicationContext;
      private final Toast promoToast;
      private final Toast volumeToast;

  public Toasts(Context context) {
        this.applicationContext = context;
        promoToast = new Toast(applicationContext);
        volumeToast = new Toast(applicationContext);
  }

  public void showHighToast(int message, int icon, Object... args) {
        // 12 means the toast's top edge sits 12 percent of the display height down from the top.
        showToast(message, icon, 12, 1, args);
  }

  public void showHighToast(String message, int icon, final int length) {
        showToast(message, icon, 12, length);
  }

  public void showMiddleToast(int message, int icon, Object... args) {
        // 65 places the toast about two thirds of the way down the display.
        showToast(message, icon, 65, 1, args);
      }

  public void showMiddleToast(String message, int icon, final int length) {
        showToast(message, icon, 65, length);
      }

  public void showVolumeToast(int volume) {
    LayoutInflater inflater = LayoutInflater.from(applicationContext);
    View layout = inflater.inflate(R.layout.volume_toast, null);
    TextView volumeText = (TextView) layout.findViewById(R.id.TextViewVolume);
    volumeText.setText(R.string.remote_volume);

    volumeToast.setView(layout);
    volumeToast.setDuration(Toast.LENGTH_SHORT);

    WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int height = display.getHeight();

    // The volume toast is fixed 10 px from the top and left, whatever the display size.
    volumeToast.setGravity(Gravity.TOP, 10, 10);

    ImageView volumeIcon = (ImageView) layout.findViewById(R.id.ImageVolume);

    // 0 selects the muted icon, and any other value selects the normal one.
    if (volume == 0) {
      volumeIcon.setImageResource(R.drawable.ic_volume_off_small);
    } else {
      volumeIcon.setImageResource(R.drawable.ic_volume_small);
    }

    ProgressBar pb = (ProgressBar) layout.findViewById(R.id.ProgressBarVolume);
    // With a maximum of 100, volume is read as a percentage.
    pb.setMax(100);
    pb.setProgress(volume);

    volumeIcon.setVisibility(View.VISIBLE);

    volumeToast.show();
  }

  private void showToast(int message, int icon, int percent, int length, Object... args) {
    // args fill the format placeholders of the string resource before the result is parsed as
    // HTML.
    String messageString = applicationContext.getApplicationContext().getResources()
        .getString(message, args);
    showToast(messageString, icon, percent, length);
  }

  private void showToast(String message, int icon, int percent, int length) {
    LayoutInflater inflater = LayoutInflater.from(applicationContext);
    View layout = inflater.inflate(R.layout.promo, null);
    TextView text = (TextView) layout.findViewById(R.id.message);
    text.setText(Html.fromHtml(message));

    promoToast.setView(layout);
    promoToast.setDuration(length);

    WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // For example, an 800 px display and percent 65 give a 520 px offset from the top.
    int height = display.getHeight();

    // Vertical offset is given as a percentage of the display height.
    promoToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, height * percent / 100);

    ImageView promoIcon = (ImageView) layout.findViewById(R.id.promo_icon);
    // Resource ids are positive, so 0 or less means no icon and the icon view is removed from the
    // layout.
    if (icon > 0) {
      promoIcon.setImageResource(icon);
      promoIcon.setVisibility(View.VISIBLE);
    } else {
      promoIcon.setVisibility(View.GONE);
    }
    promoToast.show();
      }
    }
