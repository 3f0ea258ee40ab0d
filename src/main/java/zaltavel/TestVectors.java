/*
 * Checks the Java client against a JSON file of lease vectors by comparing each verification
 * outcome with the vector's expected valid flag. It then builds a client from a config map with no
 * activated device and checks that it grants no feature and leaves the map unchanged.
 */
package zaltavel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TestVectors {
    public static void main(String[] arguments) throws Exception {
        Map<String, Object> cases = Json.object(Json.parse(
            Files.readString(Path.of(arguments.length > 0 ? arguments[0] : "tests/lease-vectors.json")),
            128 * 1024
        ));
        Map<String, String> keys = new HashMap<>();
        Json.object(cases.get("trusted_keys")).forEach((id, value) -> keys.put(id, (String) value));
        int count = 0;
        for (Object item : (List<Object>) cases.get("vectors")) {
            Map<String, Object> vector = Json.object(item);
            boolean valid;
            // Any exception from verify counts as a rejection.
            try {
                Client.verify(
                    Json.object(vector.get("envelope")),
                    keys,
                    Json.text(vector, "product_id"),
                    Json.text(vector, "device_id"),
                    Json.number(vector, "now")
                );
                valid = true;
            } catch (Exception error) {
                valid = false;
            }
            // A missing or non-true valid field means the vector expects rejection, and a mismatch
            // stops the run with the vector's name.
            if (valid != Boolean.TRUE.equals(vector.get("valid"))) {
                throw new AssertionError(vector.get("name"));
            }
            count++;
        }
        Path directory = Files.createTempDirectory("zaltavel-java-device-default-");
        Map<String, Object> initialization = new LinkedHashMap<>();
        // The host ends in .invalid, a reserved name that never resolves, and the cache file goes
        // in a fresh temporary directory.
        initialization.put("base_url", "https://sdk-defaults.invalid");
        initialization.put("product_id", "10000000-0000-4000-8000-000000000001");
        initialization.put("trusted_keys", keys);
        initialization.put("license_key", "lv_lic_" + "A".repeat(43));
        initialization.put("cache_path", directory.resolve("lease.json").toString());
        try (Client client = new Client(initialization)) {
            if (Boolean.TRUE.equals(client.featureStatus("export").get("allowed")))
                throw new AssertionError("Unactivated initialization granted a feature");
        }
        // A device_name key here would show that the client wrote into the caller's configuration
        // map.
        if (initialization.containsKey("device_name"))
            throw new AssertionError("Initialization mutated caller configuration");
        System.out.println("Java: " + count + " lease vectors and optional device-name initialization passed");
    }
}
