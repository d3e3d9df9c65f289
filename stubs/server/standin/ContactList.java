/*
 * Stand-in for the video service's contact list: the signed-in user's contacts feed and contact
 * deletion on the data API (/feeds/api/users/default/contacts), and the contact status endpoint of
 * the lounge data (/api/lounge/data/contacts). Contacts and who is online come from
 * stubs/data/contacts.json; deletions are kept since the start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ContactList implements StandInServer.Part {

  private static final String FEED = "/feeds/api/users/default/contacts";
  private static final String STATUS = "/api/lounge/data/contacts";

  private final Catalog catalog;
  private final JSONObject data;

  public ContactList(Catalog catalog) throws IOException {
    this.catalog = catalog;
    data = read();
  }

  /** The contacts and who is online, as stubs/data/contacts.json holds them. */
  static JSONObject read() throws IOException {
    try {
      return new JSONObject(new String(Files.readAllBytes(
          new File(StandInServer.DATA, "contacts.json").toPath()), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  @Override
  public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
    if (path.equals(STATUS)) {
      status(exchange);
      return true;
    }
    if (!path.startsWith(FEED)) {
      return false;
    }
    JSONObject user = catalog.userFor(exchange);
    if (user == null || !user.has("username")) {
      StandInServer.send(exchange, 401, "text/plain", "Token invalid");
      return true;
    }
    List<JSONObject> contacts = contactsOf(user.optString("username"));
    synchronized (data) {
      if (path.equals(FEED)) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed"
            + " xmlns='http://www.w3.org/2005/Atom' xmlns:yt='urn:data-api:schemas:2007'>");
        for (JSONObject contact : contacts) {
          xml.append("<entry><yt:username>").append(DataApi.esc(contact.optString("username")))
              .append("</yt:username><yt:status>").append(contact.optString("status"))
              .append("</yt:status></entry>");
        }
        StandInServer.send(exchange, 200, "application/atom+xml", xml.append("</feed>").toString());
      } else if ("DELETE".equals(exchange.getRequestMethod())) {
        String name = path.substring(FEED.length() + 1);
        JSONArray array = data.optJSONObject("contacts").optJSONArray(user.optString("username"));
        for (int i = 0; i < contacts.size(); i++) {
          if (contacts.get(i).optString("username").equals(name)) {
            array.remove(i);
            StandInServer.send(exchange, 200, "text/plain", "");
            return true;
          }
        }
        StandInServer.send(exchange, 404, "text/plain", "Contact not found");
      } else {
        StandInServer.send(exchange, 405, "text/plain", "Method not allowed");
      }
    }
    return true;
  }

  /** Usernames in the contacts parameter that are known users, each online or offline. */
  private void status(HttpExchange exchange) throws IOException {
    String names = Catalog.query(exchange).get("contacts");
    JSONArray statuses = new JSONArray();
    try {
      for (String name : Catalog.list(names)) {
        if (catalog.userNamed(name) != null || isContactName(name)) {
          statuses.put(new JSONObject().put("username", name).put("status",
              Catalog.contains(data.optJSONArray("online"), name) ? "online" : "offline"));
        }
      }
      StandInServer.send(exchange, 200, "application/json",
          new JSONObject().put("contacts", statuses).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private boolean isContactName(String name) {
    for (java.util.Iterator<String> owners = data.optJSONObject("contacts").keys();
        owners.hasNext(); ) {
      for (JSONObject contact : contactsOf(owners.next())) {
        if (contact.optString("username").equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  private List<JSONObject> contactsOf(String username) {
    synchronized (data) {
      return Catalog.objects(data.optJSONObject("contacts").optJSONArray(username));
    }
  }
}
