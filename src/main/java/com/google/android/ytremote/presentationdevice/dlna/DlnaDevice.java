/*
 * Models one UPnP/DLNA renderer found at a description URL and turns remote-control requests into
 * SOAP actions on it. The constructor reads the whole device description XML once. It takes the
 * device's naming fields and the optional launch URL, and builds one DlnaDeviceService per service
 * element, keyed by service id. Each command method queues a task on this device's cached thread
 * pool; the task looks up the AVTransport service, makes a blocking call on it and reports the
 * outcome through the caller's callback. DlnaDeviceService calls back into getHost to build its
 * control URLs, so location must be set before any service is used.
 */
package com.google.android.ytremote.presentationdevice.dlna;

import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.common.io.Streams;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.presentationdevice.PresentationDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of a PresentationDevice for a DLNA device
 */
public class DlnaDevice implements PresentationDevice {

    private static final String LOG_TAG = DlnaDevice.class.getCanonicalName();
    /**
     * Namespace the launchURL element must carry to be found; matching is an exact string
     * comparison, so a launchURL in any other namespace is ignored.
     */
    private static final String RESTFUL_NAMESPACEURI = "urn:restful-tv-org:schemas:upnp-dd";
    /**
     * Namespace of the standard device and service fields; elements in another namespace, or in
     * none, are not matched by the lookups below.
     */
    private static final String DEFAULT_NAMESPACEURI = "urn:schemas-upnp-org:device-1-0";

    private final String friendlyName;
    private final String udn;
    private final String manufacturer;
    private final String modelName;
    private final ExecutorService executorService;
    /**
     * Filled only in the constructor. A later service with the same serviceId replaces the earlier
     * one, and a service without a serviceId is stored under the null key.
     */
    private final HashMap<String, DlnaDeviceService> services;
    private final String launchUrl;
    private final String location;
    private final Screen.Type screenType;

