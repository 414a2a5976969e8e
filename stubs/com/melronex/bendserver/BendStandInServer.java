// Stand-in for the backend server that com.melronex.bend talks to: users (/user/), collections
// (/appdata/), files (/blob/ with the upload url it hands out) and custom RPC (/rpc/.../save-events),
// with app key and secret, user password and session token checks, kept in memory while it runs.
// Start: mvn -q compile exec:java -Dexec.mainClass=com.melronex.bendserver.BendStandInServer [-Dexec.args=port]
package com.melronex.bendserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BendStandInServer {
    private static final Type MAP = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();
    private static final String GROUP_JS = "(function () { var docs = JSON.parse(docsJson), keys = JSON.parse(keysJson),"
            + " groups = [], index = {}; docs.forEach(function (doc) { var key = {};"
            + " keys.forEach(function (f) { key[f] = doc[f] === undefined ? null : doc[f]; });"
            + " var id = JSON.stringify(key), group = index[id];"
            + " if (!group) { group = JSON.parse(initialJson); keys.forEach(function (f) { group[f] = key[f]; });"
            + " index[id] = group; groups.push(group); } reduce(doc, group); });"
            + " return JSON.stringify(groups); })()";

    private final HttpServer mServer;
    private final String mAppKey, mAppSecret, mMasterSecret;
    private final Gson mGson = new Gson();
    /** collection name -> id -> object; users live in "user", files in "_blob". */
    private final Map<String, Map<String, Map<String, Object>>> mCollections = new HashMap<>();
    private final Map<String, String> mPasswordHashes = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, String> mUploadSignatures = new HashMap<>();
    private final Map<String, byte[]> mFileContents = new HashMap<>();
    private final Map<String, String> mFileTypes = new HashMap<>();
    private final List<Map<String, Object>> mEvents = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();

    public BendStandInServer(int port, String appKey, String appSecret, String masterSecret) throws IOException {
        mAppKey = appKey;
        mAppSecret = appSecret;
        mMasterSecret = masterSecret;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BendStandInServer server = new BendStandInServer(port, "oto-app-key", "oto-app-secret", null);
        server.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The activity events received through save-events, oldest first. */
    public synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<>(mEvents);
    }

    /** "METHOD path" of every request received, oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private static class Failure extends Exception {
        final int mCode;

        Failure(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    /** Who sent a request: the app (key and secret), the master, or a user. */
    private static class Caller {
        boolean mApp, mMaster;
        String mUserId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object result;
            synchronized (this) {
                mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                result = route(exchange, body);
            }
            if (result instanceof byte[]) {
                exchange.sendResponseHeaders(200, ((byte[]) result).length);
                exchange.getResponseBody().write((byte[]) result);
            } else if (result == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, result instanceof Created ? 201 : 200, result instanceof Created ? ((Created) result).mObject : result);
            }
        } catch (Failure failure) {
            send(exchange, failure.mCode, Collections.singletonMap("error", failure.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, Collections.singletonMap("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** Marks a newly created object: 201 instead of 200. */
    private static class Created {
        final Object mObject;

        Created(Object object) {
            mObject = object;
        }
    }

    private void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = mGson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange, byte[] body) throws Failure {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        URI uri = exchange.getRequestURI();
        // A base url ending in "/" makes "//user/...": the first segment then parses as an authority.
        String fullPath = (uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath();
        for (String segment : fullPath.split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.size() == 2 && (path.get(0).equals("upload") || path.get(0).equals("download"))) {
            return file(exchange, path.get(0), path.get(1), params.get("sig"), body);
        }
        if (path.size() < 2 || !path.get(1).equals(mAppKey)) {
            throw new Failure(404, "no such app or route");
        }
        Caller caller = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> json = parseBody(body);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        List<String> rest = path.subList(2, path.size());
        switch (path.get(0)) {
            case "user":
                return user(method, rest, caller, json, params);
            case "appdata":
                requireUser(caller);
                if (rest.isEmpty()) {
                    throw new Failure(404, "no collection");
                }
                if (rest.get(0).equals("user") && !method.equals("GET") && !(rest.size() == 2 && rest.get(1).equals("_group"))) {
                    throw new Failure(405, "users are changed under /user/");
                }
                return collection(method, rest.get(0), rest.subList(1, rest.size()), caller, json, params, host);
            case "blob":
                requireUser(caller);
                return collection(method, "_blob", rest, caller, json, params, host);
            case "rpc":
                requireUser(caller);
                if (method.equals("POST") && rest.size() == 2 && rest.get(0).equals("custom") && rest.get(1).equals("save-events")) {
                    return saveEvents(caller, json);
                }
                throw new Failure(404, "no such endpoint");
            default:
                throw new Failure(404, "no such route");
        }
    }

    private Caller authenticate(String header) throws Failure {
        Caller caller = new Caller();
        if (header != null && header.startsWith("Bend ")) {
            caller.mUserId = mSessions.get(header.substring(5).trim());
            if (caller.mUserId == null) {
                throw new Failure(401, "invalid session token");
            }
            return caller;
        }
        if (header == null || !header.startsWith("Basic ")) {
            throw new Failure(401, "missing credentials");
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure(401, "malformed credentials");
        }
        int colon = credentials.indexOf(':');
        String name = colon < 0 ? credentials : credentials.substring(0, colon);
        String secret = colon < 0 ? "" : credentials.substring(colon + 1);
        if (name.equals(mAppKey)) {
            caller.mApp = secret.equals(mAppSecret);
            caller.mMaster = mMasterSecret != null && secret.equals(mMasterSecret);
            if (!caller.mApp && !caller.mMaster) {
                throw new Failure(401, "invalid app credentials");
            }
            return caller;
        }
        Map<String, Object> user = findUser(Collections.singletonMap("username", name));
        if (user == null || !hash(secret).equals(mPasswordHashes.get(user.get("_id")))) {
            throw new Failure(401, "invalid username or password");
        }
        caller.mUserId = (String) user.get("_id");
        return caller;
    }

    private static void requireUser(Caller caller) throws Failure {
        if (caller.mUserId == null && !caller.mMaster) {
            throw new Failure(401, "a user session is needed");
        }
    }

    private Object user(String method, List<String> rest, Caller caller, Map<String, Object> json,
                        Map<String, String> params) throws Failure {
        Map<String, Map<String, Object>> users = collectionMap("user");
        String first = rest.isEmpty() ? null : rest.get(0);
        if (method.equals("POST") && first == null) {
            if (!caller.mApp && !caller.mMaster) {
                throw new Failure(401, "app credentials are needed to create a user");
            }
            String username = (String) json.get("username");
            Object password = json.remove("password");
            if (username == null || username.isEmpty() || !(password instanceof String) || ((String) password).isEmpty()) {
                throw new Failure(400, "username and password are required");
            }
            if (findUser(Collections.singletonMap("username", username)) != null) {
                throw new Failure(409, "username already taken");
            }
            Map<String, Object> user = store("user", json, newId(), null);
            mPasswordHashes.put((String) user.get("_id"), hash((String) password));
            return new Created(copy(user));
        }
        if (method.equals("POST") && "login".equals(first)) {
            if (!caller.mApp && !caller.mMaster) {
                throw new Failure(401, "app credentials are needed to log in");
            }
            Map<String, Object> user = findUser(Collections.singletonMap("username", json.get("username")));
            Object password = json.get("password");
            if (user == null || !(password instanceof String) || !hash((String) password).equals(mPasswordHashes.get(user.get("_id")))) {
                throw new Failure(401, "invalid username or password");
            }
            String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            mSessions.put(token, (String) user.get("_id"));
            Map<String, Object> reply = copy(user);
            ((Map<String, Object>) reply.get("_bmd")).put("authtoken", token);
            return reply;
        }
        if (method.equals("POST") && "_lookup".equals(first)) {
            Map<String, Object> user = findUser(json);
            if (json.isEmpty() || user == null) {
                throw new Failure(404, "no such user");
            }
            return copy(user);
        }
        if (first == null || rest.size() > 1) {
            throw new Failure(404, "no such route");
        }
        Map<String, Object> user = users.get(first);
        if (user == null) {
            throw new Failure(404, "no such user");
        }
        switch (method) {
            case "GET":
                return resolve(copy(user), params.get("resolve"), null);
            case "PUT": {
                if (!caller.mMaster && !first.equals(caller.mUserId)) {
                    throw new Failure(403, "only the user may change itself");
                }
                json.putIfAbsent("username", user.get("username"));
                Map<String, Object> other = findUser(Collections.singletonMap("username", json.get("username")));
                if (!(json.get("username") instanceof String) || other != null && other != user) {
                    throw new Failure(409, "username taken or not a string");
                }
                Object password = json.remove("password");
                if (password instanceof String && !((String) password).isEmpty()) {
                    mPasswordHashes.put(first, hash((String) password));
                }
                return copy(store("user", json, first, user));
            }
            case "DELETE":
                if (!caller.mApp && !caller.mMaster && !first.equals(caller.mUserId)) {
                    throw new Failure(403, "not allowed to delete this user");
                }
                users.remove(first);
                mPasswordHashes.remove(first);
                mSessions.values().removeIf(first::equals);
                return null;
            default:
                throw new Failure(405, "method not allowed");
        }
    }

    private Object collection(String method, String name, List<String> rest, Caller caller, Map<String, Object> json,
                              Map<String, String> params, String host) throws Failure {
        Map<String, Map<String, Object>> objects = collectionMap(name);
        String id = rest.isEmpty() ? null : rest.get(0);
        if (rest.size() > 1) {
            throw new Failure(404, "no such route");
        }
        if ("_group".equals(id)) {
            if (!method.equals("POST")) {
                throw new Failure(405, "method not allowed");
            }
            return group(objects, json);
        }
        switch (method + (id == null ? "" : " id")) {
            case "GET": {
                Map<String, Object> query = parseJson(params.get("query"));
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> object : objects.values()) {
                    if (matches(object, query)) {
                        found.add(object);
                    }
                }
                sort(found, parseJson(params.get("sort")));
                int skip = intParam(params, "skip"), limit = intParam(params, "limit");
                List<Object> result = new ArrayList<>();
                for (int i = skip; i < found.size() && (limit <= 0 || result.size() < limit); i++) {
                    result.add(resolve(copy(found.get(i)), params.get("resolve"), host));
                }
                return result;
            }
            case "GET id": {
                Map<String, Object> object = objects.get(id);
                if (object == null) {
                    throw new Failure(404, "no such object");
                }
                return resolve(copy(object), params.get("resolve"), host);
            }
            case "POST":
            case "PUT id": {
                String objectId = id != null ? id : json.get("_id") instanceof String ? (String) json.get("_id") : newId();
                Map<String, Object> existing = objects.get(objectId);
                if (id == null && existing != null) {
                    throw new Failure(409, "an object with this id exists");
                }
                Map<String, Object> stored = store(name, json, objectId, existing);
                if (stored.get("_acl") instanceof Map && caller.mUserId != null) {
                    ((Map<String, Object>) stored.get("_acl")).putIfAbsent("creator", caller.mUserId);
                }
                if (name.equals("_blob")) {
                    mUploadSignatures.putIfAbsent(objectId, UUID.randomUUID().toString().replace("-", ""));
                }
                Object reply = resolve(copy(stored), params.get("resolve"), host);
                return existing == null ? new Created(reply) : reply;
            }
            case "DELETE id":
                if (objects.remove(id) == null) {
                    throw new Failure(404, "no such object");
                }
                mFileContents.remove(id);
                mUploadSignatures.remove(id);
                return null;
            default:
                throw new Failure(405, "method not allowed");
        }
    }

    /**
     * PUT /upload/id?sig=... stores the bytes of a file record and their content type; GET
     * /download/id?sig=... returns them.
     */
    private Object file(HttpExchange exchange, String kind, String id, String signature, byte[] body) throws Failure {
        String method = exchange.getRequestMethod();
        Map<String, Object> record = collectionMap("_blob").get(id);
        if (record == null || signature == null || !signature.equals(mUploadSignatures.get(id))) {
            throw new Failure(403, "invalid file signature");
        }
        if (kind.equals("upload") && method.equals("PUT")) {
            mFileContents.put(id, body);
            mFileTypes.put(id, exchange.getRequestHeaders().getFirst("Content-Type"));
            record.put("_uploaded", true);
            return new HashMap<>();
        }
        if (kind.equals("download") && method.equals("GET") && mFileContents.containsKey(id)) {
            exchange.getResponseHeaders().set("Content-Type", mFileTypes.get(id));
            return mFileContents.get(id);
        }
        throw new Failure(404, "no such file content");
    }

    private Object saveEvents(Caller caller, Map<String, Object> json) throws Failure {
        if (!(json.get("events") instanceof List)) {
            throw new Failure(400, "events must be a list");
        }
        List<Object> events = (List<Object>) json.get("events");
        for (Object event : events) {
            if (!(event instanceof Map) || !(((Map) event).get("event") instanceof String)) {
                throw new Failure(400, "each event needs a name");
            }
        }
        for (Object event : events) {
            Map<String, Object> saved = copy((Map<String, Object>) event);
            saved.put("userID", caller.mUserId);
            saved.put("installationID", json.get("installationID"));
            saved.put("platform", json.get("platform"));
            mEvents.add(saved);
        }
        return Collections.singletonMap("saved", events.size());
    }

    private Object group(Map<String, Map<String, Object>> objects, Map<String, Object> json) throws Failure {
        if (!(json.get("reduce") instanceof String)) {
            throw new Failure(400, "reduce function is required");
        }
        Object condition = json.get("condition");
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Map<String, Object> object : objects.values()) {
            if (matches(object, condition instanceof Map ? (Map<String, Object>) condition : new HashMap<>())) {
                docs.add(object);
            }
        }
        Object keys = json.get("key");
        List<Object> keyFields = keys instanceof Map ? new ArrayList<>(((Map) keys).keySet())
                : keys instanceof List ? (List<Object>) keys : new ArrayList<>();
        // Java classes are kept out of reach of the client's script.
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(className -> false);
        engine.put("docsJson", mGson.toJson(docs));
        engine.put("keysJson", mGson.toJson(keyFields));
        engine.put("initialJson", mGson.toJson(json.get("initial") instanceof Map ? json.get("initial") : new HashMap<>()));
        try {
            engine.eval("var reduce = (" + json.get("reduce") + ");");
            return JsonParser.parseString((String) engine.eval(GROUP_JS));
        } catch (Exception e) {
            throw new Failure(400, "reduce failed: " + e.getMessage());
        }
    }

    private boolean matches(Map<String, Object> doc, Map<String, Object> query) throws Failure {
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            String key = entry.getKey();
            if (key.equals("$and") || key.equals("$or")) {
                if (!(entry.getValue() instanceof List)) {
                    throw new Failure(400, key + " needs a list");
                }
                boolean any = false, all = true;
                for (Object part : (List) entry.getValue()) {
                    boolean match = matches(doc, (Map<String, Object>) part);
                    any |= match;
                    all &= match;
                }
                if (key.equals("$and") ? !all : !any) {
                    return false;
                }
            } else if (key.startsWith("$")) {
                throw new Failure(400, "unknown operator " + key);
            } else if (!matchesField(field(doc, key), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesField(Object value, Object condition) throws Failure {
        boolean operators = condition instanceof Map && !((Map) condition).isEmpty();
        if (operators) {
            for (Object op : ((Map) condition).keySet()) {
                operators &= ((String) op).startsWith("$");
            }
        }
        if (!operators) {
            return equalsValue(value, condition);
        }
        Map<String, Object> ops = (Map<String, Object>) condition;
        for (Map.Entry<String, Object> op : ops.entrySet()) {
            Object arg = op.getValue();
            boolean ok;
            switch (op.getKey()) {
                case "$eq": ok = equalsValue(value, arg); break;
                case "$ne": ok = !equalsValue(value, arg); break;
                case "$gt": ok = compare(value, arg) > 0; break;
                case "$gte": ok = compare(value, arg) >= 0 && compare(value, arg) != Integer.MIN_VALUE; break;
                case "$lt": ok = compare(value, arg) < 0 && compare(value, arg) != Integer.MIN_VALUE; break;
                case "$lte": ok = compare(value, arg) <= 0 && compare(value, arg) != Integer.MIN_VALUE; break;
                case "$in":
                case "$nin": {
                    if (!(arg instanceof List)) {
                        throw new Failure(400, op.getKey() + " needs a list");
                    }
                    boolean found = false;
                    for (Object candidate : (List) arg) {
                        found |= equalsValue(value, candidate);
                    }
                    ok = op.getKey().equals("$in") == found;
                    break;
                }
                case "$exists": ok = (value != null) == !(Boolean.FALSE.equals(arg) || Objects.equals(arg, 0.0)); break;
                case "$regex": {
                    String options = ops.get("$options") instanceof String ? (String) ops.get("$options") : "";
                    int flags = (options.contains("i") ? Pattern.CASE_INSENSITIVE : 0) | (options.contains("m") ? Pattern.MULTILINE : 0)
                            | (options.contains("s") ? Pattern.DOTALL : 0) | (options.contains("x") ? Pattern.COMMENTS : 0);
                    ok = value instanceof String && Pattern.compile(String.valueOf(arg), flags).matcher((String) value).find();
                    break;
                }
                case "$options": ok = true; break;
                default: throw new Failure(400, "unknown operator " + op.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean equalsValue(Object value, Object expected) {
        if (value instanceof List && !(expected instanceof List)) {
            for (Object element : (List) value) {
                if (equalsValue(element, expected)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof Number && expected instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) expected).doubleValue();
        }
        return Objects.equals(value, expected);
    }

    /** Integer.MIN_VALUE when the two cannot be ordered (missing, or of different kinds). */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return Integer.signum(((String) a).compareTo((String) b));
        }
        return Integer.MIN_VALUE;
    }

    private static Object field(Map<String, Object> doc, String path) {
        Object value = doc;
        for (String part : path.split("\\.")) {
            value = value instanceof Map ? ((Map) value).get(part) : null;
        }
        return value;
    }

    private static void sort(List<Map<String, Object>> list, Map<String, Object> sort) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (Map.Entry<String, Object> entry : sort.entrySet()) {
            int direction = entry.getValue() instanceof Number && ((Number) entry.getValue()).intValue() < 0 ? -1 : 1;
            order = order.thenComparing((a, b) -> {
                Object x = field(a, entry.getKey()), y = field(b, entry.getKey());
                // Missing values come first, as in ascending Mongo order; other mixed kinds by kind name.
                int c = x == null || y == null ? Boolean.compare(x != null, y != null) : compare(x, y);
                if (c == Integer.MIN_VALUE) {
                    c = x.getClass().getSimpleName().compareTo(y.getClass().getSimpleName());
                }
                return c * direction;
            });
        }
        list.sort(order);
    }

    /** Fills _obj of each reference named in the comma list; "a.b" resolves b inside a's object. */
    private Map<String, Object> resolve(Map<String, Object> doc, String resolve, String host) {
        if (resolve != null) {
            for (String path : resolve.split(",")) {
                Object current = doc;
                for (String part : path.trim().split("\\.")) {
                    Object value = current instanceof Map ? ((Map) current).get(part) : null;
                    if (value instanceof Map && "BendRef".equals(((Map) value).get("_type"))) {
                        Map ref = (Map) value;
                        Map<String, Object> target = mCollections.getOrDefault(String.valueOf(ref.get("_collection")), new HashMap<>()).get(ref.get("_id"));
                        ref.put("_obj", target == null ? null : copy(target));
                        value = ref.get("_obj");
                    }
                    current = value;
                }
            }
        }
        if (host != null && "BendFile".equals(doc.get("_type")) && mUploadSignatures.containsKey(doc.get("_id"))) {
            String query = doc.get("_id") + "?sig=" + mUploadSignatures.get(doc.get("_id"));
            doc.put("_uploadUrl", host + "/upload/" + query);
            doc.put("_downloadUrl", host + "/download/" + query);
        }
        return doc;
    }

    /** Saves the fields of json under id, keeping the server's own metadata. */
    private Map<String, Object> store(String name, Map<String, Object> json, String id, Map<String, Object> existing) {
        Map<String, Object> object = copy(json);
        for (Object value : object.values()) {
            if (value instanceof Map && "BendRef".equals(((Map) value).get("_type"))) {
                ((Map) value).remove("_obj");
            }
        }
        object.remove("_uploadUrl");
        object.remove("_downloadUrl");
        long now = System.currentTimeMillis() * 1000000L;
        Map<String, Object> bmd = new LinkedHashMap<>();
        bmd.put("createdAt", existing != null ? ((Map) existing.get("_bmd")).get("createdAt") : now);
        bmd.put("updatedAt", now);
        object.put("_id", id);
        object.put("_bmd", bmd);
        object.put("_acl", existing != null ? existing.get("_acl") : new LinkedHashMap<>(
                name.equals("user") ? Collections.singletonMap("creator", id) : new HashMap<>()));
        if (existing != null && existing.containsKey("_uploaded")) {
            object.put("_uploaded", existing.get("_uploaded"));
        }
        collectionMap(name).put(id, object);
        return object;
    }

    private Map<String, Object> findUser(Map<String, Object> fields) throws Failure {
        for (Map<String, Object> user : collectionMap("user").values()) {
            if (matches(user, fields)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Map<String, Object>> collectionMap(String name) {
        return mCollections.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    private Map<String, Object> copy(Map<String, Object> object) {
        return mGson.fromJson(mGson.toJson(object), MAP);
    }

    private Map<String, Object> parseBody(byte[] body) throws Failure {
        return parseJson(new String(body, StandardCharsets.UTF_8));
    }

    private Map<String, Object> parseJson(String text) throws Failure {
        if (text == null || text.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Object> map = mGson.fromJson(text, MAP);
            return map != null ? map : new LinkedHashMap<>();
        } catch (JsonParseException e) {
            throw new Failure(400, "malformed JSON");
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name) throws Failure {
        try {
            return params.containsKey(name) ? Integer.parseInt(params.get(name)) : 0;
        } catch (NumberFormatException e) {
            throw new Failure(400, name + " must be a number");
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
