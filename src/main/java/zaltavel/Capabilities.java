/*
 * Validates the offline request ID and the capabilities block of a license result, then checks
 * that a lease fits the current node and session. verify applies its rules in order and throws
 * IllegalArgumentException at the first breach. number supplies 0 for absent fields, so unset
 * dates drop out of the range and ordering checks. floating reports the license model that both
 * verify and context branch on.
 */
package zaltavel;

import java.util.Map;
import java.util.Set;

final class Capabilities {
    static void verify(Map<String, Object> result) {
        // This runs before the early return below, so even a result without capabilities needs an
        // 8-4-4-4-12 hexadecimal ID whenever that key is present.
        if (result.containsKey("offline_request_id")
                && !Json.text(result, "offline_request_id").matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            throw new IllegalArgumentException("invalid offline request ID");
        }
        if (!result.containsKey("capabilities")) {
            return;
        }
        var capabilities = Json.object(result.get("capabilities"));
        // Any unlisted key rejects the whole block, and license_model is mandatory, with only
        // node_locked or floating accepted.
        if (!Set.of("app_version", "environment", "launch_connection_id", "license_model",
                "maintenance_until", "session_expires_at", "session_id", "binding_version",
                "version_released_at").containsAll(capabilities.keySet())
                || !Set.of("node_locked", "floating").contains(Json.text(capabilities, "license_model"))) {
            throw new IllegalArgumentException("invalid license capabilities");
        }
        // Any Launch field requires a complete, short-lived Launch session.
        if ((capabilities.containsKey("launch_connection_id") || capabilities.containsKey("environment")
                || capabilities.containsKey("binding_version"))
                && (!Json.text(capabilities, "launch_connection_id").matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                || !Set.of("live", "sandbox").contains(Json.text(capabilities, "environment"))
                || number(capabilities, "binding_version") < 1
                || !Json.text(capabilities, "session_id")
                    .matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                || number(capabilities, "session_expires_at") <= Json.number(result, "issued_at")
                || Json.number(result, "expires_at") > number(capabilities, "session_expires_at")
                || RuntimePolicy.heartbeat(result, 0) < 600
                || RuntimePolicy.mode(result).equals("permanent")
                || Json.number(Json.object(result.get("runtime_policy")), "offline_seconds") > 86_400)) {
            throw new IllegalArgumentException("invalid Launch account session");
        }
        // Absent fields skip this check; present ones must lie between 0 and 253,402,300,799
        // inclusive.
        for (var field : new String[] {"session_expires_at", "version_released_at", "maintenance_until"}) {
            if (capabilities.containsKey(field) && (number(capabilities, field) < 0
                    || number(capabilities, field) > 253_402_300_799L)) {
                throw new IllegalArgumentException("invalid entitlement date");
            }
        }
        // The version must be exactly three dot-separated numbers of at most nine digits each,
        // with no leading zeros: 1.20.3 passes, while 01.2.3 and 1.2 fail.
        if (capabilities.containsKey("app_version") && !Json.text(capabilities, "app_version")
                .matches("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})")) {
            throw new IllegalArgumentException("invalid application version");
        }
        // Floating seats share the Launch rules for session ID and expiry ordering, and they also
        // need a runtime_policy with a nonzero heartbeat and a non-permanent mode.
        if (Json.text(capabilities, "license_model").equals("floating")
                && (!Json.text(capabilities, "session_id").matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                || number(capabilities, "session_expires_at") <= Json.number(result, "issued_at")
                || Json.number(result, "expires_at") > number(capabilities, "session_expires_at")
                || !result.containsKey("runtime_policy")
                || RuntimePolicy.heartbeat(result, 0) == 0
                || RuntimePolicy.mode(result).equals("permanent"))) {
            throw new IllegalArgumentException("invalid floating session");
        }
        // When maintenance_until is set, the release date must be nonzero and not after it, so
        // release 500 with maintenance 400 fails. A release date after issued_at fails in every
        // case.
        if (number(capabilities, "version_released_at") > Json.number(result, "issued_at")
                || (number(capabilities, "maintenance_until") > 0
                    && (!capabilities.containsKey("app_version") || number(capabilities, "version_released_at") == 0
                        || number(capabilities, "version_released_at") > number(capabilities, "maintenance_until")))) {
            throw new IllegalArgumentException("invalid maintenance entitlement");
        }
    }
    static long number(Map<String, Object> object, String field) {
        return object.containsKey(field) ? Json.number(object, field) : 0;
    }
    /**
     * A missing license_model compares unequal to the literal, so the method returns false.
     */
    static boolean floating(Map<String, Object> result) {
        return result.containsKey("capabilities")
            && "floating".equals(Json.object(result.get("capabilities")).get("license_model"));
    }
    /**
     * A field absent on both sides defaults to an empty string and so matches; only differing
     * values reject the lease.
     */
    static void context(Map<String, Object> result, Map<String, Object> node, String sessionID) {
        if (!result.containsKey("capabilities")) {
            // A node bound to a Launch connection cannot accept a result that carries no
            // capabilities.
            if (!Json.text(node, "launch_connection_id").isEmpty()) throw new IllegalArgumentException("Launch session required");
            return;
        }
        var capabilities = Json.object(result.get("capabilities"));
        if (!capabilities.getOrDefault("launch_connection_id", "").equals(node.getOrDefault("launch_connection_id", ""))
            || !capabilities.getOrDefault("environment", "").equals(node.getOrDefault("environment", ""))) {
            throw new IllegalArgumentException("lease belongs to another Launch connection/environment");
        }
        if (!capabilities.getOrDefault("app_version", "").equals(node.getOrDefault("app_version", ""))
            || floating(result) && !sessionID.equals(capabilities.get("session_id"))) {
            throw new IllegalArgumentException("lease belongs to another version/session");
        }
    }
}
