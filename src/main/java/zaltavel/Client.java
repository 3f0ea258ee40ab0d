/*
 * The licence client. It verifies signed leases against the trusted Ed25519 keys, activates and
 * renews them through the licence service, and keeps the lease, the device credential, the offline
 * request state, pending revocations and the metering job journal in one cache file, which it
 * rewrites whole on every change. Feature checks read only local state, so they never wait on the
 * network; start renews in the background and reports failures to the caller's handler.
 */
package zaltavel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Fields read by feature checks are volatile so any thread sees a newly installed lease without a
 * lock, while install, drop, persist and record synchronize on the client so lease changes and
 * cache writes do not interleave.
 */
public final class Client implements AutoCloseable {
    /**
     * openProduct uses this base URL only when the environment variable it reads is unset or
     * empty.
     */
    private static final String DEFAULT_BASE_URL = "https://api.zaltavel.com";

    /**
     * Work that runs only when its feature is licensed.
     */
    @FunctionalInterface
    public interface FeatureAction {
        /**
         * Because run may throw any Exception, runFeature and runMeteredFeature pass checked
         * failures on unchanged, and background uses the same interface to wrap validate and
         * heartbeat.
         */
        void run() throws Exception;
    }

    /**
     * A non-2xx answer of the licence service, with the fields of its error object.
     */
    public static final class APIException extends Exception {
        /**
         * status is the HTTP status; code and requestID are "" when the error object lacks them,
         * and retryable is false unless the object holds true.
         */
        public final int status;
        public final String code;
        public final String requestID;
        public final boolean retryable;

        /**
         * Only post builds this exception, from a non-2xx response.
         */
        APIException(int status, String code, String message, String requestID, boolean retryable) {
            super(message);
            this.status = status;
            this.code = code;
            this.requestID = requestID;
            this.retryable = retryable;
        }
    }

    private final Map<String, Object> config;
    /**
     * Maps each key ID to a standard base64 X.509 Ed25519 public key; an ID mapped to anything but
     * a string counts as untrusted in verify.
     */
    private final Map<String, Object> trustedKeys;
    private final String productID;
    private final String deviceID;
    /**
     * A fresh session ID for each Client instance is sent in every request and passed to
     * Capabilities.context when a lease is installed.
     */
    private final String sessionID = UUID.randomUUID().toString();
    private final Path cachePath;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Copy-on-write so changed can iterate on the scheduler thread while another thread adds a
     * listener.
     */
    private final List<Consumer<Map<String, Object>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Credentials still to be revoked on the server, handled oldest first from index 0.
     */
    private final List<Object> pendingRevocations = new ArrayList<>();
    /**
     * Job ID to journal entry (feature, quantity, reservation_id, state); the insertion order is
     * kept when written to the cache file.
     */
    private final Map<String, Object> jobs = new LinkedHashMap<>();
    private volatile Map<String, Object> lease;
    private volatile Map<String, Object> claims;
    private volatile String state = "inactive";
    private volatile String credential;
    /**
     * Request ID of the last offline activate export; importOffline accepts a response only for
     * this ID.
     */
    private String pendingRequestID;
    /**
     * Set by an offline deactivate and persisted, after which activate, offline activate and
     * importOffline all refuse.
     */
    private boolean released;
    private ScheduledExecutorService scheduler;
    private Consumer<Exception> onFailure;

