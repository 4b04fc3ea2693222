/*
 * Stand-in backend (for running and testing on this machine): makes and checks the access tokens
 * that the stand-in signalling server accepts in AUTHEN. A token is JWT-shaped:
 * base64url(header).base64url(payload).base64url(signature), with header {"alg":"HS256","typ":"JWT"},
 * a payload carrying "userId", "exp" (epoch seconds) and optionally "projectId", and an HMAC-SHA256
 * signature over "header.payload" with the stand-in's secret (system property backend.tokenSecret).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Tokens {

    public static final String DEFAULT_SECRET = "milatro-stand-in-secret";

    // AUTHEN r codes, as the SDK's ConnectTask maps them.
    public static final int OK = 0;
    public static final int MISSING = 1;
    public static final int CANNOT_DECODE = 2;
    public static final int BAD_FORMAT = 3;
    public static final int NOT_HS256 = 4;
    public static final int EXPIRED = 6;
    public static final int PAYLOAD_INCORRECT = 7;
    public static final int INVALID_SIGNATURE = 10;

    private Tokens() {
    }

    public static String secret() {
        return System.getProperty("backend.tokenSecret", DEFAULT_SECRET);
    }

    /** A valid token for userId that expires at exp (epoch seconds). */
    public static String issue(String userId, long exp) {
        return sign(Json.obj("alg", "HS256", "typ", "JWT"), Json.obj("userId", userId, "exp", exp));
    }

    /** A valid token for userId in the given project that expires at exp (epoch seconds). */
    public static String issue(String userId, long exp, int projectId) {
        return sign(Json.obj("alg", "HS256", "typ", "JWT"),
                Json.obj("userId", userId, "exp", exp, "projectId", projectId));
    }

    /** A valid token for userId that expires validForSeconds from now. */
    public static String issueValidFor(String userId, long validForSeconds) {
        return issue(userId, System.currentTimeMillis() / 1000 + validForSeconds);
    }

    /** Signs any header and payload with the stand-in's secret (tests use it for odd tokens). */
    public static String sign(Map<String, Object> header, Map<String, Object> payload) {
        String signingInput = encode(Json.write(header).getBytes(StandardCharsets.UTF_8)) + "."
                + encode(Json.write(payload).getBytes(StandardCharsets.UTF_8));
        return signingInput + "." + encode(hmac(signingInput));
    }

    /** The outcome of checking a token: r is one of the codes above. */
    public static final class Check {
        public final int r;
        public final String message;
        public final String userId;
        public final Integer projectId;

        Check(int r, String message, String userId, Integer projectId) {
            this.r = r;
            this.message = message;
            this.userId = userId;
            this.projectId = projectId;
        }
    }

    public static Check check(String token) {
        if (token == null || token.isEmpty()) {
            return fail(MISSING, "Access token is missing.");
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return fail(BAD_FORMAT, "Access token must have three parts.");
        }
        byte[] headerBytes;
        byte[] payloadBytes;
        byte[] signature;
        try {
            headerBytes = decode(parts[0]);
            payloadBytes = decode(parts[1]);
            signature = decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return fail(CANNOT_DECODE, "Access token can not be decoded.");
        }
        Map<String, Object> header = Json.parseObject(new String(headerBytes, StandardCharsets.UTF_8));
        Map<String, Object> payload = Json.parseObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (header == null || payload == null) {
            return fail(BAD_FORMAT, "Access token header and payload must be JSON objects.");
        }
        if (!"HS256".equals(header.get("alg"))) {
            return fail(NOT_HS256, "HS256 must be used to generate the access token.");
        }
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) {
            return fail(INVALID_SIGNATURE, "Invalid signature.");
        }
        Object userId = payload.get("userId");
        if (!(userId instanceof String) || ((String) userId).isEmpty()) {
            return fail(BAD_FORMAT, "Access token payload has no userId.");
        }
        Object exp = payload.get("exp");
        if (!(exp instanceof Number)) {
            return fail(PAYLOAD_INCORRECT, "Access token payload has no exp.");
        }
        if (((Number) exp).longValue() <= System.currentTimeMillis() / 1000) {
            return fail(EXPIRED, "Access token is expired.");
        }
        Integer projectId = payload.containsKey("projectId") ? Json.getInt(payload, "projectId", 0) : null;
        return new Check(OK, "", (String) userId, projectId);
    }

    private static Check fail(int r, String message) {
        return new Check(r, message, null, null);
    }

    static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Base64url, padded or not; plain base64 is accepted too, as many JWT libraries do. */
    private static byte[] decode(String part) {
        String s = part.replace('+', '-').replace('/', '_');
        while (s.endsWith("=")) {
            s = s.substring(0, s.length() - 1);
        }
        return Base64.getUrlDecoder().decode(s);
    }

    static byte[] hmac(String input) {
        return hmac("HmacSHA256", secret(), input);
    }

    static byte[] hmac(String algorithm, String key, String input) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
