// Stand-in for the game's server, which is not rebuilt here: a small HTTP/1.0 server on this machine
// that answers the six paths the game requests (HttpRequest, GameScreen), in the XML the game
// parses, from the data file beside it (locations.xml). Plain JDK, no other library.
//
//   java -cp <classes> GameServer [port] [datafile]      (defaults: 1337, stubs/server/locations.xml)
//
// The game names its hosts server.example and staging.example; run the game with
// -Djdk.net.hosts.file=stubs/hosts so both reach this server.
//
//   /device/login?login=L&password=P&...      a session key for a non-empty login and password,
//                                             otherwise <error><code>
//   /device/get_locations?session_key=K       the session's list (401 for an unknown key)
//   /device/hack?camera_id=N&...&session_key=K records the result, raises that camera's state and
//                                             answers the session's updated list
//   /secret/get_locations.php, /secret/flash_test.xml, /secret/hack.php?...
//                                             the same for the staging lists, shared by all sessions
//
// Every answer goes out in one write: status line with reason phrase, Content-Length, body under 8 KB
// (the game's read buffer holds 8092 bytes and its line reader needs whole header lines).
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class GameServer {
    private static final int MAX_RESPONSE = 8000;

    // The data file's lists by path: /device/get_locations, /secret/get_locations.php, ...
    private final Map<String, Element> lists = new HashMap<>();
    // Session key -> the session's own copy of /device/get_locations.
    private final Map<String, Element> sessions = new HashMap<>();
    // Session key -> the hack results reported in that session.
    private final Map<String, List<String>> results = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    GameServer(File dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        NodeList found = root.getElementsByTagName("list");
        for (int i = 0; i < found.getLength(); i++) {
            Element list = (Element) found.item(i);
            lists.put(list.getAttribute("path"), list);
            int size = respond(200, body(list)).length;
            if (size > MAX_RESPONSE) {
                throw new IOException("list " + list.getAttribute("path") + " answers " + size + " bytes, over " + MAX_RESPONSE);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1337;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/locations.xml");
        GameServer server = new GameServer(dataFile);
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("GameServer: listening on " + listener.getLocalSocketAddress() + ", data " + dataFile);
            while (true) {
                Socket socket = listener.accept();
                Thread worker = new Thread(() -> server.serve(socket));
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            String request = readHeader(socket.getInputStream());
            // "GET http://server.example/device/login?login=..&.. HTTP/1.0": the URL is everything
            // between the first space and the last; the game percent-encodes the login's values.
            int first = request.indexOf(' ');
            int last = request.lastIndexOf(' ');
            byte[] answer;
            if (!request.startsWith("GET ") || last <= first) {
                answer = respond(400, error("BAD_REQUEST"));
            } else {
                answer = answer(request.substring(first + 1, last));
            }
            OutputStream out = socket.getOutputStream();
            out.write(answer);
            out.flush();
            socket.shutdownOutput();
        } catch (IOException e) {
            System.out.println("GameServer: " + e);
        }
    }

    // Reads the request up to the blank line that ends its header (the game sends no body).
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        String text = "";
        int b;
        while (!text.endsWith("\r\n\r\n") && header.size() < 8192 && (b = in.read()) >= 0) {
            header.write(b);
            text = b == '\n' ? header.toString(StandardCharsets.ISO_8859_1) : "";
        }
        text = header.toString(StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n");
        return end < 0 ? text : text.substring(0, end);
    }

    private synchronized byte[] answer(String url) {
        String path = url;
        if (path.startsWith("http://")) {
            int slash = path.indexOf('/', 7);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        Map<String, String> query = new HashMap<>();
        int mark = path.indexOf('?');
        if (mark >= 0) {
            for (String pair : path.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            path = path.substring(0, mark);
        }
        byte[] answer = route(path, query);
        query.remove("password");
        String status = new String(answer, StandardCharsets.ISO_8859_1);
        System.out.println("GameServer: " + path + " " + query + " -> " + status.substring(0, status.indexOf('\r')));
        return answer;
    }

    private byte[] route(String path, Map<String, String> query) {
        String key = query.getOrDefault("session_key", "");
        switch (path) {
            case "/device/login": {
                if (query.getOrDefault("login", "").isEmpty() || query.getOrDefault("password", "").isEmpty()) {
                    return respond(200, error("WRONG_LOGIN"));
                }
                byte[] bytes = new byte[8];
                random.nextBytes(bytes);
                StringBuilder newKey = new StringBuilder();
                for (byte b : bytes) {
                    newKey.append(String.format("%02x", b & 255));
                }
                sessions.put(newKey.toString(), (Element) lists.get("/device/get_locations").cloneNode(true));
                results.put(newKey.toString(), new ArrayList<>());
                return respond(200, "<?xml version=\"1.0\"?><response><login session_key=\"" + newKey + "\"/></response>");
            }
            case "/device/get_locations":
                if (!sessions.containsKey(key)) {
                    return respond(401, error("INVALID_SESSION"));
                }
                return respond(200, body(sessions.get(key)));
            case "/device/hack":
                if (!sessions.containsKey(key)) {
                    return respond(401, error("INVALID_SESSION"));
                }
                return respond(200, body(hack(sessions.get(key), key, query)));
            case "/secret/hack.php":
                if (!lists.containsKey("/secret/get_locations.php")) {
                    return respond(404, error("NOT_FOUND"));
                }
                if (!sessions.containsKey(key)) {
                    return respond(401, error("INVALID_SESSION"));
                }
                return respond(200, body(hack(lists.get("/secret/get_locations.php"), key, query)));
            case "/secret/get_locations.php":
            case "/secret/flash_test.xml":
                if (lists.containsKey(path)) {
                    return respond(200, body(lists.get(path)));
                }
                // fall through
            default:
                return respond(404, error("NOT_FOUND"));
        }
    }

    // Records the reported result and raises the state of the camera it names, up to 3.
    private Element hack(Element list, String key, Map<String, String> query) {
        results.get(key).add(query.toString());
        String cameraId = query.getOrDefault("camera_id", "");
        NodeList cameras = list.getElementsByTagName("camera");
        for (int i = 0; i < cameras.getLength(); i++) {
            Element camera = (Element) cameras.item(i);
            if (camera.getAttribute("id").equals(cameraId)) {
                int state = camera.getAttribute("state").isEmpty() ? 0 : Integer.parseInt(camera.getAttribute("state"));
                camera.setAttribute("state", String.valueOf(Math.min(3, state + 1)));
            }
        }
        return list;
    }

    private static String error(String code) {
        return "<?xml version=\"1.0\"?><response><error><code>" + code + "</code></error></response>";
    }

    private static String body(Element list) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><response>");
        for (Node child = list.getFirstChild(); child != null; child = child.getNextSibling()) {
            write(child, out);
        }
        return out.append("</response>").toString();
    }

    // Writes the element compactly: the game's parser keeps one trimmed text per element.
    private static void write(Node node, StringBuilder out) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            out.append(escape(node.getNodeValue().trim()));
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        out.append('<').append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            out.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
        }
        if (node.getFirstChild() == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            write(child, out);
        }
        out.append("</").append(node.getNodeName()).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] respond(int status, String body) {
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Bad Request";
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        byte[] head = ("HTTP/1.0 " + status + " " + reason + "\r\nContent-Type: text/xml\r\nContent-Length: "
                + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] answer = new byte[head.length + content.length];
        System.arraycopy(head, 0, answer, 0, head.length);
        System.arraycopy(content, 0, answer, head.length, content.length);
        return answer;
    }
}
