/*
 * STAND-IN, not the real service: a small HTTP server that plays the solar knowledge base and
 * the POD upload service on this machine, for trying and testing the launcher and the upload
 * client.  JDK only; run it with
 *     java stubs/stubserver/StandInServer.java PORT DATA_DIR UPLOAD_DIR
 *
 * Every request is told by the last part of its path, so any base path works:
 *   GET  .../search?start=&stop=&instrument=&role=&text=&limit=  the VOEvents (*.xml of DATA_DIR)
 *        overlapping start..stop whose INSTRUMENT contains instrument, whose role is role and
 *        whose text contains text (all ignoring case), latest first, in one <VOEventList>
 *   GET  .../event?id=IVORN           that VOEvent, or 404
 *   GET  .../data/NAME                the file NAME of DATA_DIR (the _l1files.dat FITS lists)
 *   POST .../login                    form username, password checked against DATA_DIR/users.txt
 *                                     (lines "username:password:name:email"); a session id or 401
 *   GET  .../profile                  the session's user as JSON (header X-Pod-Session)
 *   POST .../upload                   multipart; files stored in UPLOAD_DIR/USER/, and the reply
 *                                     lists what was received
 * "@HKB@" in a VOEvent file is served as this server's base URL, so its links point back here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves the knowledge base and upload requests from one handler that picks the action from the
 * last path segment, except that any path containing "/data/" serves a file below the data folder,
 * and the base URL written into events comes from the Host header and the path before that
 * segment. Each search or event request rereads and parses every XML file of the data folder, so
 * changes to those files show without a restart, and users.txt is reread on each login and profile
 * request. Login puts a random UUID in an in-memory map of sessions, which profile and upload look
 * up through the X-Pod-Session header. Upload splits the multipart body on its boundary, stores
 * each part that has a filename in the user's folder under that file name without its directories,
 * and lists the other form fields. An exception in any branch is answered with a 500 reply
 * carrying its text, and the exchange is closed in finally.
 */
public class StandInServer {
    private final File dataDir;
    private final File uploadDir;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private StandInServer(File dataDir, File uploadDir) {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
    }