    /**
     * Returns the text of the first direct child element whose local name and namespace URI both
     * equal the given ones, or null if none does. Deeper descendants are not searched. The
     * namespace test depends on the parsers here being namespace-aware; without that, getLocalName
     * would return null and nothing would match.
     */
    private static String getElementImmediateDescendantValue(Element element, String tag,
            String namespace) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (subNode instanceof Element && tag.equals(subNode.getLocalName())
                    && namespace.equals(subNode.getNamespaceURI())) {
                return subNode.getTextContent();
            }
        }
        return null;
    }

    /**
     * Reads xmlSpec fully and parses it. A parser, SAX or I/O error, or a document that does not
     * hold exactly one element named device, ends in a RuntimeException, so no partly built device
     * is returned.
     */
    public DlnaDevice(String location, InputStream xmlSpec) {
        this.location = location;
        executorService = Executors.newCachedThreadPool();
        services = new HashMap<String, DlnaDeviceService>();
        
        try {
            byte[] inputContents = Streams.streamToByteArray(xmlSpec);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new ByteArrayInputStream(inputContents));
            Element root = dom.getDocumentElement();
            // getElementsByTagName compares the qualified tag name across the whole document, so a
            // nested device element also counts and fails the length check, while a prefixed
            // device tag is not matched at all.
            NodeList deviceNodes = root.getElementsByTagName("device");
            if (deviceNodes.getLength() != 1) {
                throw new RuntimeException("bad xml");
            }
            Element device = (Element) deviceNodes.item(0);
            friendlyName = getElementImmediateDescendantValue(device, "friendlyName",
                    DEFAULT_NAMESPACEURI);
            udn = getElementImmediateDescendantValue(device, "UDN", DEFAULT_NAMESPACEURI);
            manufacturer = getElementImmediateDescendantValue(device, "manufacturer",
                    DEFAULT_NAMESPACEURI);
            modelName = getElementImmediateDescendantValue(device, "modelName",
                    DEFAULT_NAMESPACEURI);
            launchUrl = getElementImmediateDescendantValue(device, "launchURL", RESTFUL_NAMESPACEURI);
            // A launchURL in the restful namespace marks the screen as LEANBACK_SSDP; without it
            // the device is treated as DLNA_SSDP.
            if (launchUrl != null) {
                screenType = Screen.Type.LEANBACK_SSDP;
            } else {
                screenType = Screen.Type.DLNA_SSDP;
            }
            // Searches every descendant of the device element, so services of embedded devices are
            // collected too; missing child fields are passed to the service as null.
            NodeList serviceNodes = device.getElementsByTagName("service");
            for (int i = 0; i < serviceNodes.getLength(); i++) {
                Element serviceElement = (Element) serviceNodes.item(i);
                // this is handed out before the constructor ends; the service only stores it, and
                // location is already assigned for its later getHost calls.
                DlnaDeviceService service = new DlnaDeviceService(this,
                        getElementImmediateDescendantValue(serviceElement, "serviceId",
                                DEFAULT_NAMESPACEURI),
                        getElementImmediateDescendantValue(serviceElement, "serviceType",
                                DEFAULT_NAMESPACEURI),
                        getElementImmediateDescendantValue(serviceElement, "SCPDURL",
                                DEFAULT_NAMESPACEURI),
                        getElementImmediateDescendantValue(serviceElement, "controlURL",
                                DEFAULT_NAMESPACEURI),
                        getElementImmediateDescendantValue(serviceElement, "eventSubURL",
                                DEFAULT_NAMESPACEURI)
                        );
                services.put(service.getId(), service);
            }
            Log.w(LOG_TAG, String.format(
                    "DEVICE %s, friendlyName: %s, udn: %s, manufacturer: %s, modelName: %s",
                    location, friendlyName, udn, manufacturer, modelName));
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the description had no service with exactly this id. A command task then
     * throws a NullPointerException, which its catch block reports through the callback as a
     * failure.
     */
    private DlnaDeviceService getService(String id) {
        return services.get(id);
    }

    private static final String AVTRANSPORT_SERVICE_ID = "urn:upnp-org:serviceId:AVTransport";
    private static final String RENDERING_SERVICE_ID = "urn:upnp-org:serviceId:RenderingControl";

    private DlnaDeviceService getAvTransporService() {
        return getService(AVTRANSPORT_SERVICE_ID);
    }

    private DlnaDeviceService getRenderingControlService() {
        return getService(RENDERING_SERVICE_ID);
    }
    
    public String getLocation() {
        return location.toString();
    }

    public String getHost() {
        Uri uri = Uri.parse(location);
        return String.format("%s://%s:%d",uri.getScheme(),uri.getHost(), uri.getPort());
    }
    
    @Override
    public Screen.Type getScreenType() {
        return screenType;
    }

    @Override
    public String name() {
        // For example, friendlyName Den, modelName M1 and manufacturer Maker give Den (M1, Maker);
        // a missing field prints as null.
        return String.format("%s (%s, %s)", friendlyName, modelName, manufacturer);
    }

    @Override
    public String uid() {
        return udn;
    }

    @Override
    public String getLaunchUrl() {
        return launchUrl;
    }

    @Override
    public Map<String, String> metadata() {
        // Returns a new empty map on each call; none of the parsed description fields are exposed
        // here.
        return new HashMap<String, String>();
    }

    @Override
    public void setUrl(final String url, final CommandCallback<Void> callback) {
        // Runs on the device's pool so the caller never waits on the HTTP round trip. The returned
        // Future is discarded, so the result reaches the caller only through the callback, which
        // is invoked on the pool thread.
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                // The success callback is inside the try, so a RuntimeException thrown by it is
                // also reported as a failure. Checked errors arrive here already wrapped as
                // RuntimeException by DlnaDeviceService.
                try {
                    getAvTransporService().blockingSetUrl(url);
                    callback.onCommandSucceeded(null);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "setUrl DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }                
                return null;
            }
        });
    }

    @Override
    public void queryUrl(final CommandCallback<String> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Null when the GetMediaInfo response has no CurrentURI element, and that null
                    // is passed on as a success.
                    String url = getAvTransporService().blockingGetUrl();
                    callback.onCommandSucceeded(url);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "queryUrl DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void play(final CommandCallback<Void> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    getAvTransporService().blockingPlay();
                    callback.onCommandSucceeded(null);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "play DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void pause(final CommandCallback<Void> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    getAvTransporService().blockingPause();
                    callback.onCommandSucceeded(null);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "pause DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void seek(final double offsetInMilliseconds,
            final CommandCallback<Void> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Converts milliseconds to seconds; for example, 90500 ms becomes 90.5, which
                    // blockingSeek floors to 90 and sends as 00:01:30.
                    getAvTransporService().blockingSeek(offsetInMilliseconds / 1000);
                    callback.onCommandSucceeded(null);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "seek DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void queryIsPlaying(final CommandCallback<Boolean> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // True only when the reported transport state is exactly PLAYING; any other
                    // state, or none, gives false.
                    boolean isPlaying = getAvTransporService().blockingGetIsPlaying();
                    callback.onCommandSucceeded(isPlaying);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "queryIsPlaying DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void queryPositionInMs(final CommandCallback<Double> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // A response without RelTime throws inside the service call and is reported
                    // through the catch as a failure.
                    Double positionMs = getAvTransporService().blockingGetPositionMs();
                    callback.onCommandSucceeded(positionMs);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "queryPositionInMs DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

    @Override
    public void setVolume(final double volume, final CommandCallback<Void> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    getAvTransporService().blockingSetVolume(volume);
                    callback.onCommandSucceeded(null);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "setVolume DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }                    
                return null;
            }
        });
    }

    @Override
    public void queryVolume(final CommandCallback<Double> callback) {
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Double volume = getAvTransporService().blockingGetVolume();
                    callback.onCommandSucceeded(volume);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "queryVolume DLNA command failed", e);
                    callback.onCommandFailed(FailureType.OTHER, e.getMessage());
                }
                return null;
            }
        });
    }

}
