// Stands in for the event's back-office REST server (and the Facebook Graph paths the app reads), which cannot be had here.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** The back office on 127.0.0.1: one store of records, seeded from stubs/backoffice/seed.json. */
public class BackOfficeServer {

    /** Sync paths (lower case, after api/): path, resource, query parameter matched against the row's THEME. */
    private static final String[][] SYNC = {
            {"news/getupdatesanddeletes", "news", null},
            {"agenda/getupdatesanddeletes", "agenda", null},
            {"eventinfo/getupdatesanddeletes", "info", "category"},
            {"eventinfo/getupdatesanddeletesgallery", "info", "category"},
            {"eventinfo/getupdatesanddeletessubcategory", "subcategories", "category"},
            {"file/getfilebytheme", "files", "theme"},
            {"point/getupdatesanddeletes", "points", null},
            {"beacons/getupdatesanddeletes", "beacons", null},
            {"publicity/getupdates", "publicity", null},
            {"classificacoes/getupdatesanddeletestrials", "trials", null},
            {"classificacoes/getupdatesanddeletescategoriesv2", "categories", null},
            {"classificacoes/getupdatesanddeletesparticipants", "participants", null},
            {"classificacoes/getupdatesanddeletesteams", "teams", null},
            {"classificacoes/getupdatesanddeletesclassifications", "rankings", null},
            {"classificacoes/getupdatesanddeletescountries", "countries", null}};

    /** Lookups by id: path, resource, keys answered (null: the whole row). */
    private static final String[][] BY_ID = {
            {"news/getnewsbyid", "news", null},
            {"agenda/getagendabyid", "agenda", null},
            {"eventinfo/geteventinfobyid", "info", null},
            {"point/getpointbyid", "points", null},
            {"user/getuserbyidv2", "users", null},
            {"file/getfilebyid", "files", "ROW_ID,FILE"},
            {"classificacoes/getimagestrialbyid", "trials", "ROW_ID,IMAGE,IMAGE_2"},
            {"classificacoes/getimageparticipantbyid", "participants", "ROW_ID,IMAGE"},
            {"classificacoes/getimageteambyid", "teams", "ROW_ID,IMAGE"}};

    /** Keys every answered row of a resource carries (null where the store has no value). */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        String info = "ROW_ID,TITLE,TEXT_DESCRIPTION,URL,CREATED,ORDER_VALUE,OPTION_1,OPTION_2,OPTION_3,OPTION_4,THEME,"
                + "SUBCATEGORY,SUBCATEGORY_ID,IMAGES,TAG,IMAGES_MINI";
        KEYS.put("news", "ROW_ID,TITLE,SUB_TITLE,TEXT_DESCRIPTION,URL,CREATED,IMAGES,IMAGES_MINI");
        KEYS.put("agenda", "ROW_ID,DATA,TITLE,TEXT_DESCRIPTION,TAG,LOCAL,DESCRIPTION_2,LINK,IMAGE");
        KEYS.put("info", info);
        KEYS.put("files", "ROW_ID,NAME,EXTENSION,LINK,LOCATION,TITLE,TYPE,TAG,DESCRIPTION_2,DESCRIPTION_3");
        KEYS.put("points", "ROW_ID,LATITUDE,LONGITUDE,NOME,DESCRIPTION,THEME_ID,TAG,OPTION_1,OPTION_2,OPTION_3,OPTION_4,IMAGE_THUMB");
        KEYS.put("beacons", "UUID,NAME,MINOR,MAJOR,OPTION1,OPTION2,OPTION3,OPTION4,INFOID");
        KEYS.put("publicity", "ROW_ID,URL,PUB_WEIGHT,PUB_ORDER,DATA_INI,DATA_FIM,ACTIVE,PUB_TYPE,PUB_AUTOCLOSE,IMAGES");
        KEYS.put("categories", "ROW_ID,trials");
        KEYS.put("countries", "ROW_ID,NAME,IMAGE_THUMB");
        KEYS.put("params", "PARAM_ID,EVENT_ID,VALOR_PARAM,DATA_FIM");
        KEYS.put("users", "ROW_ID,NAME,EMAIL,TRACED,PICTURE,X_VARCHAR_1,X_VARCHAR_2,X_VARCHAR_3,FRONTAL,EVENT_ID,LOCATION_ID");
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, List<JSONObject>> store = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;
    private final Object event;
    private long clock;

