/*
 * Stand-in backend (for running and testing on this machine): a stand-in for the softphone app's
 * account and portal API, served by ApiServer under each path prefix the app's URLs name.
 * - account/register {"phone"} sends a 4-digit one-time code as an SMS gateway would: the code is
 *   printed ("[stand-in SMS]") and kept in an outbox that a run reads with sentCode(phone).
 * - account/confirm {"phone","code"} answers the account's auth token; a new token replaces the
 *   account's earlier one. A code is good once, for backend.codeValidSeconds (default 300).
 * - account/login {"portal_id"} answers the portal's call token (an access token for the
 *   portal's project, see Tokens), its expiry, project id and hotlines.
 * - hotline {"hotline"} answers the portals that own the number.
 * login and hotline need the X-MILATRO-AUTH header. r codes: 0 done; 1 bad input, wrong code or
 * unknown portal; -2 an expired code, or an auth token this server did not issue or has replaced;
 * 3 no portal owns the hotline. Portals and hotlines come from the data file backend.portals
 * (default stubs/backend/portals.json).
 */
package backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

public class Portals {

    private static final String[] PREFIXES = {"", "/public_html", "/softphone-api/public_html", "/softphone-new-api/public_html"};
    /** The last code sent to each phone number or e-mail address. */
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, Object>> portals = new ArrayList<>();
    /** account -> {code, expiry in ms} of the code waiting for confirm. */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();
    /** auth token -> account, and account -> its current auth token. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    Portals() throws IOException {
        Path file = Path.of(System.getProperty("backend.portals", "stubs/backend/portals.json"));
        for (Object portal : (List<Object>) Json.parseObject(Files.readString(file)).get("portals")) {
            portals.add((Map<String, Object>) portal);
        }
    }

    public static void install(ApiServer api) {
        Portals p;
        try {
            p = new Portals();
        } catch (IOException e) {
            throw new IllegalStateException("Portal data file not readable", e);
        }
        for (String prefix : PREFIXES) {
            api.route(prefix + "/account/register", ex -> reply(ex, p.register(ApiServer.readJson(ex))));
            api.route(prefix + "/account/confirm", ex -> reply(ex, p.confirm(ApiServer.readJson(ex))));
            api.route(prefix + "/account/login", ex -> reply(ex, p.login(ex, ApiServer.readJson(ex))));
            api.route(prefix + "/hotline", ex -> reply(ex, p.hotline(ex, ApiServer.readJson(ex))));
        }
    }

    /** The last one-time code sent to phone (a number or an e-mail address), or null. */
    public static String sentCode(String phone) {
        return OUTBOX.get(phone);
    }

    private Map<String, Object> register(Map<String, Object> body) {
        String phone = Json.getString(body, "phone");
        if (phone == null || !(phone.matches("[0-9]+") || phone.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            return Json.obj("r", 1, "message", "Not a phone number or e-mail address");
        }
        String code = String.format("%04d", random.nextInt(10000));
        long expiry = System.currentTimeMillis() + Long.getLong("backend.codeValidSeconds", 300) * 1000;
        pending.put(phone, new String[] {code, String.valueOf(expiry)});
        OUTBOX.put(phone, code);
        System.out.println("[stand-in SMS] to " + phone + ": your code is " + code);
        return Json.obj("r", 0, "message", "Code sent");
    }

    private Map<String, Object> confirm(Map<String, Object> body) {
        String phone = Json.getString(body, "phone");
        String[] code = phone == null ? null : pending.get(phone);
        if (code == null || !code[0].equals(Json.getString(body, "code"))) {
            return Json.obj("r", 1, "message", "Wrong code");
        }
        pending.remove(phone);
        if (Long.parseLong(code[1]) < System.currentTimeMillis()) {
            return Json.obj("r", -2, "message", "Code expired");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = Tokens.encode(bytes);
        String old = sessions.put(phone, token);
        if (old != null) {
            tokens.remove(old);
        }
        tokens.put(token, phone);
        return Json.obj("r", 0, "data", Json.obj("auth_token", token));
    }

    private Map<String, Object> login(HttpExchange ex, Map<String, Object> body) {
        String account = account(ex);
        if (account == null) {
            return Json.obj("r", -2, "message", "Auth token not valid");
        }
        Map<String, Object> portal = portal(Json.getString(body, "portal_id"));
        if (portal == null) {
            return Json.obj("r", 1, "message", "No such portal");
        }
        int projectId = Json.getInt(portal, "project_id", 0);
        long exp = System.currentTimeMillis() / 1000 + Long.getLong("backend.tokenValidSeconds", 86400);
        return Json.obj("r", 0, "data", Json.obj("call_token", Tokens.issue(account, exp, projectId),
                "expire_time", exp, "project_id", projectId, "hotline", portal.get("hotlines")));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> hotline(HttpExchange ex, Map<String, Object> body) {
        if (account(ex) == null) {
            return Json.obj("r", -2, "message", "Auth token not valid");
        }
        String number = national(Json.getString(body, "hotline"));
        List<Object> owners = new ArrayList<>();
        for (Map<String, Object> portal : portals) {
            for (Object hotline : (List<Object>) portal.get("hotlines")) {
                if (national(Json.getString((Map<String, Object>) hotline, "number")).equals(number)) {
                    owners.add(Json.obj("portal_id", portal.get("id"), "portal_domain", portal.get("domain"),
                            "portal_name", portal.get("name")));
                    break;
                }
            }
        }
        return owners.isEmpty() ? Json.obj("r", 3, "message", "No portal owns this hotline")
                : Json.obj("r", 0, "data", owners);
    }

    private String account(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-MILATRO-AUTH");
        return token == null ? null : tokens.get(token);
    }

    private Map<String, Object> portal(String id) {
        for (Map<String, Object> portal : portals) {
            if (portal.get("id").equals(id)) {
                return portal;
            }
        }
        return null;
    }

    /** A number in its national form: no spaces, and 0 in place of the country code 84. */
    private static String national(String number) {
        String n = number == null ? "" : number.replaceAll("\\s+", "").replaceFirst("^\\+", "");
        return n.startsWith("84") ? "0" + n.substring(2) : n;
    }

    private static void reply(HttpExchange ex, Map<String, Object> body) throws IOException {
        ApiServer.sendJson(ex, 200, body);
    }
}
