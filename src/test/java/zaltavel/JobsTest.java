/*
 * Exercises the client's entry programs end to end against a local licence server process started
 * once for the class. The server's base URL, read from its first output line, is either passed to
 * child JVMs through the environment or written into a config file given to the demo's main. Each
 * test gets its own temporary directory for config, cache and home, so no lease or journal carries
 * over between tests. Expected results are refusals and local checks, since no test ever holds a
 * valid lease.
 */
package zaltavel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job the way its user does, against stubs/LicenseServer.java, which refuses every
 * request.
 */
class JobsTest {
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static Process server;
    private static String baseURL;

    @TempDir
    Path directory;

    @BeforeAll
    static void startStandIn() throws Exception {
        server = new ProcessBuilder(JAVA, "stubs/LicenseServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reading the first output line blocks until the server has printed its URL.
        baseURL = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterAll
    static void stopStandIn() {
        server.destroy();
    }

    /**
     * Copies the demo config, points its base URL at the local server and its cache into the
     * test's directory, and returns the path of the written file.
     */
    private String config() throws Exception {
        Map<String, Object> config = Json.object(Json.parse(Files.readString(Path.of("stubs/demo-config.json"))));
        config.put("base_url", baseURL);
        config.put("cache_path", directory.resolve("cache.json").toString());
        Path path = directory.resolve("config.json");
        Files.writeString(path, Json.write(config));
        return path.toString();
    }

    private String quickstart(String licenseKey) throws Exception {
        // user.home is redirected into the temporary directory so the product cache under the home
        // directory lands there.
        var builder = new ProcessBuilder(JAVA, "-Duser.home=" + directory, "-cp", "target/classes", "zaltavel.Quickstart");
        builder.environment().put("ZALTAVEL_BASE_URL", baseURL);
        builder.environment().put("ZALTAVEL_LICENSE_KEY", licenseKey);
        Process process = builder.start();
        // Standard error is read to the end before waiting, so the child cannot block on a full
        // pipe; exit code 2 is expected in both cases.
        String errors = new String(process.getErrorStream().readAllBytes());
        assertEquals(2, process.waitFor());
        return errors;
    }

    @Test
    void quickstartReportsTheRefusalAndItsOwnKeyError() throws Exception {
        assertTrue(quickstart("lv_lic_key").endsWith("license refused\n"));
        // An empty license key fails locally before any request.
        assertTrue(quickstart("").endsWith("license key required\n"));
    }

    @Test
    void testVectorsPassOnTheShippedFile() {
        assertDoesNotThrow(() -> TestVectors.main(new String[0]));
    }

    @Test
    void demoLifecycleEndsInTheServiceRefusal() throws Exception {
        String[] args = {"--config", config()};
        // The service refusal propagates out of Demo.main as an APIException with its error fields
        // filled in.
        var refusal = assertThrows(Client.APIException.class, () -> Demo.main(args));
        assertEquals(403, refusal.status);
        assertEquals("LICENSE_REFUSED", refusal.code);
        assertFalse(refusal.requestID.isEmpty());
        assertFalse(refusal.retryable);
    }

    @Test
    void demoPolicyTestDeniesWithNothingCached() throws Exception {
        String[] args = {"--config", config(), "--policy-test", "--expect-denied"};
        assertDoesNotThrow(() -> Demo.main(args));
    }

    @Test
    void offlineExportKeepsItsRequestPending() throws Exception {
        String config = config();
        Demo.main(new String[] {"--config", config, "--offline-export"});
        // The export is written next to the config file with ".request.json" appended.
        String request = Files.readString(Path.of(config + ".request.json"));
        Map<String, Object> fields = Json.object(Json.parse(request));
        assertTrue(Json.text(fields, "request_id").matches("[0-9a-f-]{36}"));
        assertEquals("10000000-0000-4000-8000-000000000001", Json.text(fields, "product_id"));
        String response = "{\"lease\": {\"key_id\": \"vectors-2026\", \"payload\": \"e30\", \"signature\": \"AAAA\"}}";
        try (var client = new Client(Json.object(Json.parse(Files.readString(Path.of(config)))))) {
            assertEquals("invalid lease signature",
                assertThrows(IllegalArgumentException.class, () -> client.importOffline(request, response)).getMessage());
            // A request with another ID is refused before the response is examined at all.
            String other = request.replace(Json.text(fields, "request_id"), "00000000-0000-4000-8000-000000000000");
            assertEquals("offline response does not answer the pending request",
                assertThrows(IllegalStateException.class, () -> client.importOffline(other, response)).getMessage());
            // A new export reuses the device ID from the cache.
            assertEquals(Json.text(fields, "device_id"), Json.text(
                Json.object(Json.parse(client.offlineRequest("activate"))), "device_id"));
        }
    }

    @Test
    void offlineFailedImportGrantsNothing() throws Exception {
        String config = config();
        Files.writeString(Path.of(config + ".phase"), "export");
        Demo.main(new String[] {"--config", config, "--offline-lifecycle-test"});
        // The response names a key ID that is not trusted, so the import phase must fail without
        // granting access and without Demo.main throwing.
        Files.writeString(Path.of(config + ".response.json"), "{\"lease\": {\"key_id\": \"unknown\"}}");
        Files.writeString(Path.of(config + ".phase"), "fail_import");
        assertDoesNotThrow(() -> Demo.main(new String[] {"--config", config, "--offline-lifecycle-test"}));
    }
}