    /** A refusal with its HTTP status; its message goes out as {"Message": ...}. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackOfficeServer(JSONObject seed) throws IOException {
        event = seed.opt("EVENT_ID");
        long now = tick();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String res = it.next();
            JSONArray rows = seed.optJSONArray(res);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                try {
                    if (!r.has("ROW_ID")) r.put("ROW_ID", nextId(res));
                    if (!r.has("EVENT_ID")) r.put("EVENT_ID", event);
                    if (r.has("PASS")) r.put("PASS", hash(r.getString("PASS")));
                    r.put("_mod", now);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                list(res).add(r);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackOfficeServer start() throws IOException {
        try {
            return new BackOfficeServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backoffice/seed.json")),
                    StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets one key of a stored row (making the row if there is none), so the next sync sends it. */
    public synchronized void update(String resource, String rowId, String key, Object value) {
        try {
            JSONObject r = find(resource, rowId);
            if (r == null) list(resource).add(r = new JSONObject().put("ROW_ID", rowId.matches("\\d+") ? Long.valueOf(rowId) : rowId)
                    .put("EVENT_ID", event));
            r.put(key, value).put("_mod", tick());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes a stored row and keeps a tombstone, so the next sync sends it as deleted. */
    public synchronized void delete(String resource, String rowId) {
        JSONObject r = find(resource, rowId);
        if (r == null) return;
        list(resource).remove(r);
        try {
            JSONObject t = new JSONObject().put("EVENT_ID", r.opt("EVENT_ID")).put("_del", tick());
            if (resource.equals("beacons")) t.put("UUID", r.opt("UUID")).put("MINOR", r.opt("MINOR")).put("MAJOR", r.opt("MAJOR"));
            else t.put("DELETED_ROW_ID", r.opt("ROW_ID"));
            list(resource + "-deletes").add(t);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored rows of a resource, as answered (tombstones are under "resource-deletes"). */
    public synchronized JSONArray records(String resource) {
        JSONArray a = new JSONArray();
        try {
            for (JSONObject r : list(resource)) a.put(out(resource, r));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return a;
    }

    public synchronized void revokeTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            synchronized (this) {
                body = route(ex);
            }
        } catch (Fail f) {
            code = f.code;
            body = message(f.getMessage());
        } catch (Exception e) {
            code = 400;
            body = message(String.valueOf(e));
        }
        if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        boolean file = body instanceof byte[];
        byte[] b = file ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private Object route(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String path = raw.toLowerCase();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String text = read(ex.getRequestBody());
        if (path.equals("token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 86400);
        }
        String[] seg = raw.split("/");
        if (!path.startsWith("api/")) return graph(seg, q);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("(?i)^bearer ", "");
        if (!tokens.contains(auth)) throw new Fail(401, "Authorization has been denied for this request.");

        path = path.substring(4);
        seg = raw.substring(4).split("/");
        String[] low = path.split("/");
        String key = low.length > 1 ? low[0] + "/" + low[1] : path;
        String arg = seg.length > 2 ? seg[2] : null;
        String ev = arg != null ? arg : q.get("event_id");
        JSONObject b = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        for (String[] s : SYNC) if (key.equals(s[0])) return sync(s[1], s[2] == null ? null : q.get(s[2]), q, ev);
        for (String[] s : BY_ID) {
            if (!key.equals(s[0])) continue;
            JSONObject r = need(find(s[1], arg), "No record " + arg);
            return s[2] == null ? out(s[1], r) : copy(r, s[2]);
        }
        switch (key) {
            case "code/getcodesbyuser":
                return answer("codes", rows("codes", null, r -> arg.equals(str(r, "USER_ID"))
                        && (q.get("platform") == null || q.get("platform").equalsIgnoreCase(str(r, "PLATFORM")))));
            case "code/postcode":
                return out("codes", code(b));
            case "feed/feedbyevent":
                return answer("feed", slice(sorted(rows("feed", ev, null)), num(q.get("last"), 0), num(q.get("records"), 20)));
            case "eventinfo/geteventinfobypageandtheme": {
                List<JSONObject> l = rows("info", ev, r -> str(r, "THEME").equalsIgnoreCase(q.get("theme")));
                l.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("ORDER_VALUE", Long.MAX_VALUE))
                        .thenComparingLong(r -> r.optLong("ROW_ID")));
                int n = num(q.get("records"), 20);
                return answer("info", slice(l, num(q.get("page"), 0) * n, n));
            }
            case "eventinfo/postinfo": {
                JSONObject cat = find("infoCategories", b.optString("category"));
                JSONObject r = new JSONObject().put("EVENT_ID", b.opt("event_id")).put("TITLE", b.opt("Title"))
                        .put("TEXT_DESCRIPTION", b.opt("Description")).put("CREATED", now())
                        .put("THEME", cat != null ? cat.opt("NAME") : b.opt("category")).put("lang", b.opt("lang"))
                        .put("CREATED_BY", b.opt("emp_id"));
                if (b.has("Image")) r.put("IMAGES", image(b.getString("Image"))).put("IMAGES_MINI", r.get("IMAGES"));
                return out("info", add("info", r));
            }
            case "eventinfo/postanswer":
                if (find("subcategories", b.optString("question_id")) == null) throw new Fail(400, "Question not found");
                if (b.optString("answer").trim().isEmpty()) throw new Fail(400, "The answer is required");
                return out("answers", add("answers", posted(b, q, arg)));
            case "eventinfo/posttestimony":
                if (b.optString("testimony").trim().isEmpty()) throw new Fail(400, "The testimony is required");
                return out("testimonies", add("testimonies", posted(b, q, arg)));
            case "file/postimage": {
                String name = q.get("name") + "-" + tick() + ".png";
                add("uploads", new JSONObject().put("EVENT_ID", arg).put("NAME", q.get("name")).put("EMP_ID", q.get("emp_id"))
                        .put("FILE", name).put("IMAGE", image(b.getString("image"))));
                return new JSONObject().put("image", url() + "files/" + name);
            }
            case "param/getparamsbyevent":
                return answer("params", rows("params", ev, null));
            case "param/getparambyid":
                return answer("params", rows("params", ev, r -> str(r, "PARAM_ID").equals(q.get("paramID"))));
            case "user/postuser":
            case "user/postusersn": {
                JSONObject u = user(b.opt("EVENT_ID"), b.getString("EMAIL"));
                if (u == null) u = add("users", copy(b, "EVENT_ID,NAME,EMAIL,TRACED,LOCATION_ID,CREATED_BY,PLATFORM,PICTURE"));
                else if (b.has("PICTURE") && (u.isNull("PICTURE") || u.optString("PICTURE").isEmpty()))
                    u.put("PICTURE", b.get("PICTURE")).put("_mod", tick());
                if (b.has("CODE")) code(new JSONObject().put("CODE", b.get("CODE")).put("USER_ID", u.get("ROW_ID"))
                        .put("PLATFORM", b.opt("PLATFORM")).put("EVENT_ID", b.opt("EVENT_ID")).put("CREATED_BY", b.opt("CREATED_BY")));
                return out("users", u);
            }
            case "user/getuserbyregister": {
                if (b.optString("NAME").isEmpty() || b.optString("EMAIL").isEmpty() || b.optString("PASS").isEmpty())
                    throw new Fail(400, "NAME, EMAIL and PASS are required");
                if (user(b.opt("EVENT_ID"), b.getString("EMAIL")) != null) throw new Fail(400, "Email already exist");
                JSONObject u = copy(b, "EVENT_ID,NAME,EMAIL,TRACED,LOCATION_ID,CREATED_BY");
                return out("users", add("users", u.put("PASS", hash(b.getString("PASS")))));
            }
            case "user/loginuser": {
                JSONObject u = need(user(b.opt("EVENT_ID"), b.optString("EMAIL")), "User not found");
                if (!u.has("PASS") || !u.getString("PASS").equals(hash(b.optString("PASSWORD"))))
                    throw new Fail(400, "Wrong email or password");
                return out("users", u);
            }
            case "user/putuserv2": {
                JSONObject u = need(find("users", arg), "User not found");
                JSONObject other = b.has("EMAIL") ? user(u.opt("EVENT_ID"), b.getString("EMAIL")) : null;
                if (other != null && other != u) throw new Fail(400, "Email already exist");
                for (String k : "NAME,EMAIL,PICTURE,TRACED,X_VARCHAR_1,X_VARCHAR_2,X_VARCHAR_3,FRONTAL".split(","))
                    if (b.has(k)) u.put(k, "null".equals(b.optString(k)) ? JSONObject.NULL : b.get(k));
                return out("users", u.put("_mod", tick()));
            }
            case "user/changepassword": {
                JSONObject u = need(find("users", b.optString("userId")), "User not found");
                if (b.optString("pass").isEmpty()) throw new Fail(400, "The password is required");
                return out("users", u.put("PASS", hash(b.getString("pass"))).put("_mod", tick()));
            }
            case "user/getuserbyemail":
                return out("users", need(user(arg, q.get("email")), "User not found"));
            case "user/gettraceuser":
                return new JSONObject().put("result", need(find("users", arg), "User not found").opt("TRACED"));
            case "user/getpublicusersv2":
                return answer("users", rows("users", ev, r -> r.optInt("TRACED", -1) == 0));
            case "user/getpublicuserscoordsv2": {
                JSONArray a = new JSONArray();
                Map<String, JSONObject> last = latest(ev);
                for (JSONObject u : rows("users", ev, r -> r.optInt("TRACED", -1) == 0))
                    if (last.containsKey(str(u, "ROW_ID"))) a.put(coords(out("users", u), last.get(str(u, "ROW_ID"))));
                return a;
            }
            case "user/getuseretlpage": {
                int n = num(q.get("records"), 20);
                return answer("etl", slice(sorted(rows("etl", ev, null)), num(q.get("page"), 0) * n, n));
            }
            case "user/getuseretlident":
                return answer("etl", rows("etl", ev, r -> str(r, q.get("parameter")).equals(q.get("valor"))));
            case "time/posttime":
                return out("coordinates", add("coordinates", copy(b, "USERS_ID,EVENT_ID,LATITUDE,LONGITUDE,CREATED_BY").put("CREATED", now())));
            case "friend/putfriends": {
                JSONArray fs = b.optJSONArray("friends");
                for (int i = 0; fs != null && i < fs.length(); i++) {
                    JSONObject f = fs.getJSONObject(i);
                    List<JSONObject> old = rows("friends", null, r -> str(r, "OWNER_ID").equals(arg) && str(r, "friend_id").equals(str(f, "friend_id")));
                    JSONObject r = old.isEmpty() ? add("friends", new JSONObject()) : old.get(0);
                    r.put("OWNER_ID", Long.valueOf(arg)).put("EVENT_ID", b.opt("EVENT_ID")).put("friend_id", f.get("friend_id"))
                            .put("PICTURE", f.opt("PICTURE")).put("colour", f.opt("colour")).put("_mod", tick());
                }
                return new JSONObject().put("OWNER_ID", Long.valueOf(arg)).put("friends", friends(arg, q.get("eventId"), false));
            }
            case "friend/getfriendsv2":
                return friends(arg, q.get("eventId"), false);
            case "friend/getfriendswithcoordv2":
                return friends(arg, q.get("eventId"), true);
            case "statistic/getstatistics": {
                JSONArray a = new JSONArray();
                List<JSONObject> us = rows("users", ev, null);
                for (JSONObject d : list("districts")) {
                    int n = rows("users", ev, u -> str(u, "LOCATION_ID").equals(str(d, "LOCATION_ID"))).size();
                    a.put(new JSONObject().put("DISTRICT", d.get("DISTRICT"))
                            .put("PERCENTAGE", us.isEmpty() ? 0 : Math.round(1000.0 * n / us.size()) / 10.0));
                }
                return a;
            }
            case "publicity/countclicksandimpressions": {
                JSONArray adds = b.optJSONArray("ADDS"), totals = new JSONArray();
                for (int i = 0; adds != null && i < adds.length(); i++) {
                    JSONObject c = adds.getJSONObject(i), p = find("publicity", str(c, "ROW_ID"));
                    if (p == null) continue;
                    p.put("PRINTS", p.optInt("PRINTS") + c.optInt("PRINTS")).put("CLICKS", p.optInt("CLICKS") + c.optInt("CLICKS"));
                    totals.put(new JSONObject().put("ROW_ID", p.get("ROW_ID")).put("PRINTS", p.get("PRINTS")).put("CLICKS", p.get("CLICKS")));
                }
                return new JSONObject().put("EVENT_ID", b.opt("EVENT_ID")).put("ADDS", totals);
            }
            case "backgrounds/getbackground": {
                List<JSONObject> l = rows("backgrounds", q.get("event_id"), r -> str(r, "ROW_ID").equals(arg));
                if (l.isEmpty()) throw new Fail(404, "No background " + arg);
                return new JSONObject().put("id_image", l.get(0).get("id_image")).put("image", l.get(0).get("image"));
            }
            default:
                throw new Fail(404, "No HTTP resource was found that matches the request URI.");
        }
    }

    /** The Facebook Graph paths (feed, picture, object) and the uploaded files, all without a token. */
    private Object graph(String[] seg, Map<String, String> q) throws JSONException {
        if (seg.length == 2 && seg[0].equalsIgnoreCase("files")) {
            return Base64.getDecoder().decode(need(find("uploads", seg[1], "FILE"), "No file " + seg[1]).getString("IMAGE"));
        }
        // Needs no access token and pages by limit and offset, giving at most a next link; Graph
        // API requires a token, and its feed paging also carries a previous link.
        if (seg.length == 2 && seg[1].equalsIgnoreCase("feed")) {
            List<JSONObject> posts = rows("fbposts", null, r -> str(r, "PAGE_ID").equalsIgnoreCase(seg[0]));
            posts.sort(Comparator.comparing((JSONObject r) -> str(r, "created_time")).reversed());
            int n = num(q.get("limit"), 25), from = num(q.get("offset"), 0);
            JSONObject o = new JSONObject().put("data", answer("fbposts", slice(posts, from, n))), paging = new JSONObject();
            if (from + n < posts.size()) paging.put("next", url() + seg[0] + "/feed?limit=" + n + "&offset=" + (from + n));
            return o.put("paging", paging);
        }
        // Always answers JSON, whatever redirect asks; Graph API by default redirects to the image
        // itself and gives this data object only with redirect=false.
        if (seg.length == 2 && seg[1].equalsIgnoreCase("picture")) {
            JSONObject page = need(rows("fbpages", null, r -> str(r, "id").equalsIgnoreCase(seg[0])).stream().findFirst().orElse(null),
                    "Unknown page " + seg[0]);
            return new JSONObject().put("data", new JSONObject().put("url", out("fbpages", page).opt("picture")).put("is_silhouette", false));
        }
        // Ignores any fields parameter and gives just source and id; Graph API answers with the
        // fields that were asked for.
        if (seg.length == 1) {
            JSONObject post = need(find("fbposts", seg[0], "object_id"), "Unknown object " + seg[0]);
            return new JSONObject().put("source", out("fbposts", post).opt("source")).put("id", seg[0]);
        }
        // Graph paths fail here as {"Message": ...} through handle; Graph API reports its errors
        // inside an error object.
        throw new Fail(404, "Unknown path");
    }

    /** A sync answer: rows changed and rows deleted after "date", a page of them, and the server's time as the next date. */
    private JSONObject sync(String res, String theme, Map<String, String> q, String ev) throws JSONException {
        long since = parse(q.get("date"));
        String filter = theme == null ? null : theme.replaceAll("(?i)(SUBCATS)+$", "");
        List<JSONObject> l = sorted(rows(res, ev, r -> r.optLong("_mod") > since && (filter == null || filter.equalsIgnoreCase(str(r, "THEME")))));
        if (q.containsKey("page")) {
            int n = num(q.get("records"), 20);
            l = slice(l, num(q.get("page"), 0) * n, n);
        }
        JSONArray up = new JSONArray(), del = new JSONArray();
        for (JSONObject r : l) {
            JSONObject o = out(res, r);
            o.remove("FILE");
            if ("true".equals(q.get("thumbnailsOnly"))) o.put("IMAGES", JSONObject.NULL);
            up.put(res.equals("subcategories") ? new JSONObject().put("subcat", o) : o);
        }
        for (JSONObject t : rows(res + "-deletes", ev, r -> r.optLong("_del") > since)) del.put(out(null, t));
        return new JSONObject().put("deletes", del).put("updates", up).put("date", DATE.format(Instant.ofEpochMilli(tick())));
    }

    private JSONArray friends(String owner, String ev, boolean withCoords) throws JSONException {
        JSONArray a = new JSONArray();
        Map<String, JSONObject> last = latest(ev);
        for (JSONObject f : sorted(rows("friends", ev, r -> str(r, "OWNER_ID").equals(owner)))) {
            JSONObject u = find("users", str(f, "friend_id")), o = out("friends", f);
            if (u != null) o.put("NAME", u.opt("NAME"));
            if (!withCoords) a.put(o);
            else if (u != null && u.optInt("TRACED", -1) == 0 && last.containsKey(str(u, "ROW_ID")))
                a.put(coords(o, last.get(str(u, "ROW_ID"))));
        }
        return a;
    }

    private static JSONObject coords(JSONObject o, JSONObject c) throws JSONException {
        return o.put("USERS_ID", c.opt("USERS_ID")).put("LATITUDE", c.opt("LATITUDE")).put("LONGITUDE", c.opt("LONGITUDE"))
                .put("CREATED", c.opt("CREATED"));
    }

    /** The latest stored coordinate of each user of the event. */
    private Map<String, JSONObject> latest(String ev) {
        Map<String, JSONObject> m = new LinkedHashMap<>();
        for (JSONObject c : rows("coordinates", ev, null)) m.put(str(c, "USERS_ID"), c);
        return m;
    }

    /** Upserts a push code by CODE. */
    private JSONObject code(JSONObject b) throws JSONException {
        if (b.isNull("CODE")) throw new Fail(400, "CODE is required");
        JSONObject r = find("codes", b.getString("CODE"), "CODE");
        if (r == null) r = add("codes", new JSONObject().put("CREATED", now()));
        for (String k : "CODE,USER_ID,PLATFORM,EVENT_ID,CREATED_BY".split(",")) if (b.has(k)) r.put(k, b.get(k));
        return r.put("_mod", tick());
    }

    private JSONObject posted(JSONObject b, Map<String, String> q, String ev) throws JSONException {
        return b.put("EVENT_ID", Long.valueOf(ev)).put("category", q.get("category")).put("lang", q.get("lang")).put("CREATED", now());
    }

    private JSONObject user(Object ev, String email) {
        List<JSONObject> l = rows("users", String.valueOf(ev), r -> str(r, "EMAIL").equalsIgnoreCase(email));
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject add(String res, JSONObject r) throws JSONException {
        if (!r.has("ROW_ID")) r.put("ROW_ID", nextId(res));
        if (r.isNull("EVENT_ID")) r.put("EVENT_ID", event);
        list(res).add(r.put("_mod", tick()));
        return r;
    }

    private long nextId(String res) {
        long id = 0;
        for (JSONObject o : list(res)) id = Math.max(id, o.optLong("ROW_ID"));
        return id + 1;
    }

    /** A row as answered: no internal keys nor password, "files/..." made a URL of this server, missing keys as null. */
    private JSONObject out(String res, JSONObject r) throws JSONException {
        JSONObject o = new JSONObject();
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = r.get(k);
            if (k.startsWith("_") || k.equals("PASS")) continue;
            o.put(k, v instanceof String && ((String) v).startsWith("files/") ? url() + v : v);
        }
        if (res != null && KEYS.containsKey(res))
            for (String k : KEYS.get(res).split(",")) if (!o.has(k)) o.put(k, k.equals("trials") ? new JSONArray() : JSONObject.NULL);
        return o;
    }

    private JSONArray answer(String res, List<JSONObject> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject r : l) a.put(out(res, r));
        return a;
    }

    private List<JSONObject> list(String res) {
        return store.computeIfAbsent(res, k -> new ArrayList<>());
    }

    private List<JSONObject> rows(String res, String ev, Predicate<JSONObject> p) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : list(res)) if ((ev == null || ev.equals(str(r, "EVENT_ID"))) && (p == null || p.test(r))) l.add(r);
        return l;
    }

