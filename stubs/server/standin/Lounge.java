/*
 * Stand-in for the lounge server, where remotes and TVs meet: pairing codes to screens, screen ids
 * to lounge tokens, availability, share codes, the signed-in account's own screen, and the
 * long-poll channel (BrowserChannel v8 style) that carries the messages between the remotes and
 * the VirtualTv of a lounge token. Its TVs come from stubs/data/screens.txt and from add(); who is
 * online to be invited to a party comes from stubs/data/contacts.json.
 *
 * Lookups (POST, form body; answers in JSON):
 *   pairing/get_screen              pairing_code          {"screen":{screenId?,loungeToken,name,accessType}}, 404
 *   pairing/get_lounge_token_batch  screen_ids=a,b        {"screens":[{screenId,loungeToken}]}
 *   pairing/get_screen_availability lounge_token=a,b      {"screens":[{loungeToken,status}]}
 *   pairing/get_pairing_code        lounge_token, access_type, screen_name   the code as text, 404
 *   pairing/get_screen_for_user     (GET, Authorization: GoogleLogin auth=T) {"screenId"}, 404, 401
 * Channel, at C.browser_channel.path + "bind"; each reply is "<length in bytes>\n<json>":
 *   open      POST ?VER=8&RID=n&loungeIdToken=T&name=N&device=D, body count=k&ofs=0&req0__sc=METHOD&req0_key=value...
 *             -> [[0,["c",SID,"",8]]]; 401 for an unknown lounge token
 *   back      GET ?SID&RID=rpc&AID=last id seen&TYPE=xmlhttp -> a stream of [[id,payload],...] chunks,
 *             payload ["METHOD",{params}], ["ack",{"mapId":n,"result":"OK"|"NOT_CONNECTED"}] or ["noop"]
 *   forward   POST ?SID&RID=n&AID, body as open with ofs = index of the first map -> [1,last id,0]
 *   terminate POST ?SID&TYPE=terminate
 *   An unknown SID gives 400.
 */
package standin;

