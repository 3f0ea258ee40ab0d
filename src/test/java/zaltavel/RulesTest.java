/*
 * Tests the JSON codec, license capability claims, runtime policy limits, envelope key checks and
 * the client's cache-driven state gates, using only values built inside each test. Every JSON
 * literal is written with single quotes and passed through the json helper, which swaps them for
 * double quotes. Client tests first write a cache file into a per-test temporary directory and
 * build a Client whose configuration points at that file, so each test starts from the cache state
 * it wrote. Error cases are checked by exception type, and in several places by the exact message
 * text.
 */
package zaltavel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * JUnit injects a fresh directory here for each test method, so cache.json written by one test
     * is never seen by another.
     */
    @TempDir
    Path directory;

    /**
     * Because every single quote becomes a double quote, test text built through this helper
     * cannot contain a literal apostrophe; Json.object then throws IllegalArgumentException unless
     * the parsed value is an object (see the List.of() case below).
     */
    private static Map<String, Object> json(String text) {
        return Json.object(Json.parse(text.replace('\'', '"')));
    }

    /**
     * A well-formed UUID string reused wherever a claim or cache entry must hold a valid ID; the
     * 'not-a-uuid' case shows malformed IDs are refused.
     */
    private static final String ID = "0f0e0d0c-0b0a-4909-8807-060504030201";

    @Test
    void jsonParsesStrictlyAndWritesBack() {
        Map<String, Object> value = json("{'a': [1, 2.5, -3e2, true, null, {'b': 'x\\u0041\\n'}], 'c': ''}");
        assertEquals(List.of(1L, 2.5, -300.0, true), ((List<?>) value.get("a")).subList(0, 4));
        assertEquals("xA\n", Json.text(Json.object(((List<?>) value.get("a")).get(5)), "b"));
        // Writing the parsed map and parsing it again must give an equal map, including the null,
        // the nested object and the empty string.
        assertEquals(value, Json.parse(Json.write(value)));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("[1, 2]", 5));
        // Each input must throw: empty text, unclosed object, trailing comma, missing colon,
        // leading zero, raw tab inside a string, truncated literal, data after the value, a dot
        // with no digits, an unknown escape, and an integer above the long range.
        for (String malformed : new String[] {"", "{", "[1,]", "{'a' 1}", "01", "'tab\there'", "tru", "[] []", "1.",
                "'\\x'", "99999999999999999999"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(malformed.replace('\'', '"')), malformed);
        }
        // text returns an empty string for an absent key but throws when the key holds a
        // non-string, here the list under "a".
        assertEquals("", Json.text(value, "missing"));
        assertThrows(IllegalArgumentException.class, () -> Json.text(value, "a"));
        // number has no default: an absent key throws, and so does a fractional value like 1.5.
        assertThrows(IllegalArgumentException.class, () -> Json.number(value, "missing"));
        assertThrows(IllegalArgumentException.class, () -> Json.number(json("{'n': 1.5}"), "n"));
        assertThrows(IllegalArgumentException.class, () -> Json.object(List.of()));
    }

    @Test
    void capabilitiesVerifyEachRule() {
        // Shared fragments: an issue and expiry window, a limited offline policy, and a session ID
        // with its expiry.
        String window = "'issued_at': 1000, 'expires_at': 2000, ";
        String policy = "'runtime_policy': {'offline_mode': 'limited', 'heartbeat_seconds': 600, 'offline_seconds': 3600}, ";
        String session = "'session_id': '" + ID + "', 'session_expires_at': 2000";
        // Floating and Launch node-locked claims pass only together with the policy fragment; the
        // same floating claims without it are refused below as an invalid floating session.
        for (String accepted : new String[] {
            window + "'offline_request_id': '" + ID + "'",
            window + "'capabilities': {'license_model': 'node_locked', 'app_version': '1.20.3'}",
            window + policy + "'capabilities': {'license_model': 'floating', " + session + "}",
            window + policy + "'capabilities': {'license_model': 'node_locked', 'launch_connection_id': '" + ID
                + "', 'environment': 'live', 'binding_version': 1, " + session + "}",
            window + "'capabilities': {'license_model': 'node_locked', 'app_version': '1.0.0', 'version_released_at': 900, "
                + "'maintenance_until': 950}",
        }) {
            assertDoesNotThrow(() -> Capabilities.verify(json("{" + accepted + "}")), accepted);
        }
        // Map.of takes at most ten pairs and throws on duplicate keys, so every refused claim
        // string here must be distinct; version_released_at 1001 is refused against issued_at
        // 1000, and release 500 after maintenance_until 400 is refused, while 900 before 950 above
        // passes.
        Map<String, String> refused = Map.of(
            window + "'offline_request_id': 'not-a-uuid'", "invalid offline request ID",
            window + "'capabilities': {'license_model': 'node_locked', 'extra': 1}", "invalid license capabilities",
            window + "'capabilities': {'license_model': 'site'}", "invalid license capabilities",
            window + policy + "'capabilities': {'license_model': 'node_locked', 'environment': 'live'}", "invalid Launch account session",
            window + "'capabilities': {'license_model': 'node_locked', 'maintenance_until': 253402300800}", "invalid entitlement date",
            window + "'capabilities': {'license_model': 'node_locked', 'app_version': '01.2.3'}", "invalid application version",
            window + "'capabilities': {'license_model': 'floating', " + session + "}", "invalid floating session",
            window + "'capabilities': {'license_model': 'node_locked', 'version_released_at': 1001}", "invalid maintenance entitlement",
            window + "'capabilities': {'license_model': 'node_locked', 'app_version': '1.0.0', 'version_released_at': 500, "
                + "'maintenance_until': 400}", "invalid maintenance entitlement");
        // The exact message is compared, so rewording an error in Capabilities breaks this test;
        // the claims string labels any failure.
        refused.forEach((claims, message) -> assertEquals(message, assertThrows(IllegalArgumentException.class,
            () -> Capabilities.verify(json("{" + claims + "}"))).getMessage(), claims));
    }

    @Test
    void capabilitiesContextMatchesNodeAndSession() {
        // context accepts only when the environment and the session ID both match; a
        // launch_connection_id with no capabilities is refused, while two empty maps pass.
        Map<String, Object> floating = json("{'capabilities': {'license_model': 'floating', 'environment': 'live', 'session_id': 's'}}");
        assertDoesNotThrow(() -> Capabilities.context(floating, json("{'environment': 'live'}"), "s"));
        assertThrows(IllegalArgumentException.class, () -> Capabilities.context(floating, json("{'environment': 'live'}"), "t"));
        assertThrows(IllegalArgumentException.class, () -> Capabilities.context(floating, json("{'environment': 'sandbox'}"), "s"));
        assertThrows(IllegalArgumentException.class, () -> Capabilities.context(json("{}"), json("{'launch_connection_id': 'x'}"), "s"));
        assertDoesNotThrow(() -> Capabilities.context(json("{}"), json("{}"), "s"));
    }

    @Test
    void runtimePolicyRules() {
        String policy = "{'issued_at': 1000, 'runtime_policy': {'offline_mode': '%s', 'heartbeat_seconds': %d, 'offline_seconds': %d}}";
        // With no policy the span is 86400; permanent gives the fixed ceiling minus issued_at, so
        // 253402300799 - 1000.
        assertEquals(86400L, RuntimePolicy.maxSpan(json("{}")));
        assertEquals(253402300799L - 1000, RuntimePolicy.maxSpan(json(String.format(policy, "permanent", 0, 0))));
        // Mode none yields 96 for heartbeat 60 and 10 for heartbeat 0, while limited returns
        // offline_seconds unchanged.
        assertEquals(96L, RuntimePolicy.maxSpan(json(String.format(policy, "none", 60, 0))));
        assertEquals(10L, RuntimePolicy.maxSpan(json(String.format(policy, "none", 0, 0))));
        assertEquals(3600L, RuntimePolicy.maxSpan(json(String.format(policy, "limited", 0, 3600))));
        // Limited refuses a nonzero heartbeat and a zero offline_seconds, and any policy with an
        // unknown key is refused.
        assertThrows(IllegalArgumentException.class, () -> RuntimePolicy.maxSpan(json(String.format(policy, "limited", 5, 3600))));
        assertThrows(IllegalArgumentException.class, () -> RuntimePolicy.maxSpan(json(String.format(policy, "limited", 0, 0))));
        assertThrows(IllegalArgumentException.class, () -> RuntimePolicy.maxSpan(
            json("{'runtime_policy': {'offline_mode': 'none', 'heartbeat_seconds': 0, 'offline_seconds': 0, 'x': 1}}")));
        // Without a policy the mode is limited and heartbeat returns the caller's fallback, here
        // 7.
        assertEquals("limited", RuntimePolicy.mode(json("{}")));
        assertEquals(7, RuntimePolicy.heartbeat(json("{}"), 7));
        assertEquals(60, RuntimePolicy.heartbeat(json(String.format(policy, "none", 60, 0)), 7));
        // fields accepts exactly these keys plus the optional offline_request_id; an extra key or
        // a missing one such as mode gives false.
        String required = "'version': 1, 'key_id': '', 'tenant_id': '', 'product_id': '', 'license_id': '', 'device_id': '', "
            + "'activation_id': '', 'mode': '', 'features': [], 'max_devices': 1, 'issued_at': 1, 'expires_at': 2";
        assertTrue(RuntimePolicy.fields(json("{" + required + "}")));
        assertTrue(RuntimePolicy.fields(json("{" + required + ", 'offline_request_id': ''}")));
        assertFalse(RuntimePolicy.fields(json("{" + required + ", 'unknown': 1}")));
        assertFalse(RuntimePolicy.fields(json("{" + required.replace("'mode': '', ", "") + "}")));
    }

    @Test
    void verifyRefusesAKeyThatIsNotEd25519() {
        Map<String, Object> envelope = json("{'key_id': 'k', 'payload': 'e30', 'signature': 'AAAA'}");
        // verify must throw IllegalArgumentException when the key listed for the envelope's key_id
        // cannot be used as an Ed25519 key.
        assertThrows(IllegalArgumentException.class, () -> Client.verify(envelope, Map.of("k", "bm90IGEga2V5"), "p", "d", 1));
    }

    /**
     * The quote swap is applied to the cache text before writing, and the config has an empty
     * trusted_keys map; callers close the Client through try-with-resources.
     */
    private Client client(String cache) throws Exception {
        Path cachePath = directory.resolve("cache.json");
        Files.writeString(cachePath, cache.replace('\'', '"'));
        return new Client(json("{'base_url': 'http://127.0.0.1:9', 'product_id': 'p', 'trusted_keys': {}, 'license_key': 'k', "
            + "'cache_path': '" + cachePath + "'}"));
    }

    @Test
    void releasedDeviceRefusesActivationRequestsAndImports() throws Exception {
        // A released flag in the cache blocks activation, offline requests and offline imports,
        // even though a pending request ID is present.
        try (Client client = client("{'device_id': 'd', 'released': true, 'pending_request_id': '" + ID + "'}")) {
            assertEquals("device was released", assertThrows(IllegalStateException.class, client::activate).getMessage());
            assertThrows(IllegalStateException.class, () -> client.offlineRequest("activate"));
            assertEquals("device was released", assertThrows(IllegalStateException.class,
                () -> client.importOffline("{\"request_id\": \"" + ID + "\"}", "{}")).getMessage());
        }
    }

    @Test
    void meteredJobsFollowTheJournal() throws Exception {
        try (Client client = client("{'device_id': 'd', 'jobs': {"
                + "'done': {'feature': 'export', 'quantity': 1, 'reservation_id': 'r1', 'state': 'committed'}, "
                + "'dropped': {'feature': 'export', 'quantity': 1, 'reservation_id': 'r2', 'state': 'canceled'}, "
                + "'ran': {'feature': 'export', 'quantity': 1, 'reservation_id': 'r3', 'state': 'completed'}}}")) {
            int[] runs = {0};
            // The int array lets the lambda count calls; runs staying at 0 proves the refusal
            // happens before the action is invoked.
            assertThrows(IllegalStateException.class, () -> client.runMeteredFeature("export", 1, "new", () -> runs[0]++));
            assertEquals(0, runs[0]);
            // Job IDs are matched case-sensitively, so "Done" is not the stored "done" and gives
            // IllegalArgumentException rather than a state error.
            assertThrows(IllegalArgumentException.class, () -> client.resolveMeteredFeature("Done", true));
            client.resolveMeteredFeature("done", true);
            client.resolveMeteredFeature("dropped", false);
            // An outcome that contradicts the journal throws IllegalStateException, as does
            // resolving a completed job as failed.
            assertThrows(IllegalStateException.class, () -> client.resolveMeteredFeature("done", false));
            assertThrows(IllegalStateException.class, () -> client.resolveMeteredFeature("dropped", true));
            assertThrows(IllegalStateException.class, () -> client.resolveMeteredFeature("ran", false));
        }
    }
}
