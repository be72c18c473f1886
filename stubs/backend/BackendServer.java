// Stand-in for the SDK's backend server (not the real service): a small in-memory HTTP server on
// the JDK's com.sun.net.httpserver for tests, the example and local runs. It serves the app config,
// logs members in by platform id, answers conflict checks, and keeps consents and error reports.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Paths: /config/android/{appId}.json (AES-encrypted config), /auth/login/platform,
 * /auth/conflict, /member/advertise, /log/firebase; anything else is 404.
 * API answers are {"result_code":0, "result_msg":"...", "value":{...}}.
 */
public class BackendServer {
    private final String appId;
    private final String appSecret;
    private final String[] signatures;
    private final HttpServer server;

    private final Map<String, Member> membersByPlatformId = new HashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> membersByToken = new HashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> consents = new ArrayList<>();

    private String lastPath;
    private Map<String, String> lastQuery;
    private Map<String, String> lastHeaders;

    private static class Member {
        final long memberId;
        final String regPath;
        String email = "";
        String nickname = "";
        final Set<String> googleIds = new HashSet<>();
        final Set<String> playGamesIds = new HashSet<>();

        Member(long memberId, String regPath) {
            this.memberId = memberId;
            this.regPath = regPath;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("member_id", memberId);
            json.addProperty("email", email);
            json.addProperty("reg_path", regPath);
            return json;
        }
    }

    /** Starts on 127.0.0.1 with a free port; signatures are the app config's signature list. */
    public BackendServer(String appId, String appSecret, String... signatures) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.signatures = signatures;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String getLastPath() {
        return lastPath;
    }

    public synchronized Map<String, String> getLastQuery() {
        return lastQuery;
    }

    /** The last request's headers (first value of each), names matched case-insensitively. */
    public synchronized Map<String, String> getLastHeaders() {
        return lastHeaders;
    }

    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Map<String, String>> getConsents() {
        return new ArrayList<>(consents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        synchronized (this) {
            lastPath = exchange.getRequestURI().getPath();
            lastQuery = parseQuery(exchange.getRequestURI().getRawQuery());
            lastHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> lastHeaders.put(name, values.get(0)));
            try {
                body = route(lastPath);
                if (body == null) {
                    status = 404;
                    body = ("no such path: " + lastPath).getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer's body, or null for an unknown path. */
    private byte[] route(String path) throws Exception {
        if (path.equals("/config/android/" + appId + ".json")) {
            return encrypt(configJson());
        }
        JsonObject answer;
        switch (path) {
        case "/auth/login/platform":
            answer = login(lastQuery, lastHeaders);
            break;
        case "/auth/conflict":
            answer = conflict(lastQuery, lastHeaders);
            break;
        case "/member/advertise":
            answer = advertise(lastQuery, lastHeaders);
            break;
        case "/log/firebase":
            reports.add(lastQuery);
            answer = answer(0, "reported", new JsonObject());
            break;
        default:
            return null;
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String configJson() {
        JsonObject check = new JsonObject();
        check.add("signatures", new Gson().toJsonTree(signatures));
        JsonObject config = new JsonObject();
        config.add("check", check);
        return config.toString();
    }

    private JsonObject login(Map<String, String> query, Map<String, String> headers) {
        if (!appId.equals(headers.get("app_id"))) {
            return answer(1001, "unknown app", null);
        }
        String platform = query.get("platform_cd");
        String platformId = query.get("platform_id");
        if (platform == null || platformId == null || platformId.isEmpty()) {
            return answer(1003, "platform_cd and platform_id are required", null);
        }
        JsonObject token = null;
        if ("FIREBASE".equals(platform)) {
            token = decodeJwtPayload(query.get("id_token"));
            if (token == null || !platformId.equals(token.has("user_id") ? token.get("user_id").getAsString() : null)) {
                return answer(1004, "id_token does not belong to platform_id", null);
            }
        }
        Member member = membersByPlatformId.get(platform + ":" + platformId);
        if (member == null) {
            member = new Member(1000 + members.size() + 1, platform);
            members.add(member);
            membersByPlatformId.put(platform + ":" + platformId, member);
        }
        if ("PLAYGAME".equals(platform)) {
            member.playGamesIds.add(platformId);
        }
        if (token != null) {
            if (token.has("email")) {
                member.email = token.get("email").getAsString();
            }
            JsonObject identities = token.has("firebase")
                    ? token.getAsJsonObject("firebase").getAsJsonObject("identities") : new JsonObject();
            member.googleIds.clear();
            member.playGamesIds.clear();
            addAll(member.googleIds, identities.get("google.com"));
            addAll(member.playGamesIds, identities.get("playgames.google.com"));
        }
        if (query.get("nickname") != null) {
            member.nickname = query.get("nickname");
        }
        String accessToken = UUID.randomUUID().toString();
        membersByToken.put(accessToken, member);
        String deviceId = headers.get("cp-ud");
        JsonObject value = member.toJson();
        value.addProperty("nickname", member.nickname);
        value.addProperty("platform_cd", platform);
        value.addProperty("access_token", accessToken);
        value.addProperty("udid", deviceId == null || deviceId.isEmpty() ? "udid-" + member.memberId : deviceId);
        return answer(0, "login", value);
    }

    private JsonObject conflict(Map<String, String> query, Map<String, String> headers) {
        if (!appId.equals(headers.get("app_id"))) {
            return answer(1001, "unknown app", null);
        }
        String platformId = query.get("platform_id");
        boolean google = "GOOGLE".equals(query.get("platform_cd"));
        JsonArray list = new JsonArray();
        for (Member member : members) {
            if ((google ? member.googleIds : member.playGamesIds).contains(platformId)) {
                list.add(member.toJson());
            }
        }
        JsonObject value = new JsonObject();
        value.add("conflict_list", list);
        return answer(0, "conflict checked", value);
    }

    private JsonObject advertise(Map<String, String> query, Map<String, String> headers) {
        Member member = membersByToken.get(headers.get("access_token"));
        if (member == null) {
            return answer(1002, "invalid access token", null);
        }
        Map<String, String> consent = new LinkedHashMap<>();
        consent.put("member_id", String.valueOf(member.memberId));
        consent.put("advertise_yn", query.get("advertise_yn"));
        consent.put("advertise_night_yn", query.get("advertise_night_yn"));
        consent.put("agree_time", String.valueOf(System.currentTimeMillis() / 1000L));
        consents.add(consent);
        return answer(0, "consent kept", new Gson().toJsonTree(consent).getAsJsonObject());
    }

    private static JsonObject answer(int code, String message, JsonObject value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result_code", code);
        answer.addProperty("result_msg", message);
        answer.add("value", value == null ? new JsonObject() : value);
        return answer;
    }

    private static void addAll(Set<String> ids, JsonElement array) {
        if (array != null && array.isJsonArray()) {
            array.getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
        }
    }

    /** The payload of an unsigned JWT (header.payload.sig, base64url); null if it is not one. */
    private static JsonObject decodeJwtPayload(String jwt) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
            return JsonParser.parseString(payload).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Base64 of IV(16) + AES/CBC/PKCS5Padding ciphertext, key = SHA-256 of the secret. */
    private byte[] encrypt(String json) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(appSecret.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encode(out);
    }
}
