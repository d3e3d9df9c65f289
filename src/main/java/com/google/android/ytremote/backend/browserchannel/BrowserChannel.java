package com.google.android.ytremote.backend.browserchannel;

import android.os.Build;
import android.util.Log;

import com.google.android.ytremote.C;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.io.iobuffer.BlockingIOBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One session of the lounge's long-poll channel, in the style of BrowserChannel version 8. Every
 * answer is framed as "length in bytes\n" + JSON. The session is opened with a POST that may carry
 * the first messages and answers [[0,["c",SID,"",8]]]. The screen's messages come as
 * [[arrayId,["METHOD",{params}]],...] chunks on the back channel, a long-lived GET read through a
 * {@link BlockingIOBuffer}. The remote's messages go as numbered maps in forward POSTs; the lounge
 * answers each map with an ["ack",{"mapId","result"}] array on the back channel.
 */
class BrowserChannel {

  private static final String LOG_TAG = BrowserChannel.class.getCanonicalName();

  private static final String URL = "http://" + C.browser_channel.lounge_server + ":"
      + C.browser_channel.port + C.browser_channel.path + "bind";

  /** Longer than the lounge's keep-alive interval on the back channel. */
  private static final int READ_TIMEOUT_MS = 30000;

  /**
   * A message to the screen, with the listeners that wait for its acknowledgement (may be null).
   */
  static class Message {
    final Method method;
    final Params params;
    final List<OnSendMessageResult> listeners;
    private boolean done;

    Message(Method method, Params params, List<OnSendMessageResult> listeners) {
      this.method = method;
      this.params = params;
      this.listeners = listeners;
    }

    /** @return true the first time only, so each message gets one result. */
    synchronized boolean finish() {
      boolean first = !done;
      done = true;
      return first;
    }
  }

  private final HttpClient client;
  /** Messages sent and not yet acknowledged, by map id. */
  private final Map<Integer, Message> unacknowledged = new HashMap<Integer, Message>();
  private String sid;
  private int rid;
  private int nextMapId;
  private volatile int lastArrayId;
  private volatile HttpUriRequest backChannel;
  private volatile boolean terminated;

  BrowserChannel(HttpClient client) {
    this.client = client;
  }

