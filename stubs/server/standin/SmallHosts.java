/*
 * Stand-in for three small hosts: device registration (.../registerDevice), which knows no
 * developer keys and so refuses every key with 403, as the real service refuses an unregistered
 * one; the micro-blog search (/search.json?rpp=N&q=from:handle), answered from the Catalog's tweets;
 * and the image hosts, where any path ending .jpg or .png answers a small placeholder PNG, and the
 * chart host's /chart?cht=qr&chs=WxH&chl=TEXT answers a PNG of the QR code that encodes TEXT.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class SmallHosts implements StandInServer.Part {

  private final Catalog catalog;
  private byte[] png;

  public SmallHosts(Catalog catalog) {
    this.catalog = catalog;
  }

  static String profileImage(String handle) {
    return "http://img.example.com/profile/" + handle + ".png";
  }

  @Override
  public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
    if (path.endsWith("/registerDevice")) {
      Catalog.body(exchange);
      StandInServer.send(exchange, 403, "text/plain",
          "Invalid developer key: " + Catalog.query(exchange).get("developer"));
    } else if (path.equals("/search.json")) {
      tweets(exchange, Catalog.query(exchange));
    } else if (path.equals("/chart") && "qr".equals(Catalog.query(exchange).get("cht"))) {
      qrCode(exchange, Catalog.query(exchange));
    } else if (path.endsWith(".jpg") || path.endsWith(".png")) {
      StandInServer.send(exchange, 200, "image/png", png());
    } else {
      return false;
    }
    return true;
  }

  private void tweets(HttpExchange exchange, Map<String, String> query) throws IOException {
    String q = String.valueOf(query.get("q"));
    String handle = q.startsWith("from:") ? q.substring("from:".length()) : "";
    int max = query.containsKey("rpp") ? Integer.parseInt(query.get("rpp")) : 15;
    List<JSONObject> tweets = Catalog.objects(catalog.tweets.optJSONArray(handle));
    List<JSONObject> newest = new ArrayList<JSONObject>(tweets);
    Collections.sort(newest, (a, b) -> b.optString("created").compareTo(a.optString("created")));
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    JSONArray results = new JSONArray();
    try {
      for (JSONObject tweet : newest.subList(0, Math.min(max, newest.size()))) {
        results.put(new JSONObject().put("from_user", handle)
            .put("profile_image_url", profileImage(handle)).put("text", tweet.getString("text"))
            .put("created_at", format.format(new Date(Catalog.millis(tweet.getString("created"))))));
      }
      StandInServer.send(exchange, 200, "application/json",
          new JSONObject().put("results", results).put("query", q).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private void qrCode(HttpExchange exchange, Map<String, String> query) throws IOException {
    String[] size = String.valueOf(query.get("chs")).split("x");
    BitMatrix matrix;
    try {
      matrix = new QRCodeWriter().encode(String.valueOf(query.get("chl")), BarcodeFormat.QR_CODE,
          Integer.parseInt(size[0]), Integer.parseInt(size[size.length - 1]));
    } catch (WriterException | NumberFormatException e) {
      StandInServer.send(exchange, 400, "text/plain", String.valueOf(e));
      return;
    }
    BufferedImage image =
        new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < matrix.getWidth(); x++) {
      for (int y = 0; y < matrix.getHeight(); y++) {
        image.setRGB(x, y, matrix.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    StandInServer.send(exchange, 200, "image/png", out.toByteArray());
  }

  private synchronized byte[] png() throws IOException {
    if (png == null) {
      BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 120; x++) {
        for (int y = 0; y < 90; y++) {
          image.setRGB(x, y, (x / 10 + y / 10) % 2 == 0 ? Color.GRAY.getRGB() : Color.DARK_GRAY.getRGB());
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      png = out.toByteArray();
    }
    return png;
  }
}
