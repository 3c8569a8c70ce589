/*
 * Stand-in for Rally, the hosted test-management server, which can't be reached here. It is not
 * Rally: it is a small HTTP server that answers the part of Rally's web services API (WSAPI) that
 * the programs in src/main/java call through rally-rest-api, and keeps the objects in memory,
 * starting from the objects in stubs/rally-data.json.
 *
 * Start: java -cp "target/test-classes:target/lib/*" RallyStub PORT stubs/rally-data.json
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.rallydev.rest.util.Ref;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

public class RallyStub {

    static final List<String> TYPES = Arrays.asList("Subscription", "Workspace", "Project", "Release", "User",
            "HierarchicalRequirement", "Defect", "TestFolder", "TestCase", "TestCaseResult", "TestSet", "Tag");
    static final List<String> NAMED = Arrays.asList("TestFolder", "TestCase", "Tag", "TestSet");
    static final List<String> VERDICTS = Arrays.asList("Pass", "Fail", "Blocked", "Error", "Inconclusive");

    // every stored object by ObjectID; a reference field holds {"_ref": "/type/oid"}
    private final Map<Long, JsonObject> objects = new TreeMap<Long, JsonObject>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Set<String> tokens = new HashSet<String>();
    private long nextId = 1;

    public static HttpServer start(int port, String dataFile) throws IOException {
        RallyStub stub = new RallyStub();
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JsonObject data = new JsonParser().parse(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> user : data.getAsJsonObject("users").entrySet()) {
            stub.passwords.put(user.getKey(), user.getValue().getAsString());
        }
        for (JsonElement seed : data.getAsJsonArray("objects")) {
            JsonObject fields = seed.getAsJsonObject();
            String type = canonical(fields.remove("_type").getAsString());
            long id = fields.remove("ObjectID").getAsLong();
            stub.store(stub.newObject(type, id), fields);
            stub.nextId = Math.max(stub.nextId, id + 1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/slm/webservice/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Rally stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!loggedIn(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Rally\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String[] path = ex.getRequestURI().getPath().substring("/slm/webservice/".length()).split("/", 2);
            String version = path[0];
            String rest = path.length > 1 ? path[1] : "";
            String method = ex.getRequestMethod();
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/slm/webservice/" + version;
            String root = rest.endsWith("/create.js") ? "CreateResult" : "OperationResult";
            JsonObject answer;
            if (rest.equals("security/authorize")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer = result(root, null, null);
                answer.getAsJsonObject(root).addProperty("SecurityToken", token);
            } else if (!method.equals("GET") && !version.startsWith("1.") && !tokens.contains(params.get("key"))) {
                answer = result(root, null, "Not authorized to perform action: Invalid key");
            } else if (method.equals("GET") && rest.matches("\\w+\\.js")) {
                answer = query(rest.substring(0, rest.length() - 3), params, base);
            } else if (method.equals("POST") && rest.matches("\\w+/create\\.js")) {
                answer = create(rest.substring(0, rest.indexOf('/')), body, base);
            } else if (rest.matches("\\w+/\\d+\\.js")) {
                JsonObject o = lookup("/" + rest.substring(0, rest.length() - 3));
                answer = o == null ? result(root, null, "Cannot find object: " + rest)
                        : method.equals("GET") ? read(o, base)
                        : method.equals("POST") ? update(o, body, base)
                        : method.equals("DELETE") ? delete(o) : null;
            } else {
                answer = null;
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /**
     * Only Basic credentials that match a user and password in the data file are accepted. Unlike
     * Rally, the stub does not accept an API key, so a client that sends one gets 401 here.
     */
    private boolean loggedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && pair.substring(colon + 1).equals(passwords.get(pair.substring(0, colon)));
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonObject result(String root, JsonObject object, String error) {
        JsonObject r = new JsonObject();
        if (object != null) {
            r.add("Object", object);
        }
        JsonArray errors = new JsonArray();
        if (error != null) {
            errors.add(new JsonPrimitive(error));
        }
        r.add("Errors", errors);
        r.add("Warnings", new JsonArray());
        JsonObject wrapper = new JsonObject();
        wrapper.add(root, r);
        return wrapper;
    }

    /**
     * Only the start, pagesize and query parameters are read. Unlike Rally, the stub ignores
     * fetch, order, workspace and project. Every field of every matching object of the type
     * therefore comes back, in ObjectID order, with no scoping to a workspace or project.
     */
    private JsonObject query(String type, Map<String, String> params, String base) {
        String canon = canonical(type);
        int start = Integer.parseInt(params.getOrDefault("start", "1"));
        int size = Integer.parseInt(params.getOrDefault("pagesize", "200"));
        List<JsonObject> matches = new ArrayList<JsonObject>();
        String error = null;
        try {
            if (canon == null) {
                throw new IllegalArgumentException("unknown type " + type);
            }
            String q = params.get("query");
            Predicate<JsonObject> filter = q == null || q.isEmpty() ? o -> true : new Query(q).parse();
            for (JsonObject o : objects.values()) {
                if (o.get("_type").getAsString().equals(canon) && filter.test(o)) {
                    matches.add(o);
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            error = "Could not parse: " + e.getMessage();
        }
        JsonArray results = new JsonArray();
        for (int i = start - 1; i < Math.min(matches.size(), start - 1 + size); i++) {
            results.add(render(matches.get(i), base));
        }
        JsonObject answer = result("QueryResult", null, error);
        JsonObject r = answer.getAsJsonObject("QueryResult");
        r.add("Results", results);
        r.addProperty("TotalResultCount", matches.size());
        r.addProperty("StartIndex", start);
        r.addProperty("PageSize", size);
        return answer;
    }

    private JsonObject create(String type, String body, String base) {
        String canon = canonical(type);
        try {
            if (canon == null) {
                throw new IllegalArgumentException("Could not create: unknown type " + type);
            }
            JsonObject o = store(newObject(canon, nextId), fields(body));
            nextId++;
            return result("CreateResult", render(o, base), null);
        } catch (IllegalArgumentException e) {
            return result("CreateResult", null, e.getMessage());
        }
    }

    private JsonObject read(JsonObject o, String base) {
        JsonObject r = render(o, base);
        r.add("Errors", new JsonArray());
        r.add("Warnings", new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add(o.get("_type").getAsString(), r);
        return answer;
    }

    private JsonObject update(JsonObject o, String body, String base) {
        try {
            JsonObject copy = new JsonParser().parse(o.toString()).getAsJsonObject();
            return result("OperationResult", render(store(copy, fields(body)), base), null);
        } catch (IllegalArgumentException e) {
            return result("OperationResult", null, e.getMessage());
        }
    }

    private JsonObject delete(JsonObject o) {
        objects.remove(o.get("ObjectID").getAsLong());
        return result("OperationResult", null, null);
    }

    private static JsonObject fields(String body) {
        try {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(body).getAsJsonObject().entrySet()) {
                return e.getValue().getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw new IllegalArgumentException("Cannot parse object: " + body);
    }

    private JsonObject newObject(String type, long id) {
        JsonObject o = new JsonObject();
        o.addProperty("_type", type);
        o.addProperty("ObjectID", id);
        return o;
    }

    /** Sets the fields on o, checks Rally's rules and stores o; throws with the error otherwise. */
    private JsonObject store(JsonObject o, JsonObject fields) {
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
            String name = f.getKey();
            if (name.startsWith("_") || name.equalsIgnoreCase("ObjectID")) {
                continue;
            }
            JsonElement value = f.getValue();
            if (value.isJsonArray()) {
                JsonArray refs = new JsonArray();
                for (JsonElement e : value.getAsJsonArray()) {
                    JsonObject r = reference(e);
                    if (r == null) {
                        throw new IllegalArgumentException("Could not set " + name + ": not a reference: " + e);
                    }
                    refs.add(r);
                }
                value = refs;
            } else if (!value.isJsonNull()) {
                JsonObject r = reference(value);
                value = r != null ? r : value;
            }
            remove(o, name);
            o.add(name, value);
        }
        String type = o.get("_type").getAsString();
        if (NAMED.contains(type) && blank(get(o, "Name"))) {
            throw new IllegalArgumentException("Validation error: " + type + ".Name should not be null");
        }
        if (type.equals("TestCaseResult")) {
            for (String required : new String[] {"TestCase", "Build", "Date", "Verdict"}) {
                if (blank(get(o, required))) {
                    throw new IllegalArgumentException("Validation error: TestCaseResult." + required + " should not be null");
                }
            }
            if (!VERDICTS.contains(get(o, "Verdict").getAsString())) {
                throw new IllegalArgumentException("Validation error: TestCaseResult.Verdict must be one of " + VERDICTS);
            }
        }
        objects.put(o.get("ObjectID").getAsLong(), o);
        return o;
    }

    /** The stored form {"_ref": "/type/oid"} of a ref string or an object with _ref, else null. */
    private JsonObject reference(JsonElement e) {
        String ref = null;
        if (e.isJsonObject()) {
            if (!e.getAsJsonObject().has("_ref")) {
                throw new IllegalArgumentException("Could not read: not a reference: " + e);
            }
            ref = e.getAsJsonObject().get("_ref").getAsString();
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if ((s.startsWith("/") || s.contains("://")) && Ref.isRef(s) && canonical(Ref.getTypeFromRef(s)) != null) {
                ref = s;
            }
        }
        if (ref == null) {
            return null;
        }
        JsonObject target = lookup(ref);
        if (target == null) {
            throw new IllegalArgumentException("Could not read: no object found for reference " + ref);
        }
        JsonObject r = new JsonObject();
        r.addProperty("_ref", relativeRef(target));
        return r;
    }

    private JsonObject lookup(String ref) {
        String oid = Ref.getOidFromRef(ref);
        if (oid == null || !oid.matches("\\d+")) {
            return null;
        }
        JsonObject o = objects.get(Long.parseLong(oid));
        return o != null && o.get("_type").getAsString().equalsIgnoreCase(Ref.getTypeFromRef(ref)) ? o : null;
    }

    private JsonObject render(JsonObject o, String base) {
        JsonObject r = new JsonObject();
        r.addProperty("_ref", base + relativeRef(o));
        r.addProperty("_refObjectName", name(o));
        for (Map.Entry<String, JsonElement> f : o.entrySet()) {
            r.add(f.getKey(), expand(f.getValue(), base));
        }
        return r;
    }

    private JsonElement expand(JsonElement value, String base) {
        if (value.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement e : value.getAsJsonArray()) {
                a.add(expand(e, base));
            }
            return a;
        }
        if (!value.isJsonObject()) {
            return value;
        }
        String ref = value.getAsJsonObject().get("_ref").getAsString();
        JsonObject target = lookup(ref);
        JsonObject r = new JsonObject();
        r.addProperty("_ref", base + ref);
        if (target != null) {
            r.addProperty("_refObjectName", name(target));
            r.addProperty("_type", target.get("_type").getAsString());
        }
        return r;
    }

    private static String relativeRef(JsonObject o) {
        return "/" + o.get("_type").getAsString().toLowerCase() + "/" + o.get("ObjectID").getAsString();
    }

    private static String name(JsonObject o) {
        return blank(o.get("Name")) ? "" : o.get("Name").getAsString();
    }

    private static String canonical(String type) {
        String t = type.toLowerCase();
        if (t.equals("subscriptions") || t.equals("users")) {
            t = t.substring(0, t.length() - 1);
        }
        for (String known : TYPES) {
            if (known.equalsIgnoreCase(t)) {
                return known;
            }
        }
        return null;
    }

    private static JsonElement get(JsonObject o, String field) {
        for (Map.Entry<String, JsonElement> f : o.entrySet()) {
            if (f.getKey().equalsIgnoreCase(field)) {
                return f.getValue();
            }
        }
        return null;
    }

    private static void remove(JsonObject o, String field) {
        for (Map.Entry<String, JsonElement> f : new ArrayList<Map.Entry<String, JsonElement>>(o.entrySet())) {
            if (f.getKey().equalsIgnoreCase(field)) {
                o.remove(f.getKey());
            }
        }
    }

    private static boolean blank(JsonElement e) {
        return e == null || e.isJsonNull() || (e.isJsonPrimitive() && e.getAsString().isEmpty());
    }

    /** Does the field (dotted fields follow references) of o have the value of a query term? */
    private boolean matches(JsonObject o, String field, String value) {
        JsonElement v = o;
        String[] parts = field.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                v = v.isJsonObject() ? lookup(v.getAsJsonObject().get("_ref").getAsString()) : null;
            }
            v = v == null ? null : get(v.getAsJsonObject(), parts[i]);
            if (v == null || v.isJsonNull()) {
                return value.equals("null");
            }
        }
        if (v.isJsonObject()) {
            return Ref.isRef(value) && Ref.getRelativeRef(value).equalsIgnoreCase(v.getAsJsonObject().get("_ref").getAsString());
        }
        return v.isJsonPrimitive() && v.getAsString().equals(value);
    }

    /** The query language as QueryFilter writes it: (Field = value), ((a) AND (b)), ((a) OR (b)). */
    private final class Query {
        private final String s;
        private int pos;

        Query(String s) {
            this.s = s.trim();
        }

        Predicate<JsonObject> parse() {
            Predicate<JsonObject> p = term();
            if (pos != s.length()) {
                throw new IllegalArgumentException("unexpected text at " + pos + " in " + s);
            }
            return p;
        }

        private Predicate<JsonObject> term() {
            expect('(');
            Predicate<JsonObject> p;
            if (s.charAt(pos) == '(') {
                p = term();
                while (s.charAt(pos) != ')') {
                    String op = word();
                    Predicate<JsonObject> q = term();
                    if (op.equalsIgnoreCase("AND")) {
                        p = p.and(q);
                    } else if (op.equalsIgnoreCase("OR")) {
                        p = p.or(q);
                    } else {
                        throw new IllegalArgumentException("unknown operator " + op);
                    }
                }
            } else {
                String field = word();
                String op = word();
                // Only = is supported. Rally's query language also has operators such as !=, <, >
                // and contains; in this stub any of those becomes a "Could not parse" error in the
                // QueryResult.
                if (!op.equals("=")) {
                    throw new IllegalArgumentException("unsupported operator " + op);
                }
                String value = value();
                p = o -> matches(o, field, value);
            }
            expect(')');
            return p;
        }

        private String word() {
            while (s.charAt(pos) == ' ') {
                pos++;
            }
            int end = pos;
            while (s.charAt(end) != ' ') {
                end++;
            }
            String w = s.substring(pos, end);
            pos = end + 1;
            return w;
        }

        private String value() {
            if (s.charAt(pos) == '"') {
                int end = s.indexOf("\")", pos + 1);
                String v = s.substring(pos + 1, end);
                pos = end + 1;
                return v;
            }
            int end = pos;
            while (end < s.length() && s.charAt(end) != ' ') {
                end++;
            }
            String v = s.substring(pos, end);
            // the term's closing brackets follow the value; a bracket the value opened stays in it
            while (v.endsWith(")") && v.chars().filter(c -> c == ')').count() > v.chars().filter(c -> c == '(').count()) {
                v = v.substring(0, v.length() - 1);
            }
            pos += v.length();
            return v;
        }

        private void expect(char c) {
            while (pos < s.length() && s.charAt(pos) == ' ') {
                pos++;
            }
            if (pos >= s.length() || s.charAt(pos) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos + " in " + s);
            }
            pos++;
        }
    }
}
