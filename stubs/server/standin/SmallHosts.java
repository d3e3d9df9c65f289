/*
 * Stand-in for three small hosts: device registration (.../registerDevice), which knows no
 * developer keys and so refuses every key with 403, as the real service refuses an unregistered
 * one; the micro-blog search (/search.json?rpp=N&q=from:handle), answered from the Catalog's tweets;
 * and the image host, where an image that the data names (a known video's or topic's thumbnail, the
 * picture of a profile with tweets, an image in a topic) answers a small placeholder PNG and any
 * other .jpg or .png path 404, and the chart host's /chart?cht=qr&chs=WxH&chl=TEXT answers a PNG of the QR code that encodes TEXT.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SmallHosts implements StandInServer.Part {

  /** A video's thumbnail (1), a topic's (2) and a profile's picture (3) on the image host. */
  private static final Pattern IMAGE = Pattern.compile("http://img\\.example\\.com/"
      + "(?:vi/([^/]+)/\\w+\\.jpg|topic/([^/]+)\\.png|profile/([^/]+)\\.png)");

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
      if (named("http://" + host + path)) {
        StandInServer.send(exchange, 200, "image/png", png());
      } else {
        StandInServer.send(exchange, 404, "text/plain", "no image " + host + path);
      }
    } else {
      return false;
    }
    return true;
  }

  /** Whether the stand-in's data names the image. */
  private boolean named(String url) {
    Matcher matcher = IMAGE.matcher(url);
    if (!matcher.matches()) {
      return mentions(new JSONArray(catalog.topics.values()), url);
    }
    return matcher.group(1) != null ? catalog.videos.containsKey(matcher.group(1))
        : matcher.group(2) != null ? catalog.topics.containsKey(matcher.group(2))
        : catalog.tweets.has(matcher.group(3));
  }

  /** Whether the text is a string somewhere in the JSON value. */
  private static boolean mentions(Object value, String text) {
    if (value instanceof JSONArray) {
      for (int i = 0; i < ((JSONArray) value).length(); i++) {
        if (mentions(((JSONArray) value).opt(i), text)) {
          return true;
        }
      }
    } else if (value instanceof JSONObject) {
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        if (mentions(((JSONObject) value).opt(keys.next()), text)) {
          return true;
        }
      }
    }
    return text.equals(value);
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