    /** Start serving on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, File dataDir, File uploadDir) throws IOException {
        StandInServer s = new StandInServer(dataDir, uploadDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", s::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        File uploads = new File(args.length > 2 ? args[2] : "target/uploads");
        start(port, data, uploads);
        System.out.println("stand-in server on http://localhost:" + port + "/hpkb  data="
                + data + "  uploads=" + uploads);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String request = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            int dataAt = path.indexOf("/data/");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host")
                    + (dataAt >= 0 ? path.substring(0, dataAt) : path.substring(0, path.lastIndexOf('/')));
            if (dataAt >= 0) {
                File f = new File(dataDir, path.substring(dataAt + 6));
                if (!f.isFile() || !f.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
                    reply(ex, 404, "no such file\n", "text/plain");
                } else {
                    reply(ex, 200, Files.readString(f.toPath()), "text/plain");
                }
            } else if (request.equals("search")) {
                search(ex, q, base);
            } else if (request.equals("event")) {
                for (Event e : events(base)) {
                    if (e.id.equals(q.get("id"))) {
                        reply(ex, 200, e.xml, "text/xml");
                        return;
                    }
                }
                reply(ex, 404, "no such event\n", "text/plain");
            } else if (request.equals("login")) {
                login(ex);
            } else if (request.equals("profile") || request.equals("upload")) {
                String user = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Pod-Session")));
                if (user == null) {
                    reply(ex, 401, "not logged in\n", "text/plain");
                } else if (request.equals("profile")) {
                    String[] u = users().get(user);
                    reply(ex, 200, "{\"username\": " + json(u[0]) + ", \"name\": " + json(u[2])
                            + ", \"email\": " + json(u[3]) + "}", "application/json");
                } else {
                    upload(ex, user);
                }
            } else {
                reply(ex, 404, "unknown request\n", "text/plain");
            }
        } catch (Exception e) {
            reply(ex, 500, e + "\n", "text/plain");
        } finally {
            ex.close();
        }
    }

    private static class Event {
        String id, role, instrument, start, stop, text, xml;
    }

    /** Every VOEvent file of the data folder, with "@HKB@" made the base URL. */
    private List<Event> events(String base) throws Exception {
        List<Event> list = new ArrayList<>();
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".xml"));
        for (File f : files == null ? new File[0] : files) {
            Event e = new Event();
            e.xml = Files.readString(f.toPath()).replace("@HKB@", base).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "");
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(f).getDocumentElement();
            e.id = root.getAttribute("ivorn");
            e.role = root.getAttribute("role");
            StringBuilder text = new StringBuilder(root.getTextContent());
            NodeList params = root.getElementsByTagName("Param");
            for (int i = 0; i < params.getLength(); i++) {
                Element p = (Element) params.item(i);
                String name = p.getAttribute("name");
                text.append(' ').append(p.getAttribute("value"));
                if (name.equals("INSTRUMENT")) e.instrument = p.getAttribute("value");
                if (name.equals("START_TIME")) e.start = p.getAttribute("value");
                if (name.equals("STOP_TIME")) e.stop = p.getAttribute("value");
            }
            e.text = text.toString().toLowerCase();
            list.add(e);
        }
        return list;
    }

    private void search(HttpExchange ex, Map<String, String> q, String base) throws Exception {
        List<Event> found = new ArrayList<>();
        for (Event e : events(base)) {
            // ISO times of one form compare as strings
            if ((q.get("start") != null && e.stop.compareTo(q.get("start")) < 0)
                    || (q.get("stop") != null && e.start.compareTo(q.get("stop")) > 0)
                    || (q.get("instrument") != null && !e.instrument.toLowerCase().contains(q.get("instrument").toLowerCase()))
                    || (q.get("role") != null && !e.role.equalsIgnoreCase(q.get("role")))
                    || (q.get("text") != null && !e.text.contains(q.get("text").toLowerCase()))) {
                continue;
            }
            found.add(e);
        }
        found.sort((a, b) -> b.start.compareTo(a.start));
        int limit = q.get("limit") != null ? Integer.parseInt(q.get("limit")) : found.size();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VOEventList>\n");
        for (int i = 0; i < found.size() && i < limit; i++) {
            out.append(found.get(i).xml).append('\n');
        }
        reply(ex, 200, out.append("</VOEventList>\n").toString(), "text/xml");
    }

    /** users.txt: "username:password:name:email" a line. */
    private Map<String, String[]> users() throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath())) {
            String[] u = line.split(":", 4);
            if (u.length == 4) users.put(u[0], u);
        }
        return users;
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] u = users().get(String.valueOf(f.get("username")));
        if (u == null || !u[1].equals(f.get("password"))) {
            reply(ex, 401, "login refused\n", "text/plain");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, u[0]);
        reply(ex, 200, session, "text/plain");
    }

    private void upload(HttpExchange ex, String user) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!m.find()) {
            reply(ex, 400, "not multipart\n", "text/plain");
            return;
        }
        // ISO-8859-1 keeps every byte as one char, so file contents come back unchanged
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        StringBuilder received = new StringBuilder("received from " + user + ":");
        File dir = new File(uploadDir, user);
        dir.mkdirs();
        for (String part : body.split("--" + Pattern.quote(m.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find()) continue;
            String content = part.substring(head + 4).replaceFirst("\r\n$", "");
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (file.find()) {
                File out = new File(dir, new File(file.group(1)).getName());
                Files.write(out.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                received.append("\n  ").append(name.group(1)).append(": ").append(out.getName())
                        .append(" (").append(out.length()).append(" bytes)");
            } else {
                received.append("\n  ").append(name.group(1)).append(" = ").append(
                        new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        reply(ex, 200, received.append('\n').toString(), "text/plain");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) map.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