  /** A client for the channel, which follows the network setting of {@link HttpUtil}. */
  static HttpClient createClient() {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, HttpUtil.CONNECT_TIMEOUT_MS);
    HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
    // Old and new back channels, the forward channel and a terminate may be open at once.
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(6));
    SchemeRegistry schemes = new SchemeRegistry();
    schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    return new DefaultHttpClient(HttpUtil.createConnectionManager(params, schemes), params);
  }

  /**
   * Opens the session in the lounge of loungeToken, delivering messages on open.
   */
  void open(String loungeToken, String authorizationHeader, List<Message> messages)
      throws IOException, AuthFailException, UnexpectedReponseCodeException {
    HttpPost post = new HttpPost(URL + "?VER=8&RID=" + (++rid) + "&CVER=1&loungeIdToken="
        + encode(loungeToken) + "&device=" + C.browser_channel.DEVICE_TYPE + "&name="
        + encode(Build.MODEL));
    if (authorizationHeader != null) {
      post.setHeader("Authorization", authorizationHeader);
    }
    post.setEntity(maps(messages));
    try {
      sid = new JSONArray(execute(post)).getJSONArray(0).getJSONArray(1).getString(1);
    } catch (JSONException e) {
      throw new IOException("Bad answer to open: " + e);
    }
  }

  /** Sends one message on the forward channel. */
  void send(Message message)
      throws IOException, AuthFailException, UnexpectedReponseCodeException {
    HttpPost post = new HttpPost(URL + "?VER=8&SID=" + sid + "&RID=" + (++rid) + "&AID="
        + lastArrayId);
    post.setEntity(maps(Collections.singletonList(message)));
    execute(post);
  }

  /**
   * Reads the back channel until the lounge ends it or it breaks, handing each array to listener,
   * with its method name and params ("ack" and "noop" included).
   */
  void readBackChannel(ServerMessageListener listener)
      throws IOException, AuthFailException, UnexpectedReponseCodeException {
    HttpGet get = new HttpGet(URL + "?VER=8&RID=rpc&SID=" + sid + "&AID=" + lastArrayId
        + "&TYPE=xmlhttp&CI=0");
    // Not kept for reuse: terminate() may abort it just as the lounge ends it, which would put a
    // shut connection back in the pool for the next open.
    get.setHeader("Connection", "close");
    backChannel = get;
    if (terminated) {
      return;
    }
    HttpResponse response = client.execute(get);
    try {
      check(response);
      final InputStream in = response.getEntity().getContent();
      final BlockingIOBuffer buffer = new BlockingIOBuffer();
      new Thread("Back channel reader") {
        @Override
        public void run() {
          byte[] bytes = new byte[4096];
          try {
            for (int read; (read = in.read(bytes)) != -1; ) {
              buffer.write(bytes, 0, read);
              buffer.flush();
            }
          } catch (IOException e) {
            Log.i(LOG_TAG, "Back channel ended: " + e);
          } finally {
            try {
              buffer.flush(true);
            } catch (IOException e) {
              Log.e(LOG_TAG, "Error closing the back channel buffer", e);
            }
          }
        }
      }.start();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      while (buffer.readLine(line, 16)) {
        byte[] chunk = new byte[Integer.parseInt(line.toString("UTF-8").trim())];
        line.reset();
        for (int read = 0, count; read < chunk.length; read += count) {
          if ((count = buffer.readBytes(chunk, read, chunk.length - read)) < 0) {
            return;
          }
        }
        dispatch(new String(chunk, "UTF-8"), listener);
      }
    } finally {
      get.abort();
    }
  }

  /** Ends the session and its back channel. Blocks on the network. */
  void terminate() {
    terminated = true;
    try {
      if (sid != null) {
        execute(new HttpPost(URL + "?VER=8&SID=" + sid + "&RID=" + (++rid) + "&TYPE=terminate"));
      }
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error terminating the session", e);
    } finally {
      if (backChannel != null) {
        backChannel.abort();
      }
    }
  }

  /** @return the message sent under mapId, or null once it has been taken. */
  synchronized Message takeUnacknowledged(int mapId) {
    return unacknowledged.remove(mapId);
  }

  private void dispatch(String json, ServerMessageListener listener) {
    try {
      JSONArray arrays = new JSONArray(json);
      for (int i = 0; i < arrays.length(); i++) {
        try {
          JSONArray array = arrays.getJSONArray(i);
          lastArrayId = array.getInt(0);
          JSONArray payload = array.getJSONArray(1);
          listener.processMessage(payload.getString(0),
              payload.length() > 1 ? payload.getJSONObject(1) : new JSONObject());
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Bad array on the back channel", e);
        }
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Bad chunk on the back channel: " + json, e);
    }
  }

  /** Numbers the messages and encodes them as maps: count, ofs, reqN__sc=METHOD, reqN_key=value. */
  private synchronized StringEntity maps(List<Message> messages) throws IOException {
    StringBuilder form = new StringBuilder("count=" + messages.size() + "&ofs=" + nextMapId);
    for (int i = 0; i < messages.size(); i++) {
      Message message = messages.get(i);
      unacknowledged.put(nextMapId++, message);
      form.append("&req").append(i).append("__sc=").append(message.method.name());
      if (message.params != null) {
        for (Map.Entry<String, String> param : message.params) {
          form.append("&req").append(i).append('_').append(encode(param.getKey())).append('=')
              .append(encode(param.getValue()));
        }
      }
    }
    StringEntity entity = new StringEntity(form.toString(), "UTF-8");
    entity.setContentType("application/x-www-form-urlencoded");
    return entity;
  }

  /** @return the JSON of the framed answer */
  private String execute(HttpUriRequest request)
      throws IOException, AuthFailException, UnexpectedReponseCodeException {
    HttpResponse response = client.execute(request);
    try {
      check(response);
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(),
          "UTF-8");
      return body.substring(body.indexOf('\n') + 1);
    } finally {
      request.abort();
    }
  }

  private static void check(HttpResponse response)
      throws AuthFailException, UnexpectedReponseCodeException {
    int code = response.getStatusLine().getStatusCode();
    if (code == 401 || code == 403) {
      throw new AuthFailException();
    } else if (code != 200) {
      throw new UnexpectedReponseCodeException(code);
    }
  }

  private static String encode(String value) throws IOException {
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }
}
