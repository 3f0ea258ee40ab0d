/*
 * Validates and reads the runtime_policy object in license claims: maxSpan checks its exact shape
 * and derives the allowed lease span in seconds, mode and heartbeat read it unchecked with
 * defaults, and fields requires exactly the known claim keys.
 */
package zaltavel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class RuntimePolicy {
    static String mode(Map<String, Object> claims) {
        return claims.containsKey("runtime_policy")
            ? Json.text(Json.object(claims.get("runtime_policy")), "offline_mode")
            : "limited";
    }

    static int heartbeat(Map<String, Object> claims, int defaultSeconds) {
        return claims.containsKey("runtime_policy")
            ? (int) Json.number(Json.object(claims.get("runtime_policy")), "heartbeat_seconds")
            : defaultSeconds;
    }

    static long maxSpan(Map<String, Object> claims) {
        if (!claims.containsKey("runtime_policy")) return 86400L;
        Map<String, Object> policy = Json.object(claims.get("runtime_policy"));
        // A missing or extra policy key is rejected.
        if (!policy.keySet().equals(Set.of("offline_mode", "heartbeat_seconds", "offline_seconds"))) {
            throw new IllegalArgumentException("invalid runtime policy");
        }
        String mode = Json.text(policy, "offline_mode");
        long heartbeat = Json.number(policy, "heartbeat_seconds");
        long offline = Json.number(policy, "offline_seconds");
        // A heartbeat of 0 is allowed; any other value must lie between 10 and 86400.
        if (heartbeat != 0 && (heartbeat < 10 || heartbeat > 86400))
            throw new IllegalArgumentException("invalid heartbeat interval");
        if (mode.equals("permanent") && offline == 0) {
            // Span up to 9999-12-31T23:59:59Z
            return 253402300799L - Json.number(claims, "issued_at");
        }
        if (mode.equals("none") && offline == 0) {
            // For example, a 60 second heartbeat gives 60 + 69 / 10 + 30 = 60 + 6 + 30 = 96
            // seconds, that is, the heartbeat plus a rounded-up tenth plus 30.
            return heartbeat == 0 ? 10L : heartbeat + (heartbeat + 9) / 10 + 30;
        }
        // Limited mode needs an offline window of 1 to 31536000 seconds; every other combination
        // of mode and value falls through to the error.
        if (mode.equals("limited") && offline >= 1 && offline <= 31536000)
            return offline;
        throw new IllegalArgumentException("invalid runtime policy");
    }

    static boolean fields(Map<String, Object> claims) {
        Set<String> expected = new HashSet<>(Set.of(
            "version", "key_id", "tenant_id", "product_id", "license_id", "device_id", "activation_id",
            "mode", "features", "max_devices", "issued_at", "expires_at"
        ));
        if (claims.containsKey("runtime_policy"))
            expected.add("runtime_policy");
        for (String field : new String[]{"capabilities", "offline_request_id"}) {
            if (claims.containsKey(field))
                expected.add(field);
        }
        // Optional keys join the expected set only when present, so a missing required key or any
        // unknown key makes this false.
        return claims.keySet().equals(expected);
    }

}