    private static List<JSONObject> sorted(List<JSONObject> l) {
        l.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("_mod")).thenComparingLong(r -> r.optLong("ROW_ID")));
        return l;
    }

    private static List<JSONObject> slice(List<JSONObject> l, int from, int n) {
        int a = Math.min(l.size(), Math.max(0, from));
        return l.subList(a, Math.min(l.size(), a + Math.max(0, n)));
    }

    private JSONObject find(String res, String id) {
        return find(res, id, "ROW_ID");
    }

    private JSONObject find(String res, String id, String key) {
        for (JSONObject r : list(res)) if (str(r, key).equals(id)) return r;
        return null;
    }

    private static <T> T need(T r, String message) {
        if (r == null) throw new Fail(404, message);
        return r;
    }

    private static JSONObject copy(JSONObject b, String keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys.split(",")) if (b.has(k)) r.put(k, b.get(k));
        return r;
    }

    private static String str(JSONObject r, String k) {
        return String.valueOf(r.opt(k));
    }

    private static int num(String s, int fallback) {
        return s == null || !s.matches("-?\\d+") ? fallback : Integer.parseInt(s);
    }

    /** Base64 as sent by the app (with line breaks), checked and kept in one line. */
    private static String image(String b64) {
        String s = b64.replaceAll("\\s", "");
        Base64.getDecoder().decode(s);
        return s;
    }

    /** A time stamp that never repeats, so a row changed after an answer is always newer than that answer's date. */
    private synchronized long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private String now() {
        return DATE.format(Instant.ofEpochMilli(tick())).substring(0, 19);
    }

    /** Reads yyyy-MM-dd'T'HH:mm:ss[.SSS][Z] as UTC; no date means from the start. */
    private static long parse(String date) {
        if (date == null) return 0;
        try {
            return LocalDateTime.parse(date.replaceAll("Z$", "")).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad date " + date);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            String v = i < 0 ? "" : kv.substring(i + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignored) {
                // a stray % stays as sent
            }
            q.put(i < 0 ? kv : kv.substring(0, i), v);
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String hash(String pass) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject message(String m) {
        try {
            return new JSONObject().put("Message", m);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
