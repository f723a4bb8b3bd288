// Stand-in for the SAP servers: BusinessObjects RESTful web services (/biprws), the Analytics Cloud
// REST API (/api/v1/stories) and its OAuth2 client-credentials token endpoint (/oauth/token).
package almero.connector.stubs.sapserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves a data folder on 127.0.0.1: {@code users.properties} ({@code bo.user.<name>=<password>},
 * {@code sac.client.<id>=<secret>}), {@code bo/documents/<id>.xml},
 * {@code bo/documents/<id>/dataproviders/<dpId>.xml}, {@code bo/universes/<id>.xml} and
 * {@code sac/stories/<id>.json}. Lists are built from the detail files, in file name order.
 */
public class SapServer {

    private static final String XML = "application/xml", JSON = "application/json", TEXT = "text/plain";
    private static final String RAYLIGHT = "/biprws/raylight/v1/";
    // list name -> the detail elements each list entry copies
    private static final Map<String, List<String>> LIST_FIELDS = Map.of(
            "documents", List.of("id", "cuid", "name", "folderId"),
            "universes", List.of("id", "cuid", "name", "type", "folderId"),
            "dataproviders", List.of("id", "name", "dataSourceId", "dataSourceType"));
    private static final String LOGON_TEMPLATE = "<attrs xmlns=\"http://www.sap.com/rws/bip\">"
            + "<attr name=\"userName\" type=\"string\"></attr><attr name=\"password\" type=\"string\"></attr>"
            + "<attr name=\"auth\" type=\"string\" possibilities=\"secEnterprise,secLDAP,secWinAD\">secEnterprise</attr></attrs>";

    private final HttpServer server;
    private final Path data;
    /**
     * Logon tokens are never removed, so each stays accepted until the server stops; the real
     * BusinessObjects service ends a token on POST /biprws/logoff, while here that path falls
     * through to the 404 answer.
     */
    private final Set<String> boTokens = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> sacTokens = Collections.synchronizedSet(new HashSet<>());
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private SapServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts serving dataFolder on 127.0.0.1:port (0 = any free port). */
    public static SapServer start(int port, Path dataFolder) throws IOException {
        var s = new SapServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dataFolder);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        var s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("SAP server stand-in on http://127.0.0.1:" + s.port() + " serving " + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD path" of each request received so far. */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        requests.add(method + " " + path);
        try {
            var query = form(x.getRequestURI().getRawQuery());
            if (path.equals("/biprws/logon/long") && method.equals("GET")) {
                send(x, 200, XML, LOGON_TEMPLATE);
            } else if (path.equals("/biprws/logon/long") && method.equals("POST")) {
                logon(x);
            } else if (path.startsWith(RAYLIGHT) && method.equals("GET")) {
                if (boTokens.contains(x.getRequestHeaders().getFirst("X-SAP-LogonToken")))
                    raylight(x, path.substring(RAYLIGHT.length()).split("/"), query);
                else
                    send(x, 401, TEXT, "missing or unknown X-SAP-LogonToken");
            } else if (path.equals("/oauth/token") && method.equals("POST")) {
                token(x);
            } else if (path.equals("/api/v1/stories") && method.equals("GET")) {
                stories(x, query);
            } else {
                send(x, 404, TEXT, "not found");
            }
        } catch (Exception e) {
            send(x, 500, TEXT, e.toString());
        }
    }

    // ----- BusinessObjects -----

    private void logon(HttpExchange x) throws Exception {
        Map<String, String> attrs = new HashMap<>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(x.getRequestBody()).getElementsByTagName("attr");
        for (int i = 0; i < list.getLength(); i++) {
            var attr = (Element) list.item(i);
            attrs.put(attr.getAttribute("name").toLowerCase(Locale.ROOT), attr.getTextContent());
        }
        // The auth attribute is parsed but ignored: every logon is checked against the bo.user
        // entries of users.properties, whereas the real service authenticates through the system
        // that attribute names, such as secLDAP or secWinAD.
        String password = users().getProperty("bo.user." + attrs.get("username"));
        if (password != null && password.equals(attrs.get("password")))
            send(x, 200, XML, "<entry xmlns=\"http://www.w3.org/2005/Atom\"><content type=\"application/xml\">"
                    + "<attrs xmlns=\"http://www.sap.com/rws/bip\"><attr name=\"logonToken\" type=\"string\">"
                    + issue(boTokens) + "</attr></attrs></content></entry>");
        else
            send(x, 401, TEXT, "logon failed");
    }

