import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the solar knowledge base (KB).
 * 
 * The KB answers "GET url/search?start=..&stop=..&instrument=..&role=..&text=..&limit=.." with a
 * list of the matching VOEvents and "GET url/event?id=.." with one VOEvent. The url is
 * https://www.solarlab.example/hpkb, unless the system property hkb.url gives another. Each
 * VOEvent carries its id and role as attributes, its details as <What> Params and one <Group> of
 * Params per channel.
 */
public class SotKbClient {
    public enum Instrument {
        TRACE("TRACE"), HINODE_SOT("SOT"), HINODE_XRT("XRT");

        public final String kbName; // The instrument's name in the KB

        Instrument(String kbName) {
            this.kbName = kbName;
        }
    } // end of enum Instrument

    private static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static Vector searchEvents(Date start, Date stop, Instrument instr, String role) {
        return searchEvents(start, stop, instr, role, null, null);
    }

    /**
     * Search for the events overlapping the time range. A null argument puts no restriction.
     * 
     * @param role
     *            The VOEvent role, as VOEventData.roleType reads it.
     * @param text
     *            Text that the server matches against the events.
     * @param limit
     *            The largest number of events to return.
     * @return A Vector of VOEventData, latest first, or `null' on a server or network error.
     */
    public static Vector searchEvents(Date start, Date stop, Instrument instr, String role,
            String text, Integer limit) {
        String query = "";
        if (start != null) {
            query += "&start=" + encode(isoFormat.format(start));
        }
        if (stop != null) {
            query += "&stop=" + encode(isoFormat.format(stop));
        }
        if (instr != null) {
            query += "&instrument=" + encode(instr.kbName);
        }
        int roleType = VOEventData.roleType(role);
        if (roleType != VOEventData.ANY_EVENT) {
            query += "&role=" + encode(VOEventData.roleString(roleType));
        }
        if (text != null) {
            query += "&text=" + encode(text);
        }
        if (limit != null) {
            query += "&limit=" + limit;
        }
        Vector events = fetchEvents("search?" + query.replaceFirst("^&", ""));
        if (events != null) {
            Collections.sort(events);
        }
        return (events);
    } // end of SotKbClient.searchEvents()

    /**
     * @return The event with its channel groups, or `null' when the KB can't give it.
     */
    public static VOEventData getEventDetail(String eventId) {
        Vector events = fetchEvents("event?id=" + encode(eventId));
        if (events == null || events.size() <= 0) {
            return (null);
        }
        return ((VOEventData) events.get(0));
    } // end of SotKbClient.getEventDetail()

    private static String encode(String s) {
        return URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Send one request to the KB and parse every VOEvent of its answer.
     */
    private static Vector fetchEvents(String request) {
        String url = System.getProperty("hkb.url", "https://www.solarlab.example/hpkb") + "/"
                + request;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("Knowledge base error " + conn.getResponseCode() + " "
                        + conn.getResponseMessage() + " for " + url);
                return (null);
            }
            NodeList nodes;
            try (InputStream in = conn.getInputStream()) {
                nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("VOEvent");
            }
            Vector events = new Vector();
            for (int ii = 0; ii < nodes.getLength(); ++ii) {
                events.add(parseVOEvent((Element) nodes.item(ii)));
            }
            return (events);
        } catch (Exception e) {
            System.err.println("Knowledge base request failed: " + url + "\n    " + e);
            return (null);
        }
    } // end of SotKbClient.fetchEvents()

    /**
     * Fill a VOEventData from a <VOEvent> element.
     */
    private static VOEventData parseVOEvent(Element voevent) throws Exception {
        VOEventData ev = new VOEventData(voevent.getAttribute("ivorn"));
        ev.role = voevent.getAttribute("role");
        ev.eventType = VOEventData.roleType(ev.role);
        ParamGroup what = new ParamGroup("What");
        NodeList whats = voevent.getElementsByTagName("What");
        Node n = (whats.getLength() > 0) ? whats.item(0).getFirstChild() : null;
        for (; n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("Param")) {
                Element p = (Element) n;
                what.setParam(p.getAttribute("name"), p.getAttribute("value"));
            } else if (n.getNodeName().equals("Group")) {
                ParamGroup group = new ParamGroup(((Element) n).getAttribute("name"));
                NodeList params = ((Element) n).getElementsByTagName("Param");
                for (int ii = 0; ii < params.getLength(); ++ii) {
                    Element p = (Element) params.item(ii);
                    group.setParam(p.getAttribute("name"), p.getAttribute("value"));
                }
                ev.groups.add(group);
            }
        }
        ev.instrument = what.getParam("INSTRUMENT");
        ev.parentUrl = what.getParam("URL_PARENT");
        ev.noaaNum = what.getParam("NOAA_NUM");
        ev.obsTitle = what.getParam("OBS_TITLE");
        ev.sciObjectives = what.getParam("SCI_OBJECTIVES");
        ev.observers = what.getParam("OBSERVERS");
        ev.startTimeStr = what.getParam("START_TIME");
        ev.stopTimeStr = what.getParam("STOP_TIME");
        ev.startTime = TimeParser.parseTimeString(ev.startTimeStr);
        ev.stopTime = TimeParser.parseTimeString(ev.stopTimeStr);

        StringWriter xml = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(voevent), new StreamResult(xml));
        ev.xml = xml.toString();
        return (ev);
    } // end of SotKbClient.parseVOEvent()
} // end of SotKbClient