import com.google.android.ytremote.C;
import com.google.android.ytremote.backend.station.UrlBuilder;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lounge implements StandInServer.Part {

  static final String PAIRING = "/api/lounge/pairing/";
  static final String BIND = C.browser_channel.path + "bind";
  static final long NOOP_MS = 5000;

  /** A remote's session in the lounge of one lounge token. */
  public static final class Remote {
    final String sid;
    final String loungeToken;
    final String name;
    /** The arrays sent to this remote; the index is the array id. */
    private final List<String> arrays = new ArrayList<String>();
    private boolean closed;

    Remote(String sid, String loungeToken, String name) {
      this.sid = sid;
      this.loungeToken = loungeToken;
      this.name = name;
    }

    synchronized void add(String payload) {
      arrays.add(payload);
      notifyAll();
    }

    synchronized void close() {
      closed = true;
      notifyAll();
    }

    /** The arrays from next[0] on, framed, moving next[0] past them; null once closed. */
    synchronized String frame(int[] next) throws InterruptedException {
      int id = next[0];
      if (id >= arrays.size() && !closed) {
        wait(NOOP_MS);
      }
      if (closed) {
        return null;
      }
      if (id >= arrays.size()) {
        arrays.add("[\"noop\"]");
      }
      StringBuilder json = new StringBuilder("[");
      for (int i = id; i < arrays.size(); i++) {
        json.append(i > id ? "," : "").append('[').append(i).append(',').append(arrays.get(i))
            .append(']');
      }
      next[0] = arrays.size();
      return Lounge.frame(json.append(']').toString());
    }

    synchronized int lastId() {
      return arrays.size() - 1;
    }
  }

  private final List<VirtualTv> tvs = new CopyOnWriteArrayList<VirtualTv>();
  /** Share code to {lounge token, screen name}. */
  private final Map<String, String[]> shareCodes = new ConcurrentHashMap<String, String[]>();
  /** Account auth token to the account's own screen. */
  private final Map<String, VirtualTv> accountScreens = new ConcurrentHashMap<String, VirtualTv>();
  private final Map<String, Remote> remotes = new ConcurrentHashMap<String, Remote>();
  private final Random random = new Random();
  private final JSONArray online = ContactList.read().optJSONArray("online");
  private int sessionCount;

  /** A lounge with the TVs of stubs/data/screens.txt, each on and in its lounge. */
  public Lounge() throws IOException {
    for (String line : Files.readAllLines(new File(StandInServer.DATA, "screens.txt").toPath())) {
      String[] f = line.split("\\|");
      if (!line.startsWith("#") && f.length == 4) {
        add(new VirtualTv(f[0], f[1], f[2], f[3]));
      }
    }
  }

  /** Adds a TV, which turns on and joins its lounge. */
  public VirtualTv add(VirtualTv tv) {
    tv.setLounge(this);
    tvs.add(tv);
    tv.join();
    return tv;
  }

  public List<VirtualTv> tvs() {
    return tvs;
  }

  /** Whether the user is online, so that a party invitation reaches them. */
  boolean isOnline(String username) {
    return Catalog.contains(online, username);
  }

  /** Makes tv the screen of the account that signs in with authToken. */
  public void setAccountScreen(String authToken, VirtualTv tv) {
    accountScreens.put(authToken, tv);
  }

  /** The names of the remotes in the lounge of loungeToken. */
  public List<String> remotes(String loungeToken) {
    List<String> result = new ArrayList<String>();
    for (Remote remote : remotes.values()) {
      if (remote.loungeToken.equals(loungeToken)) {
        result.add(remote.name);
      }
    }
    return result;
  }

  /** Forgets every session, as a restarted lounge server does; their back channels end. */
  public void dropSessions() {
    for (Remote remote : remotes.values()) {
      close(remote);
    }
  }

  @Override
  public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
    if (path.equals("/standin/tv")) {
      page(exchange);
      return true;
    }
    if (!host.equals(C.browser_channel.lounge_server)) {
      return false;
    }
    if (path.startsWith(PAIRING)) {
      pairing(exchange, path.substring(PAIRING.length()));
      return true;
    }
    if (path.equals(BIND)) {
      bind(exchange);
      return true;
    }
    return false;
  }

  /** What the TVs show, as a person reads it off them. */
  private void page(HttpExchange exchange) throws IOException {
    StringBuilder text = new StringBuilder();
    for (VirtualTv tv : tvs) {
      text.append(tv.name()).append(tv.isOnline() ? "" : " (off)").append('\n')
          .append("Pairing code: ").append(tv.pairingCode().replaceAll("(\\d{3})(?=\\d)", "$1-"))
          .append('\n').append("Pairing QR code: ").append(UrlBuilder.partyQrCode("http://"
              + C.browser_channel.lounge_server + "/remote?pairingCode=" + tv.pairingCode()))
          .append('\n');
      if (tv.videoId() != null) {
        text.append(new String[] {"Stopped", "Playing", "Paused"}[tv.state()]).append(": ")
            .append(tv.videoId()).append(" at ").append(tv.position()).append(" s\n");
      }
      if (tv.qrCodeUrl() != null) {
        text.append("QR code: ").append(tv.qrCodeUrl()).append('\n');
      }
      text.append('\n');
    }
    StandInServer.send(exchange, 200, "text/plain; charset=utf-8", text.toString());
  }

  private void pairing(HttpExchange exchange, String call) throws IOException {
    Map<String, String> form = Catalog.form(Catalog.body(exchange));
    JSONObject result = new JSONObject();
    JSONArray screens = new JSONArray();
    try {
      switch (call) {
        case "get_screen": {
          String code = String.valueOf(form.get("pairing_code"));
          JSONObject screen = new JSONObject();
          VirtualTv tv = find(code, null);
          String[] share = shareCodes.get(code);
          if (tv != null) {
            screen.put("screenId", tv.screenId()).put("loungeToken", tv.loungeToken())
                .put("name", "").put("accessType", "PERMANENT");
          } else if (share != null) {
            screen.put("loungeToken", share[0]).put("name", share[1])
                .put("accessType", "TEMPORARY");
          } else {
            StandInServer.send(exchange, 404, "text/plain", "no screen for " + code);
            return;
          }
          result.put("screen", screen);
          break;
        }
        case "get_lounge_token_batch":
          for (String id : Catalog.list(form.get("screen_ids"))) {
            for (VirtualTv tv : tvs) {
              if (tv.screenId().equals(id)) {
                screens.put(new JSONObject().put("screenId", id)
                    .put("loungeToken", tv.loungeToken()));
              }
            }
          }
          result.put("screens", screens);
          break;
        case "get_screen_availability":
          for (String token : Catalog.list(form.get("lounge_token"))) {
            VirtualTv tv = find(null, token);
            if (tv != null) {
              screens.put(new JSONObject().put("loungeToken", token)
                  .put("status", tv.isOnline() ? "online" : "offline"));
            }
          }
          result.put("screens", screens);
          break;
        case "get_pairing_code": {
          String token = String.valueOf(form.get("lounge_token"));
          if (find(null, token) == null) {
            StandInServer.send(exchange, 404, "text/plain", "no lounge " + token);
            return;
          }
          String code;
          do {
            code = String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L);
          } while (shareCodes.containsKey(code) || find(code, null) != null);
          shareCodes.put(code, new String[] {token, String.valueOf(form.get("screen_name"))});
          StandInServer.send(exchange, 200, "text/plain", code);
          return;
        }
        case "get_screen_for_user": {
          String auth = exchange.getRequestHeaders().getFirst("Authorization");
          String prefix = "GoogleLogin auth=";
          VirtualTv tv = auth == null ? null : accountScreens.get(auth.replace(prefix, ""));
          if (auth == null || !auth.startsWith(prefix)) {
            StandInServer.send(exchange, 401, "text/plain", "sign in first");
            return;
          } else if (tv == null) {
            StandInServer.send(exchange, 404, "text/plain", "no screen for this account");
            return;
          }
          result.put("screenId", tv.screenId());
          break;
        }
        default:
          StandInServer.send(exchange, 404, "text/plain", "no lounge call " + call);
          return;
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    StandInServer.send(exchange, 200, "application/json", result.toString());
  }

  private void bind(HttpExchange exchange) throws IOException {
    Map<String, String> query = Catalog.query(exchange);
    String sid = query.get("SID");
    Remote remote = sid == null ? null : remotes.get(sid);
    if (sid != null && remote == null) {
      StandInServer.send(exchange, 400, "text/plain", "Unknown SID");
    } else if ("rpc".equals(query.get("RID"))) {
      backChannel(exchange, remote, Integer.parseInt(query.get("AID")) + 1);
    } else if ("terminate".equals(query.get("TYPE"))) {
      close(remote);
      StandInServer.send(exchange, 200, "text/plain", "");
    } else if (remote != null) {
      deliver(remote, Catalog.form(Catalog.body(exchange)));
      StandInServer.send(exchange, 200, "text/plain",
          frame("[1," + remote.lastId() + ",0]"));
    } else {
      open(exchange, query);
    }
  }

  private void open(HttpExchange exchange, Map<String, String> query) throws IOException {
    Map<String, String> maps = Catalog.form(Catalog.body(exchange));
    VirtualTv tv = find(null, String.valueOf(query.get("loungeIdToken")));
    if (tv == null) {
      StandInServer.send(exchange, 401, "text/plain", "unknown lounge token");
      return;
    }
    Remote remote;
    synchronized (this) {
      remote = new Remote("sid-" + (++sessionCount), tv.loungeToken(),
          String.valueOf(query.get("name")));
    }
    remote.add("[\"c\",\"" + remote.sid + "\",\"\",8]");
    remotes.put(remote.sid, remote);
    sendLoungeStatus(remote);
    tv.onRemoteJoined(remote);
    deliver(remote, maps);
    StandInServer.send(exchange, 200, "text/plain", frame("[[0," + remote.arrays.get(0) + "]]"));
  }

  private void backChannel(HttpExchange exchange, Remote remote, int id) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(200, 0);
    OutputStream out = exchange.getResponseBody();
    try {
      String chunk;
      int[] next = {id};
      while ((chunk = remote.frame(next)) != null) {
        out.write(chunk.getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
      out.close();
    } catch (IOException e) {
      // The remote went away.
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Hands each map of the form to the lounge's TV. */
  private void deliver(Remote remote, Map<String, String> form) {
    int count = Integer.parseInt(form.containsKey("count") ? form.get("count") : "0");
    int ofs = Integer.parseInt(form.containsKey("ofs") ? form.get("ofs") : "0");
    VirtualTv tv = find(null, remote.loungeToken);
    for (int i = 0; i < count; i++) {
      String prefix = "req" + i + "_";
      Map<String, String> params = new LinkedHashMap<String, String>();
      for (Map.Entry<String, String> entry : form.entrySet()) {
        if (entry.getKey().startsWith(prefix) && !entry.getKey().startsWith(prefix + "_")) {
          params.put(entry.getKey().substring(prefix.length()), entry.getValue());
        }
      }
      if (tv.isOnline()) {
        tv.onMessage(remote, ofs + i, String.valueOf(form.get(prefix + "_sc")), params);
      } else {
        ack(remote, ofs + i, "NOT_CONNECTED");
      }
    }
  }

  private void close(Remote remote) {
    remotes.remove(remote.sid);
    remote.close();
    find(null, remote.loungeToken).onRemoteLeft(remote);
  }

  void ack(Remote remote, int mapId, String result) {
    remote.add("[\"ack\",{\"mapId\":" + mapId + ",\"result\":\"" + result + "\"}]");
  }

  void send(Remote remote, String method, JSONObject params) {
    remote.add(new JSONArray().put(method).put(params).toString());
  }

  void sendAll(String loungeToken, String method, JSONObject params) {
    for (Remote remote : remotes.values()) {
      if (remote.loungeToken.equals(loungeToken)) {
        send(remote, method, params);
      }
    }
  }

  /** Tells remote who is in its lounge: the remotes, the TV when it is on, and the user names. */
  void sendLoungeStatus(Remote remote) {
    VirtualTv tv = find(null, remote.loungeToken);
    JSONArray devices = new JSONArray();
    JSONObject status = new JSONObject();
    try {
      for (Remote other : remotes.values()) {
        if (other.loungeToken.equals(remote.loungeToken)) {
          devices.put(new JSONObject().put("name", other.name)
              .put("type", C.browser_channel.DEVICE_TYPE));
        }
      }
      if (tv.isOnline()) {
        devices.put(new JSONObject().put("name", tv.name()).put("type", VirtualTv.DEVICE_TYPE));
      }
      status.put("token", remote.loungeToken).put("devices", devices.toString());
      if (!tv.usernames().isEmpty()) {
        status.put("usernames", new JSONArray(tv.usernames()).toString());
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    send(remote, "LOUNGE_STATUS", status);
  }

  /** The TV with this pairing code or this lounge token, or null. */
  private VirtualTv find(String pairingCode, String loungeToken) {
    for (VirtualTv tv : tvs) {
      if (tv.pairingCode().equals(pairingCode) || tv.loungeToken().equals(loungeToken)) {
        return tv;
      }
    }
    return null;
  }

  static String frame(String json) {
    return json.getBytes(StandardCharsets.UTF_8).length + "\n" + json;
  }
}
