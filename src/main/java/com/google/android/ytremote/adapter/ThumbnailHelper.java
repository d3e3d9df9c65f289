/*
 * Puts thumbnail bitmaps into image views, taking them from RetrieveThumbnailTask's cache or
 * starting a download. It can also round the corners and size a surrounding frame view.
 * displayFreebaseThumbnail turns dimension resources into pixel sizes, may add size parameters to
 * the URL, and falls back to a bundled default image or hides the frame when there is no URL. On a
 * cache miss the download callback does not touch the view. It only calls notifyDataSetChanged on
 * the owning adapter, whose getView then calls back into this helper.
 */
package com.google.android.ytremote.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.android.youtube.ui.BitmapTransform;
import com.google.android.ytremote.R;
import com.google.android.ytremote.task.RetrieveThumbnailTask;

/**
 * Displays thumbnail images.
 */
public class ThumbnailHelper {

  private static final String LOG_TAG = ThumbnailHelper.class.getCanonicalName();

  /**
   * These are bit flags combined with |. For example, TRANSFORM_FRAME | TRANSFORM_ROUND_CORNERS =
   * 3 applies both.
   */
  public static final int TRANSFORM_NONE = 0;

  public static final int TRANSFORM_FRAME = 1;

  public static final int TRANSFORM_ROUND_CORNERS = 2;

  private final BaseAdapter adapter;
  
  private Resources resources;

  public ThumbnailHelper(BaseAdapter adapter, Resources resources) {
    this.adapter = adapter;
    this.resources= resources;
  }

  public void displayFreebaseThumbnail(View v, String thumbnail, int transforms,
      int widhtDimenId, int heightDimenId, int defaultImageResource) {
    int width= resources.getDimensionPixelSize(widhtDimenId);
    int height= resources.getDimensionPixelSize(heightDimenId);
    ImageView photo = (ImageView) v.findViewById(R.id.photo);
    photo.setImageDrawable(null);
    if (thumbnail != null && thumbnail.length() != 0) {
      final String thumbUrl;
      // Only URLs containing "freebase" get size query parameters; others are used as they are.
      // For example, a FIT_XY photo sized 80x60 px gives thumbnail +
      // "?maxwidth=80&maxheight=60&mode=fillcropmid".
      if (thumbnail.contains("freebase")) {
        thumbUrl = thumbnail + getImageSizeParams(v, width, height);
      } else {
        thumbUrl = thumbnail;
      }
      displayThumbnail(v, R.id.photo, Uri.parse(thumbUrl), transforms, width, height);
    } else if (defaultImageResource > 0) {
      Bitmap defaultImage = BitmapFactory.decodeResource(
          resources, defaultImageResource);
      if (defaultImage != null) {
        // Set scale and size the layout params to fill the image view
        setImageBitmap(v, photo, defaultImage, transforms, width, height);
        // The layout size is forced to width x height with CENTER_CROP, so the default image fills
        // exactly the target box.
        ViewGroup.LayoutParams imageLayoutParams = photo.getLayoutParams();
        imageLayoutParams.width = width;
        imageLayoutParams.height = height;
        photo.setLayoutParams(imageLayoutParams);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    } else {
      // Turn off frame
      View frameView = v.findViewById(R.id.frame);
      if (frameView != null) {
        frameView.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Uses the view's current size, which is 0x0 before the view has been laid out.
   */
  public void displayThumbnail(View v, int id, Uri thumbnailUrl, int transforms) {
    ImageView photo = (ImageView) v.findViewById(id);
    displayThumbnail(v, id, thumbnailUrl, transforms, photo.getWidth(), photo.getHeight());
  }

  public void displayThumbnail(
      final View v, int id, Uri thumbnailUrl, int transforms, int newWidth, int newHeight) {
    final ImageView ivThumbnail = (ImageView) v.findViewById(id);
    // Cleared first so a recycled view shows nothing until its own bitmap is available.
    ivThumbnail.setImageDrawable(null);
    // If the uri is empty, no thumbnail.
    if (thumbnailUrl == null || thumbnailUrl == Uri.EMPTY) {
      return;
    }
    String url = thumbnailUrl.toString();
    if (url.length() > 0) {
      final String thumbUrl = url;
      Bitmap b = RetrieveThumbnailTask.getFromCache(thumbUrl);
      if (b != null) {
        setImageBitmap(v, ivThumbnail, b, transforms, newWidth, newHeight);
      } else {
        // A download already running for the same URL is not duplicated.
        if (RetrieveThumbnailTask.isDownloading(thumbUrl)) {
          // already in progress
          return;
        }
        RetrieveThumbnailTask.ThumbnailLoadedListener callback =
            new RetrieveThumbnailTask.ThumbnailLoadedListener() {
          public void onThumbnailLoaded(Bitmap bitmap) {
            // The loaded bitmap is not set here. The adapter refresh runs getView again, which
            // looks the URL up once more.
            adapter.notifyDataSetChanged();
          }
        };
        new RetrieveThumbnailTask(thumbUrl, callback, newWidth, newHeight).executeSmallTask();
      }
    }
  }

  /**
   * FIT_START asks only for a maximum width. FIT_XY asks for maximum width and height with a crop
   * mode. Any other scale type returns an empty string, which leaves the URL unchanged.
   */
  private String getImageSizeParams(View v, int width, int height) {
    StringBuilder uri = new StringBuilder("");
    ImageView photo = ((ImageView) v.findViewById(R.id.photo));
    if (photo.getScaleType() == ImageView.ScaleType.FIT_START) {
      uri.append("?maxwidth=").append(width);
    }
    if (photo.getScaleType() == ImageView.ScaleType.FIT_XY) {
      uri.append("?maxwidth=")
          .append(width)
          .append("&maxheight=")
          .append(height)
          .append("&mode=" + "fillcropmid");
    }
    return uri.toString();
  }

  /**
   * Corner rounding changes only the bitmap that is displayed. When present, the frame view must
   * be an ImageView because of the cast below.
   */
  private void setImageBitmap(View v, ImageView ivThumbnail, Bitmap b, int transforms,
      int newWidth, int newHeight) {
    Bitmap bitmap = b;
    if ((transforms & TRANSFORM_ROUND_CORNERS) != 0) {
      bitmap = BitmapTransform.getRoundedCornerBitmap(b);
    }
    ivThumbnail.setImageBitmap(bitmap);
    if ((transforms & TRANSFORM_FRAME) != 0) {
      View frameView = v.findViewById(R.id.frame);
      if (frameView != null) {
        ViewGroup.LayoutParams layoutParams = frameView.getLayoutParams();
        // For example, with the view not yet laid out (width 0), newWidth 100 and a bitmap 120
        // wide, the result is max(0, min(100, 120)) + 1 = 101, one pixel wider than the shown
        // image.
        layoutParams.width = Math.max(ivThumbnail.getWidth(), Math.min(newWidth, b.getWidth())) + 1;
        layoutParams.height =
            Math.max(ivThumbnail.getHeight(), Math.min(newHeight, b.getHeight())) + 1;
        frameView.setLayoutParams(layoutParams);
        ((ImageView) frameView).setScaleType(ImageView.ScaleType.FIT_XY);
        frameView.setVisibility(View.VISIBLE);
      }
    }
  }
}
