/*
 * Sends SOAP control actions to one UPnP service of a DlnaDevice and reads back the action's
 * output arguments. blockingExecuteCommand serializes an envelope whose action element lives in
 * the service-type namespace. It posts that envelope to the device host plus controlUrl and hands
 * the whole reply to parseResponse, which flattens the matching Response element into a
 * name-to-text map. The AVTransport helpers each build an argument map with InstanceID 0, call
 * blockingExecuteCommand on the calling thread, and pick or convert fields from the result.
 * Checked errors are rethrown wrapped in RuntimeException.
 */
package com.google.android.ytremote.presentationdevice.dlna;

import android.util.Log;
import android.util.Xml;

import com.google.android.ytremote.common.io.Streams;
import com.google.android.ytremote.common.net.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class DlnaDeviceService {
    
    private static final String LOG_TAG = DlnaDeviceService.class.getCanonicalName();

    private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final DlnaDevice device;
    private final String id;
    /**
     * Service type URN. It is the namespace of both the request action element and the expected
     * response element, and the first half of the SOAPAction header.
     */
    private final String type;
    private final String scpdUrl;
    /**
     * Path of the control endpoint, appended to the device host; a leading slash is added when it
     * is missing.
     */
    private final String controlUrl;
    private final String eventSubUrl;

    /**
     * Builds a DIDL-Lite item describing url as an mp4 video. Ampersands are escaped so the URL is
     * valid inside the XML, and quoteReplacement makes $ and backslashes in the URL insert
     * literally. For example, a?x=1&y=2 is inserted as a?x=1&amp;y=2.
     */
    private static String buildMetadata(String url) {
        return ("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
               "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
               "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
               "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"> <item restricted=\"1\"> " +
               "<upnp:storageMedium>UNKNOWN</upnp:storageMedium>" +
               "<upnp:writeStatus>UNKNOWN</upnp:writeStatus>" +
               "<upnp:class>object.item.videoItem</upnp:class>" +
               "<res protocolInfo=\"http-get:*:video/mp4:*\">%URL%</res>" +
               "</item> </DIDL-Lite>").replaceFirst("%URL%",
                       Matcher.quoteReplacement(url.replaceAll("&", "&amp;")));
    }

    /**
     * Converts HH:mm:ss text to whole seconds using the Date hour, minute and second fields. For
     * example, 01:02:03 gives 3600 + 120 + 3 = 3723. DateFormat.parse need not consume the whole
     * string, so trailing fractions such as .500 are ignored. Unparseable text becomes a
     * RuntimeException.
     */
    private static double parseTime(String text) {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = dateFormat.parse(text);
            return 60 * 60 * date.getHours() + 60 * date.getMinutes() + date.getSeconds();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }        
    }

    /**
     * Parses the reply namespace-aware and finds the single element named command plus Response in
     * the service-type namespace. It returns that element's direct child elements as name-to-text
     * pairs. Parser and I/O errors are logged and rethrown wrapped.
     */
    private Map<String, String> parseResponse(String command, InputStream inputStream) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            byte[] inputContents = Streams.streamToByteArray(inputStream);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new ByteArrayInputStream(inputContents));
            Element root = dom.getDocumentElement();
            // The response element is in the namespace of the service type
            NodeList nodeList = root.getElementsByTagNameNS(type, command + "Response");
            // Zero matches, as in a SOAP Fault reply, or several matches are both rejected.
            if ( nodeList.getLength() != 1 ) {
                throw new RuntimeException("invalid answer");
            }
            Element response = (Element) nodeList.item(0);
            for ( int i=0; i < response.getChildNodes().getLength(); i++) {
                Node node = response.getChildNodes().item(i);
                if ( node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    // Keys are node names including any prefix; a repeated argument name keeps the
                    // last value.
                    result.put(node.getNodeName(), node.getTextContent());
                }
            }
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw new RuntimeException(e);
        } catch (SAXException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw new RuntimeException(e);
        }
        for (String name : result.keySet()) {
            Log.w(LOG_TAG, String.format("found %s in response to %s -> %s", name, command, result.get(name)));                
        }
        return result;
    }

    public DlnaDeviceService(DlnaDevice device, String id, String type, String scpdUrl,
            String controlUrl, String eventSubUrl) {
        this.device = device;
        this.id = id;
        this.type = type;
        this.scpdUrl = scpdUrl;
        this.controlUrl = controlUrl;
        this.eventSubUrl = eventSubUrl;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getScpdUrl() {
        return scpdUrl;
    }

    public String getControlUrl() {
        return controlUrl;
    }

    public String getEventSubUrl() {
        return eventSubUrl;
    }

    /**
     * Builds the SOAP envelope in memory, posts it synchronously, and returns parseResponse's map
     * of output arguments. It blocks the calling thread for the whole HTTP exchange, so callers
     * run it off the UI thread, as DlnaDevice does.
     */
    public Map<String, String> blockingExecuteCommand(String commandName, Map<String, String> args) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setPrefix("s", SOAP_ENVELOPE_NS);
            serializer.startTag(SOAP_ENVELOPE_NS, "Envelope");
            serializer.attribute(SOAP_ENVELOPE_NS, "encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
            serializer.startTag(SOAP_ENVELOPE_NS, "Body");
            // Binding u to the service type makes the action element serialize as u:commandName
            // with that namespace declared on it.
            serializer.setPrefix("u", type);
            serializer.startTag(type, commandName);
            // Arguments are written unqualified, in the map's iteration order. The serializer
            // escapes their text, so the DIDL-Lite metadata is escaped once more on the wire and
            // the receiver decodes it back to the string buildMetadata made.
            for (String name : args.keySet()) {
                serializer.startTag("", name);
                serializer.text(args.get(name));
                serializer.endTag("", name);
            }            
            serializer.endTag(type, commandName);
            serializer.endTag(SOAP_ENVELOPE_NS, "Body");
            serializer.endTag(SOAP_ENVELOPE_NS, "Envelope");
            serializer.flush();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        String url = device.getHost() + (controlUrl.startsWith("/") ? "" : "/") + controlUrl;
        HttpClient client = HttpUtil.getThreadSafeClient();
        HttpPost post = new HttpPost(url);
        post.setHeader(new BasicHeader("Content-Type", "text/xml; charset=\"utf-8\""));
        // The value is the service type and action joined by # and wrapped in double quotes.
        post.setHeader(new BasicHeader("SOAPAction", String.format("\"%s#%s\"", type, commandName)));
        try {
            post.setEntity(new StringEntity(writer.toString(), "UTF-8"));
            HttpResponse response = client.execute(post);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The body is read whatever the HTTP status; an error reply then fails in
            // parseResponse because it lacks the expected Response element.
            response.getEntity().writeTo(os);
            return parseResponse(commandName, new ByteArrayInputStream(os.toByteArray()));
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, String.format("Sending command %s failed", url), e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Sending command %s failed", url), e);
            throw new RuntimeException(e);
        }        
    }

    /**
     * Besides the raw URI, the device receives the DIDL-Lite description from buildMetadata as
     * CurrentURIMetaData.
     */
    public void blockingSetUrl(final String url) {
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        args.put("CurrentURI", url);
        args.put("CurrentURIMetaData", buildMetadata(url));
        blockingExecuteCommand("SetAVTransportURI", args);
    }


    public String blockingGetUrl() {
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        Map<String,String> result = blockingExecuteCommand("GetMediaInfo", args);
        return result.get("CurrentURI");
    }

    public void blockingPlay() {
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        // Speed 1 requests the normal playback rate.
        args.put("Speed", "1");
        
        blockingExecuteCommand("Play", args);
    }

    public void blockingPause() {
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        blockingExecuteCommand("Pause", args);
    }

    public void blockingSeek(double positionSecs) {
        // Fractions are dropped and the whole seconds are split into hours, minutes and seconds;
        // 3723.9 becomes 3723 and the REL_TIME target 01:02:03.
        int positionSecsInt = (int) Math.floor(positionSecs);
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        args.put("Unit", "REL_TIME");
        args.put("Target", String.format("%02d:%02d:%02d",positionSecsInt / 3600, (positionSecsInt % 3600) / 60, positionSecsInt % 60));        
        blockingExecuteCommand("Seek", args);
    }

    public boolean blockingGetIsPlaying() {
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        Map<String,String> result = blockingExecuteCommand("GetTransportInfo", args);
        // A missing CurrentTransportState yields false rather than an error.
        return "PLAYING".equals(result.get("CurrentTransportState"));
    }

    public double blockingGetPositionMs() {
        HashMap<String, String> args = new HashMap<String,String>();
        args.put("InstanceID", "0");
        Map<String,String> result = blockingExecuteCommand("GetPositionInfo", args);
        String time = result.get("RelTime");
        // A missing RelTime is an error rather than a zero position; otherwise the text goes
        // through parseTime, so 00:01:30 yields 90.
        if (time == null) {throw new RuntimeException("no time found");}
        return parseTime(time);
    }
    
    public void blockingSetVolume(double volume) {
    }

    public double blockingGetVolume() {
        return 1;
    }
}