    @SuppressWarnings("unchecked")
    public Client(Map<String, Object> config) throws IOException {
        // The copy lets the device_name default below leave the caller's map untouched.
        this.config = new LinkedHashMap<>(config);
        trustedKeys = Json.object(this.config.get("trusted_keys"));
        productID = Json.text(this.config, "product_id");
        cachePath = Path.of(Json.text(this.config, "cache_path"));
        this.config.computeIfAbsent("device_name", key -> hostName());
        // A missing cache file starts empty; a cache that is not a JSON object makes the
        // constructor throw IllegalArgumentException.
        Map<String, Object> cache = Files.exists(cachePath)
            ? Json.object(Json.parse(Files.readString(cachePath))) : new LinkedHashMap<>();
        String cachedDevice = Json.text(cache, "device_id");
        // Precedence is config, then cache, then a new random UUID; on a first run with neither,
        // the UUID differs from the cached "" and is persisted below, so later runs reuse it.
        deviceID = !Json.text(this.config, "device_id").isEmpty() ? Json.text(this.config, "device_id")
            : !cachedDevice.isEmpty() ? cachedDevice : UUID.randomUUID().toString();
        credential = (String) cache.get("credential");
        pendingRequestID = (String) cache.get("pending_request_id");
        released = Boolean.TRUE.equals(cache.get("released"));
        pendingRevocations.addAll((List<Object>) cache.getOrDefault("pending_revocations", List.of()));
        jobs.putAll(Json.object(cache.getOrDefault("jobs", Map.of())));
        if (cache.containsKey("lease")) {
            // A lease for another device, policy or session, or one that expired, is dropped.
            try { install(Json.object(cache.get("lease")), null); } catch (RuntimeException dropped) { }
        }
        // The file is rewritten only when the device ID is new or differs from the cached one.
        if (!deviceID.equals(cachedDevice)) persist();
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException error) {
            return "unknown";
        }
    }

    private static long now() {
        // Seconds since the epoch, the unit the issued_at and expires_at claims are compared in.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Every refusal is an IllegalArgumentException; the signature is checked over the raw payload
     * bytes before any claim is parsed, then the claims are checked against key, product, device
     * and time.
     */
    public static Map<String, Object> verify(Map<String, Object> envelope, Map<String, ?> trustedKeys,
            String productID, String deviceID, long now) {
        String keyID = Json.text(envelope, "key_id");
        if (!(trustedKeys.get(keyID) instanceof String)) throw new IllegalArgumentException("untrusted lease key");
        // The payload and signature are base64url, the key standard base64; malformed base64
        // throws IllegalArgumentException from the decoder.
        byte[] payload = Base64.getUrlDecoder().decode(Json.text(envelope, "payload"));
        try {
            var signature = Signature.getInstance("Ed25519");
            signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode((String) trustedKeys.get(keyID)))));
            signature.update(payload);
            if (!signature.verify(Base64.getUrlDecoder().decode(Json.text(envelope, "signature")))) {
                throw new IllegalArgumentException("invalid lease signature");
            }
        } catch (GeneralSecurityException error) {
            throw new IllegalArgumentException("invalid lease signature", error);
        }
        Map<String, Object> claims = Json.object(Json.parse(new String(payload, StandardCharsets.UTF_8)));
        if (!RuntimePolicy.fields(claims) || Json.number(claims, "version") != 1) {
            throw new IllegalArgumentException("invalid lease claims");
        }
        // Requiring the signed key_id to equal the envelope's stops a payload being presented
        // under another trusted key.
        if (!Json.text(claims, "key_id").equals(keyID) || !Json.text(claims, "product_id").equals(productID)
                || !Json.text(claims, "device_id").equals(deviceID)) {
            throw new IllegalArgumentException("lease belongs to another key, product or device");
        }
        long issued = Json.number(claims, "issued_at");
        long expires = Json.number(claims, "expires_at");
        // With issued 1000 and expires 4600, now 4599 passes and now 4600 fails; issued 1001 with
        // now 1000 fails; the span of 3600 must not exceed RuntimePolicy.maxSpan.
        if (issued > now || now >= expires || expires - issued > RuntimePolicy.maxSpan(claims)) {
            throw new IllegalArgumentException("lease is outside its validity window");
        }
        // Its result is ignored; only a throw matters here.
        Capabilities.verify(claims);
        return claims;
    }

    /**
     * Verifies the lease, checks it against this node and session and, for an offline import,
     * against the pending request, and only then makes it the current lease.
     */
    private synchronized Map<String, Object> install(Map<String, Object> envelope, String requestID) {
        Map<String, Object> verified = verify(envelope, trustedKeys, productID, deviceID, now());
        Capabilities.context(verified, config, sessionID);
        // The offline_request_id claim must equal the pending export's ID, so a response to an
        // older request is refused.
        if (requestID != null && !requestID.equals(verified.get("offline_request_id"))) {
            throw new IllegalArgumentException("offline lease answers another request");
        }
        // All checks run before these assignments, so any throw leaves the previous lease, claims
        // and state in place.
        lease = envelope;
        claims = verified;
        state = Json.text(verified, "mode").equals("offline") ? "offline_valid" : "active";
        // Listeners run on the calling thread while this client's monitor is held.
        changed();
        return verified;
    }

    /**
     * drop changes memory only; callers that need the cache file updated call persist after it.
     */
    private synchronized void drop() {
        lease = null;
        claims = null;
        state = "inactive";
        changed();
    }

    private void changed() {
        // One status map is built and handed to every listener; a listener's exception propagates
        // to whoever changed the state.
        var status = status();
        listeners.forEach(listener -> listener.accept(status));
    }

    /**
     * The whole cache is rebuilt from the fields each time and written to a temporary file that is
     * atomically moved over the old one, so the file holds either the old or the new contents.
     */
    private synchronized void persist() throws IOException {
        Map<String, Object> cache = new LinkedHashMap<>();
        cache.put("device_id", deviceID);
        if (lease != null) cache.put("lease", lease);
        if (credential != null) cache.put("credential", credential);
        if (pendingRequestID != null) cache.put("pending_request_id", pendingRequestID);
        cache.put("released", released);
        cache.put("pending_revocations", pendingRevocations);
        cache.put("jobs", jobs);
        // toAbsolutePath makes getParent non-null for a bare file name; the temporary file sits in
        // the same directory so the atomic move stays on one file store.
        Path directory = cachePath.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, ".lease", ".tmp");
        try {
            Files.writeString(temporary, Json.write(cache));
            Files.move(temporary, cachePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes a
            // leftover from a failed write.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Adds product, device and session IDs to the caller's body map in place; a 2xx answer must be
     * a JSON object, any other status becomes an APIException.
     */
    private Map<String, Object> post(String path, Map<String, Object> body) throws IOException, APIException {
        body.put("product_id", productID);
        body.put("device_id", deviceID);
        body.put("session_id", sessionID);
        var request = HttpRequest.newBuilder(URI.create(Json.text(config, "base_url") + path))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
            .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException error) {
            // The interrupt flag is restored and the interruption surfaces as an IOException, so
            // callers handle only IOException and APIException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("licence request interrupted");
        }
        // Any status from 200 to 299 counts as success; 301 or 404 do not.
        if (response.statusCode() / 100 != 2) {
            Map<String, Object> error;
            try {
                // A body that is not JSON, not an object or has no object under error falls back
                // to an empty map, giving a message such as "licence service answered HTTP 503".
                error = Json.object(Json.object(Json.parse(response.body())).get("error"));
            } catch (IllegalArgumentException unreadable) {
                error = Map.of();
            }
            String message = Json.text(error, "message");
            throw new APIException(response.statusCode(), Json.text(error, "code"),
                message.isEmpty() ? "licence service answered HTTP " + response.statusCode() : message,
                Json.text(error, "request_id"), Boolean.TRUE.equals(error.get("retryable")));
        }
        return Json.object(Json.parse(response.body()));
    }

    private Map<String, Object> call(String path, Map<String, Object> body) throws IOException, APIException {
        // Callers of call see IllegalStateException before any request when the device holds no
        // credential.
        if (credential == null) throw new IllegalStateException("device is not activated");
        body.put("credential", credential);
        return post(path, body);
    }

    /**
     * Only keys present in the config are copied, so absent ones are left out of the body rather
     * than sent as null.
     */
    private Map<String, Object> identity() {
        Map<String, Object> body = new LinkedHashMap<>();
        for (var key : new String[] {"license_key", "device_name", "app_version", "launch_connection_id", "environment"}) {
            if (config.containsKey(key)) body.put(key, config.get(key));
        }
        return body;
    }

    private Map<String, Object> accept(Map<String, Object> answer, String requestID) throws IOException {
        // The lease is installed before the credential is stored, so a rejected lease keeps the
        // old credential and writes nothing.
        Map<String, Object> installed = install(Json.object(answer.get("lease")), requestID);
        if (answer.containsKey("credential")) credential = Json.text(answer, "credential");
        persist();
        return installed;
    }

    public Map<String, Object> activate() throws IOException, APIException {
        if (released) throw new IllegalStateException("device was released");
        // Json.text gives "" for an absent key, so a missing and an empty license key are both
        // refused before any request.
        if (Json.text(config, "license_key").isEmpty()) throw new IllegalStateException("license key required");
        return accept(post("/v1/activate", identity()), null);
    }

    /**
     * A transport failure or 5xx answer keeps a usable lease unless outageFails; any other refusal
     * drops the lease and the credential.
     */
    private Map<String, Object> renew(String path, boolean outageFails) throws IOException, APIException {
        Map<String, Object> answer;
        try {
            // An IllegalStateException from call for an unactivated device is not caught here and
            // reaches the caller.
            answer = call(path, new LinkedHashMap<>());
        } catch (IOException | APIException error) {
            // A 403 refusal clears credential and lease, persists and rethrows; a 503 or transport
            // error with a lease expiring later returns that lease unless outageFails.
            if (error instanceof APIException refusal && refusal.status < 500) {
                credential = null;
                drop();
                persist();
                throw error;
            }
            Map<String, Object> kept = usableClaims();
            if (outageFails || kept == null) throw error;
            return kept;
        }
        // A successful answer installs the new lease and replaces the credential only if it
        // carries one.
        return accept(answer, null);
    }

    public Map<String, Object> validate() throws IOException, APIException {
        return renew("/v1/validate", false);
    }

    public Map<String, Object> heartbeat() throws IOException, APIException {
        return renew("/v1/heartbeat", false);
    }

    public Map<String, Object> refreshOnline() throws IOException, APIException {
        // Same endpoint as validate, but an outage fails instead of falling back to the cached
        // lease.
        return renew("/v1/validate", true);
    }

    public void deactivate() throws IOException, APIException {
        // If the server call throws, the credential and lease stay in place, both in memory and on
        // disk.
        if (credential != null) call("/v1/deactivate", new LinkedHashMap<>());
        credential = null;
        drop();
        persist();
    }

    /**
     * With a usable cached lease, validation runs in the background and start returns at once;
     * otherwise activate runs on the caller's thread and its failure is thrown to the caller.
     */
    public void start(Consumer<Exception> onFailure) throws IOException, APIException {
        this.onFailure = onFailure;
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
                var thread = new Thread(task, "zaltavel-client");
                // A daemon thread does not keep the JVM running after the application ends.
                thread.setDaemon(true);
                return thread;
            });
        }
        Map<String, Object> current = usableClaims();
        if (current != null) {
            scheduler.execute(() -> background(this::validate));
        } else {
            current = activate();
        }
        // A heartbeat period of zero or less schedules nothing.
        int seconds = RuntimePolicy.heartbeat(current, 0);
        if (seconds > 0) {
            // The first heartbeat runs one period after start and each later one a period after
            // the previous finishes; with one thread, validation and heartbeats never overlap.
            scheduler.scheduleWithFixedDelay(() -> background(this::heartbeat), seconds, seconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Failures go to the handler from start or are discarded; catching them also keeps a failed
     * heartbeat from stopping the fixed-delay schedule.
     */
    private void background(FeatureAction task) {
        try {
            task.run();
        } catch (Exception error) {
            if (onFailure != null) onFailure.accept(error);
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts a running background task and stops future heartbeats.
        if (scheduler != null) scheduler.shutdownNow();
        Map<String, Object> current = claims;
        // Only a floating lease with a credential is given back on close; the request runs on the
        // closing thread through background, so its failure reaches the handler instead of being
        // thrown from close.
        if (current != null && Capabilities.floating(current) && credential != null) {
            background(() -> call("/v1/deactivate", new LinkedHashMap<>()));
            drop();
        }
    }

    /**
     * Builds the config with a cache file named after the product ID under a directory in the
     * user's home, then starts the client; if start fails, the client is closed before the error
     * is rethrown.
     */
    public static Client openProduct(String productID, Map<String, String> trustedKeys, String licenseKey,
            Consumer<Exception> onFailure) throws IOException, APIException {
        String baseURL = System.getenv("ZALTAVEL_BASE_URL");
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("base_url", baseURL == null || baseURL.isEmpty() ? DEFAULT_BASE_URL : baseURL);
        config.put("product_id", productID);
        config.put("trusted_keys", trustedKeys);
        config.put("license_key", licenseKey);
        config.put("cache_path", Path.of(System.getProperty("user.home"), ".zaltavel", productID + ".json").toString());
        var client = new Client(config);
        try {
            client.start(onFailure);
        } catch (IOException | APIException | RuntimeException error) {
            client.close();
            throw error;
        }
        return client;
    }

    private Map<String, Object> usableClaims() {
        // Claims are read once into a local, so a concurrent drop cannot clear them between the
        // check and the return; with expires_at 4600, now 4599 is usable and 4600 is not.
        Map<String, Object> current = claims;
        return current != null && now() < Json.number(current, "expires_at") ? current : null;
    }

    public Map<String, Object> status() {
        boolean allowed = usableClaims() != null;
        // The state field is reported only while the lease is usable, so an expired active lease
        // reads as inactive.
        return Map.of("state", allowed ? state : "inactive", "allowed", allowed);
    }

    public Map<String, Object> featureStatus(String feature) {
        Map<String, Object> current = usableClaims();
        // The feature must appear as an exact string in a features list; a missing or non-list
        // value allows nothing.
        boolean allowed = current != null && current.get("features") instanceof List<?> features
            && features.contains(feature);
        return Map.of("feature", feature, "allowed", allowed, "state", current != null ? state : "inactive");
    }

    public boolean checkFeature(String feature) {
        return Boolean.TRUE.equals(featureStatus(feature).get("allowed"));
    }

    /**
     * Listeners are called on whichever thread changes state, including the scheduler thread.
     */
    public void onStatusChanged(Consumer<Map<String, Object>> listener) {
        listeners.add(listener);
    }

    private void requireFeature(String feature) {
        if (!checkFeature(feature)) throw new IllegalStateException("feature " + feature + " is not licensed");
    }

    public void runFeature(String feature, FeatureAction action) throws Exception {
        // The check is made once before the action starts; the action is not stopped if the lease
        // lapses while it runs.
        requireFeature(feature);
        action.run();
    }

    public String offlineRequest(String action) throws IOException {
        Map<String, Object> request = new LinkedHashMap<>();
        // Each export gets a new request ID, so a second activate export replaces the pending ID
        // and an answer to the first is then refused.
        request.put("request_id", UUID.randomUUID().toString());
        request.put("action", action);
        request.put("product_id", productID);
        request.put("device_id", deviceID);
        if (action.equals("activate")) {
            if (released) throw new IllegalStateException("device was released");
            request.putAll(identity());
            pendingRequestID = Json.text(request, "request_id");
        } else if (action.equals("deactivate")) {
            Map<String, Object> current = claims;
            // activation_id is written as null when the claims lack it.
            if (current != null) request.put("activation_id", current.get("activation_id"));
            // A deactivate export clears access locally before the request text is handed out.
            released = true;
            credential = null;
            pendingRequestID = null;
            drop();
        } else {
            throw new IllegalArgumentException("unknown offline action " + action);
        }
        // The pending request ID is saved before returning, so an import after a restart still
        // matches it.
        persist();
        return Json.write(request);
    }

    public Map<String, Object> importOffline(String request, String response) throws IOException {
        // The request's own ID and the released flag are checked before the response is parsed; a
        // response to another request fails even if its lease is valid.
        String requestID = Json.text(Json.object(Json.parse(request)), "request_id");
        if (released) throw new IllegalStateException("device was released");
        if (!requestID.equals(pendingRequestID)) {
            throw new IllegalStateException("offline response does not answer the pending request");
        }
        return accept(Json.object(Json.parse(response)), requestID);
    }

    /**
     * Access ends in memory whatever happens; local_complete tells whether the cache file took the
     * change, and revocation_pending whether the server has yet to take the revocation.
     */
    public Map<String, Object> logout() {
        // The credential is queued before it is cleared so the server revocation can still name
        // it.
        if (credential != null) pendingRevocations.add(credential);
        credential = null;
        pendingRequestID = null;
        drop();
        boolean localComplete = true;
        try {
            persist();
        } catch (IOException error) {
            localComplete = false;
        }
        try {
            // The retry covers every queued revocation, including any left from earlier logouts.
            retryPendingLogouts();
        } catch (IOException | APIException stillPending) {
            // The revocation stays in the cache for a later retryPendingLogouts.
        }
        return Map.of("local_complete", localComplete, "revocation_pending", !pendingRevocations.isEmpty());
    }

    /**
     * A revocation leaves the list once the server answers it other than with an outage.
     */
    public void retryPendingLogouts() throws IOException, APIException {
        try {
            while (!pendingRevocations.isEmpty()) {
                Map<String, Object> body = new LinkedHashMap<>();
                // The body carries the queued credential directly, which is why post is used
                // rather than call.
                body.put("credential", pendingRevocations.get(0));
                try {
                    post("/v1/deactivate", body);
                } catch (APIException refusal) {
                    if (refusal.status >= 500) throw refusal;
                }
                pendingRevocations.remove(0);
            }
        } finally {
            persist();
        }
    }

    private Map<String, Object> usage(String path, Map<String, Object> body) throws IOException, APIException {
        try {
            return call(path, body);
        } catch (APIException error) {
            // code is "" when the service sends none, so this comparison cannot fail on a missing
            // code; the next installed lease replaces the quota_exhausted state.
            if (error.code.equals("FEATURE_QUOTA_EXCEEDED")) {
                state = "quota_exhausted";
                changed();
            }
            throw error;
        }
    }

    private static Map<String, Object> metered(String feature, long quantity, String job) {
        // Copied into a mutable map because post adds the identity fields to the body.
        return new LinkedHashMap<>(Map.of("feature", feature, "quantity", quantity, "job_id", job));
    }

    /**
     * Fields are merged over any existing entry, later values winning, and the journal is
     * persisted on every change.
     */
    private synchronized void record(String job, Map<String, Object> fields) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>(jobs.containsKey(job) ? Json.object(jobs.get(job)) : Map.of());
        entry.putAll(fields);
        jobs.put(job, entry);
        persist();
    }

    public Map<String, Object> consume(String feature, long quantity, String job) throws IOException, APIException {
        // Consume keeps no journal entry, unlike reserve, commit and cancel.
        return usage("/v1/usage/consume", metered(feature, quantity, job));
    }

    public Map<String, Object> reserve(String feature, long quantity, String job) throws IOException, APIException {
        Map<String, Object> answer = usage("/v1/usage/reserve", metered(feature, quantity, job));
        // The journal entry is written only after the service answers; a failed reserve records
        // nothing, and the state is the service's status.
        record(job, Map.of("feature", feature, "quantity", quantity,
            "reservation_id", Json.text(answer, "reservation_id"), "state", Json.text(answer, "status")));
        return answer;
    }

    public Map<String, Object> commit(String reservationID, String job) throws IOException, APIException {
        return settle("/v1/usage/commit", reservationID, job);
    }

    public Map<String, Object> cancel(String reservationID, String job) throws IOException, APIException {
        return settle("/v1/usage/cancel", reservationID, job);
    }

    private Map<String, Object> settle(String path, String reservationID, String job) throws IOException, APIException {
        Map<String, Object> answer = usage(path, new LinkedHashMap<>(Map.of("reservation_id", reservationID, "job_id", job)));
        // The recorded state becomes the service's status for the commit or cancel.
        record(job, Map.of("reservation_id", reservationID, "state", Json.text(answer, "status")));
        return answer;
    }

    /**
     * The job journal lets each job run its action at most once: a committed job returns, any
     * other recorded job waits for resolveMeteredFeature, and a new one reserves, runs and commits.
     */
    public void runMeteredFeature(String feature, long quantity, String job, FeatureAction action) throws Exception {
        requireFeature(feature);
        if (jobs.containsKey(job)) {
            // States other than committed, completed and canceled come from the service's status
            // field.
            String recorded = Json.text(Json.object(jobs.get(job)), "state");
            if (recorded.equals("committed")) return;
            throw new IllegalStateException("metered job " + job + " is " + recorded);
        }
        Map<String, Object> held = reserve(feature, quantity, job);
        // The service may answer a reserve as already committed, in which case the action is not
        // run.
        if (Json.text(held, "status").equals("committed")) return;
        String reservationID = Json.text(held, "reservation_id");
        try {
            action.run();
        } catch (Exception failure) {
            // The job is marked canceled before the cancel request, so a failed cancel still
            // leaves the job refused by later runs and treated as done by
            // resolveMeteredFeature(job, false).
            record(job, Map.of("state", "canceled"));
            try {
                cancel(reservationID, job);
            } catch (Exception cancelFailure) {
                failure.addSuppressed(cancelFailure);
            }
            throw failure;
        }
        // completed is recorded before the commit request, so if the commit fails the job is not
        // rerun and resolveMeteredFeature(job, true) can commit it.
        record(job, Map.of("state", "completed"));
        commit(reservationID, job);
    }

    public void resolveMeteredFeature(String job, boolean commit) throws IOException, APIException {
        if (!jobs.containsKey(job)) throw new IllegalArgumentException("unknown metered job " + job);
        Map<String, Object> entry = Json.object(jobs.get(job));
        String recorded = Json.text(entry, "state");
        // For commit, pending or completed triggers a commit; for cancel, only pending triggers
        // one; a job already in the target state returns, and any other state, such as cancelling
        // a completed job, throws.
        if (recorded.equals(commit ? "committed" : "canceled")) return;
        if (commit && (recorded.equals("pending") || recorded.equals("completed"))) {
            commit(Json.text(entry, "reservation_id"), job);
        } else if (!commit && recorded.equals("pending")) {
            cancel(Json.text(entry, "reservation_id"), job);
        } else {
            throw new IllegalStateException("metered job " + job + " is " + recorded);
        }
    }
}