    // s: the path segments after /biprws/raylight/v1/
    private void raylight(HttpExchange x, String[] s, Map<String, String> query) throws Exception {
        Path dir = data.resolve("bo").resolve(s[0]);
        boolean dps = s.length > 2 && s[0].equals("documents") && s[2].equals("dataproviders")
                && Files.exists(dir.resolve(s[1] + ".xml"));
        // The Accept header is never read and every answer here is XML, unlike the real Raylight
        // service, which can also return JSON when the client asks for it.
        if (s.length == 1 && (s[0].equals("documents") || s[0].equals("universes")))
            list(x, s[0], dir, query);
        else if (s.length == 2)
            file(x, dir.resolve(s[1] + ".xml"));
        else if (s.length == 3 && dps)
            list(x, s[2], dir.resolve(s[1]).resolve(s[2]), query);
        else if (s.length == 4 && dps)
            file(x, dir.resolve(s[1]).resolve(s[2]).resolve(s[3] + ".xml"));
        else
            send(x, 404, TEXT, "not found");
    }

    private void file(HttpExchange x, Path file) throws IOException {
        if (Files.isRegularFile(file))
            send(x, 200, XML, Files.readString(file));
        else
            send(x, 404, TEXT, "not found: " + file.getFileName());
    }

    // <name><entry>fields of each detail file</entry>..</name>, paged by offset and limit
    private void list(HttpExchange x, String name, Path dir, Map<String, String> query) throws Exception {
        var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document out = builder.newDocument();
        var root = out.appendChild(out.createElement(name));
        List<Path> files = List.of();
        if (Files.isDirectory(dir)) {
            try (var stream = Files.list(dir)) {
                files = stream.filter(f -> f.toString().endsWith(".xml")).sorted()
                        .skip(Long.parseLong(query.getOrDefault("offset", "0")))
                        .limit(Long.parseLong(query.getOrDefault("limit", "" + Long.MAX_VALUE))).toList();
            }
        }
        for (Path file : files) {
            var entry = root.appendChild(out.createElement(name.substring(0, name.length() - 1)));
            NodeList children = builder.parse(file.toFile()).getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
                if (LIST_FIELDS.get(name).contains(children.item(i).getNodeName()))
                    entry.appendChild(out.importNode(children.item(i), true));
        }
        var text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(text));
        send(x, 200, XML, text.toString());
    }

    // ----- Analytics Cloud -----

    private void token(HttpExchange x) throws IOException {
        var form = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
        String id = form.get("client_id"), secret = form.get("client_secret");
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] basic = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
            id = basic[0];
            secret = basic.length > 1 ? basic[1] : null;
        }
        String expected = users().getProperty("sac.client." + id);
        // Issued tokens are never dropped, so they stay valid past the announced 3600 seconds,
        // unlike a real OAuth2 server, whose access tokens stop working once expires_in has
        // passed.
        if ("client_credentials".equals(form.get("grant_type")) && expected != null && expected.equals(secret))
            send(x, 200, JSON, "{\"access_token\":\"" + issue(sacTokens) + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
        else
            send(x, 401, JSON, "{\"error\":\"invalid_client\"}");
    }

    private void stories(HttpExchange x, Map<String, String> query) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !sacTokens.contains(auth.replaceFirst("(?i)^bearer\\s+", ""))) {
            send(x, 401, JSON, "{\"error\":\"invalid_token\"}");
            return;
        }
        boolean models = List.of(query.getOrDefault("include", "").split(",")).contains("models");
        var stories = new StringJoiner(",", "[", "]");
        Path dir = data.resolve("sac").resolve("stories");
        if (Files.isDirectory(dir)) {
            try (var stream = Files.list(dir)) {
                for (Path file : stream.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    String story = Files.readString(file).replaceAll("(?m)^\\s*//.*$", "").trim();
                    stories.add(models ? story : withoutModels(story));
                }
            }
        }
        send(x, 200, JSON, stories.toString());
    }

    // the JSON object text without its top-level "models" member
    private static String withoutModels(String json) {
        var members = new StringJoiner(",", "{", "}");
        for (int i = json.indexOf('{') + 1; json.indexOf('"', i) > 0; ) {
            int key = json.indexOf('"', i), colon = json.indexOf(':', skip(json, key)), end = skip(json, colon + 1);
            if (!json.substring(key, colon).trim().equals("\"models\""))
                members.add(json.substring(key, end).trim());
            i = end + 1;
        }
        return members.toString();
    }

    // index after the JSON value that starts at or after i
    private static int skip(String s, int i) {
        for (int depth = 0; ; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                while (s.charAt(++i) != '"')
                    if (s.charAt(i) == '\\') i++;
                if (depth == 0) return i + 1;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth <= 0) return depth == 0 ? i + 1 : i;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
    }

    // ----- common -----

    private Properties users() throws IOException {
        var users = new Properties();
        try (var reader = Files.newBufferedReader(data.resolve("users.properties"))) {
            users.load(reader);
        }
        return users;
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        return form;
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (var out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
