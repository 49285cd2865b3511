/*
 * Part of a stand-in for the outside servers the app calls (the movie API, the user server, the
 * movie listing pages and the poster images); test tooling, not part of the app. This class
 * plays the user server: verify-code images, register, login and each user's app rows, all
 * kept in memory.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import java.util.*;
import stubs.server.StandInServer.Request;
import stubs.server.StandInServer.Response;

/**
 * Routes each request on the last segment of the s query parameter, with trailing slashes and a
 * .html suffix stripped; any other path gives 404. A verify call stores a fresh four-digit code
 * under the PHPSESSID cookie, issuing a new session when the cookie is absent or unknown, and
 * returns the code drawn as a PNG. Register and login each use up that code, even when it does not
 * match, so every attempt needs a new verify call. Uploaded app rows are stored per user by
 * package name, with a later row replacing an earlier one. The package-level getters expose the
 * codes, the upload count and the stored rows.
 */
final class UserServer {
    private static final String HTML = "text/html; charset=utf-8";
    private static final Map<Character, String> ESCAPES =
            Map.of('"', "\\\"", '\\', "\\\\", '/', "\\/", '\n', "\\n", '\r', "\\r", '\t', "\\t");
    private static final Gson ROWS =
            new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /** 5x7 digits 0-9, one int per row, bit 4 is the leftmost pixel. */
    private static final int[][] FONT = {
            {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
            {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
            {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
            {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
            {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C}};

    private record User(int uid, String name, String password, String email, Map<String, JsonObject> apps) {}

    // All state is guarded by this; requests are handled one at a time.
    private final Map<String, String> codes = new HashMap<>(); // session id -> current code, "" once used
    private final Map<String, User> users = new HashMap<>();
    private String latestCode;
    private int uploadCount;

    synchronized Response handle(Request r) {
        if (!r.path.equals("/onethink/index.php")) {
            return Response.notFound();
        }
        String s = r.query.getOrDefault("s", "").replaceAll("/+$", "");
        switch (s.substring(s.lastIndexOf('/') + 1).replaceAll("\\.html$", "")) {
            case "verify": return verify(r);
            case "registerMobile": return register(r, r.form());
            case "loginMobile": return login(r, r.form());
            case "getUserAppsInfo": return appsInfo(r);
            case "updateUserAppsInfo": return updateAppsInfo(r);
            default: return Response.notFound();
        }
    }

    private Response verify(Request r) {
        String session = cookie(r, "PHPSESSID");
        boolean fresh = session == null || !codes.containsKey(session);
        if (fresh) {
            session = StandInServer.randomHex(13);
        }
        latestCode = String.format("%04d", StandInServer.RANDOM.nextInt(10000));
        codes.put(session, latestCode);
        Response response = Response.of(200, "image/png", codeImage(latestCode));
        return fresh ? response.header("Set-Cookie", "PHPSESSID=" + session + "; path=/") : response;
    }

    /** Checks the verify field against the session's code, using the code up either way. */
    private boolean takeCode(Request r, Map<String, String> form) {
        String session = cookie(r, "PHPSESSID");
        String expected = session == null ? null : codes.get(session);
        if (expected != null) {
            codes.put(session, "");
        }
        String given = form.getOrDefault("verify", "").trim();
        return expected != null && !expected.isEmpty() && expected.equalsIgnoreCase(given);
    }

    private Response register(Request r, Map<String, String> form) {
        String name = form.getOrDefault("username", "").trim();
        String password = form.getOrDefault("password", "");
        String email = form.getOrDefault("email", "").trim();
        String error = !takeCode(r, form) ? "验证码输入错误！"
                : name.isEmpty() ? "用户名不能为空！"
                : password.isEmpty() || !password.equals(form.get("repassword")) ? "密码和重复密码不一致！"
                : users.containsKey(name) ? "用户名被占用！"
                : !email.contains("@") ? "邮箱格式不正确！"
                : null;
        if (error == null) {
            users.put(name, new User(users.size() + 1, name, password, email, new LinkedHashMap<>()));
        }
        return Response.of(200, HTML, quoted(error == null ? "注册成功" : error));
    }

    private Response login(Request r, Map<String, String> form) {
        if (!takeCode(r, form)) {
            return Response.of(200, HTML, quoted("验证码输入错误！"));
        }
        User user = users.get(form.getOrDefault("username", "").trim());
        if (user == null || !user.password().equals(form.get("password"))) {
            return Response.of(200, HTML, quoted("用户名或密码错误！"));
        }
        return Response.of(200, HTML, "[" + user.uid() + "," + quoted(user.name()) + "," + quoted(user.email()) + "]");
    }

    private Response appsInfo(Request r) {
        JsonObject body = parseObject(r);
        if (body == null) {
            return Response.of(400, HTML, quoted("请求格式错误！"));
        }
        User user = users.get(string(body, "username"));
        JsonArray rows = new JsonArray();
        for (JsonObject app : user == null ? List.<JsonObject>of() : user.apps().values()) {
            JsonObject row = new JsonObject();
            row.addProperty("app_package_name", string(app, "package_name"));
            row.add("is_favorite", app.has("is_favorite") ? app.get("is_favorite") : new JsonPrimitive(0));
            row.add("use_count", app.has("use_count") ? app.get("use_count") : new JsonPrimitive(0));
            rows.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.add("favoriteAppsInfo", rows);
        return Response.of(200, "application/json; charset=utf-8", answer.toString());
    }

    private Response updateAppsInfo(Request r) {
        JsonObject body = parseObject(r);
        JsonElement info = body == null ? null : body.get("user_apps_info");
        JsonElement apps = info != null && info.isJsonObject() ? info.getAsJsonObject().get("apps_info") : null;
        if (info == null || !info.isJsonObject() || (apps != null && !apps.isJsonArray() && !apps.isJsonNull())) {
            return Response.of(400, HTML, quoted("请求格式错误！"));
        }
        User user = users.get(string(info.getAsJsonObject(), "username"));
        if (user == null) {
            return Response.of(403, HTML, quoted("用户不存在！"));
        }
        for (JsonElement app : apps != null && apps.isJsonArray() ? apps.getAsJsonArray() : new JsonArray()) {
            String pkg = app.isJsonObject() ? string(app.getAsJsonObject(), "package_name") : null;
            if (pkg != null) {
                user.apps().put(pkg, app.getAsJsonObject()); // a later upload replaces the row
            }
        }
        uploadCount++;
        return Response.of(200, HTML, quoted("更新成功"));
    }

    synchronized String getVerifyCode(String session) {
        String code = codes.get(session);
        return code == null || code.isEmpty() ? null : code;
    }

    synchronized String getLatestVerifyCode() {
        return latestCode;
    }

    synchronized int getUploadCount() {
        return uploadCount;
    }

    synchronized List<Map<String, Object>> getUploadedApps(String username) {
        User user = users.get(username);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonObject app : user == null ? List.<JsonObject>of() : user.apps().values()) {
            rows.add(ROWS.fromJson(app, new TypeToken<Map<String, Object>>() {}.getType()));
        }
        return rows;
    }

    private static JsonObject parseObject(Request r) {
        try {
            JsonElement e = new Gson().fromJson(r.bodyText(), JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String cookie(Request r, String name) {
        for (String part : r.headers.getOrDefault("cookie", "").split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
                return kv[1];
            }
        }
        return null;
    }

    /** A JSON string the way the user server writes it: slashes escaped, every non-ASCII char as \\uxxxx. */
    static String quoted(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            String escaped = ESCAPES.get(c);
            if (escaped == null) {
                escaped = c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c);
            }
            b.append(escaped);
        }
        return b.append('"').toString();
    }

    /** 100x40 PNG of the code: 5x7 digits scaled x4, dark blue on cream. */
    private static byte[] codeImage(String code) {
        int width = 100, scale = 4;
        int[] pixels = new int[width * 40];
        Arrays.fill(pixels, 0xF2EFE6);
        for (int i = 0; i < code.length(); i++) {
            int[] glyph = FONT[code.charAt(i) - '0'];
            for (int y = 0; y < 7 * scale; y++) {
                for (int x = 0; x < 5 * scale; x++) {
                    if ((glyph[y / scale] >> (4 - x / scale) & 1) != 0) {
                        pixels[(6 + y) * width + 4 + i * 24 + x] = 0x1E2A5A;
                    }
                }
            }
        }
        return StandInServer.png(width, 40, pixels);
    }
}
