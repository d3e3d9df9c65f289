/*
 * Stand-in for the barcode scanner's camera activity, which answers the app's scan intent
 * (com.google.zxing.client.android.YOUTUBE_SCAN) with the text of the QR code in front of the
 * camera as SCAN_RESULT. The camera sees the TV: the first TV on the stand-in's TV page (TV_PAGE),
 * whose pairing QR code image it fetches and decodes. Nothing found: RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.android.ytremote.C;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class CaptureActivity extends Activity {
  private static final String LOG_TAG = CaptureActivity.class.getCanonicalName();

  /** What the TVs show; the first TV is the one in front of the camera. */
  static final String TV_PAGE = "http://" + C.browser_channel.lounge_server + "/standin/tv";

  private static final String QR_CODE_LINE = "Pairing QR code: ";

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    new RcAsyncTask<Void, Void, String>("Scan QR code") {
      @Override
      protected String doInBackground(Void... params) {
        try {
          String page = EntityUtils.toString(
              HttpUtil.getThreadSafeClient().execute(new HttpGet(TV_PAGE)).getEntity(), "UTF-8");
          for (String line : page.split("\n")) {
            if (line.startsWith(QR_CODE_LINE)) {
              return decode(EntityUtils.toByteArray(HttpUtil.getThreadSafeClient()
                  .execute(new HttpGet(line.substring(QR_CODE_LINE.length()))).getEntity()));
            }
          }
        } catch (Exception e) {
          Log.e(LOG_TAG, "No QR code scanned", e);
        }
        return null;
      }

      @Override
      protected void onPostExecute(String text) {
        setResult(text == null ? RESULT_CANCELED : RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", text));
        finish();
      }

      @Override
      protected void onError(ResponseStatus status) {
        setResult(RESULT_CANCELED);
        finish();
      }
    }.executeSerial();
  }

  private static String decode(byte[] png) throws Exception {
    Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(width, height, pixels)))).getText();
  }
}
