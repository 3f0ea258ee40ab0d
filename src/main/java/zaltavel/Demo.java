/*
 * main reads a JSON config from the --config path or a default path and opens one Client. It runs
 * the single scenario chosen by the first matching flag and throws an Exception on any unexpected
 * outcome; with no scenario flag it activates, validates, sends a heartbeat and deactivates.
 * Scenarios coordinate with an outside process through files named after the config path, such as
 * .phase, .request.json, .response.json, .ready and .continue. The flag checks are ordered, so the
 * generic --metering- prefix branch is reached only after the more specific metering flags have
 * been tested. With --cache-test, two further clients then check how the cache is restored and
 * invalidated.
 */
package zaltavel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs protocol regression scenarios through the public Java API.
 */
public final class Demo {
    /**
     * This succeeds only when the operation throws some Exception; a normal return becomes a
     * failure, which lets a scenario demand that a call be refused.
     */
    private static void expectFailure(Client.FeatureAction operation) throws Exception {
        try { operation.run(); } catch (Exception expected) { return; }
        throw new Exception("expected operation failure");
    }
    /**
     * Each process run performs one phase and prints a pass line. Later phases depend on state
     * that earlier runs persisted, as when signedout follows release.
     */
    private static void offlineLifecycle(Client client, String configPath) throws Exception {
        // The phase file selects which lifecycle step runs in this process.
        var phase = Files.readString(Path.of(configPath + ".phase"));
        // importFirst replays the original request/response pair. importSecond uses the renewal
        // pair, whose request the old_export or renew_request phases write.
        Client.FeatureAction importFirst = () -> client.importOffline(
                Files.readString(Path.of(configPath + ".request.json")),
                Files.readString(Path.of(configPath + ".response.json")));
        Client.FeatureAction importSecond = () -> client.importOffline(
                Files.readString(Path.of(configPath + ".fresh.request.json")),
                Files.readString(Path.of(configPath + ".fresh.response.json")));
        // Offline access must show in both the feature check and the status.
        Client.FeatureAction checkImported = () -> {
            if (!client.checkFeature("export") || !"offline_valid".equals(client.status().get("state"))) {
                throw new Exception("offline import did not publish offline access");
            }
        };
        switch (phase) {
            // This writes the activation request that the outside side answers in .response.json
            // for the later import phases.
            case "export" -> Files.writeString(Path.of(configPath + ".request.json"),
                    client.offlineRequest("activate"));
            case "import", "retry" -> {
                importFirst.run();
                // In the retry phase the same pair is imported twice, so a repeated import must
                // also succeed and leave offline access in place.
                if (phase.equals("retry")) importFirst.run();
                checkImported.run();
            }
            case "fail_import" -> {
                // A refused import must leave both the feature check and the status's allowed flag
                // off.
                expectFailure(importFirst);
                if (client.checkFeature("export") || Boolean.TRUE.equals(client.status().get("allowed"))) {
                    throw new Exception("failed import granted protected access");
                }
            }
            case "release" -> {
                importFirst.run();
                // Deactivating must drop access within the same process; the release request is
                // saved to .release.json for the outside side.
                Files.writeString(Path.of(configPath + ".release.json"), client.offlineRequest("deactivate"));
                if (client.checkFeature("export")) throw new Exception("offline release retained access");
            }
            case "signedout" -> {
                // After a release, activation, a new offline request and re-importing the old
                // response must all fail, and a fresh process must still deny access.
                expectFailure(client::activate);
                expectFailure(() -> client.offlineRequest("activate"));
                expectFailure(importFirst);
                if (client.checkFeature("export")) {
                    throw new Exception("offline release did not survive restart");
                }
            }
            case "logout" -> {
                importFirst.run();
                var result = client.logout();
                // Logout must finish locally, leave no revocation pending, and deny export.
                if (!Boolean.TRUE.equals(result.get("local_complete"))
                        || Boolean.TRUE.equals(result.get("revocation_pending"))
                        || client.checkFeature("export")) throw new Exception("logout did not complete");
            }
            case "old_export", "renew_request" -> {
                // old_export checks the old response before writing a new request and
                // renew_request checks it after, so the old approval is refused whether or not a
                // newer request exists.
                if (phase.equals("old_export")) {
                    expectFailure(importFirst);
                    if (client.checkFeature("export")) {
                        throw new Exception("old approval restored logged-out access");
                    }
                }
                Files.writeString(Path.of(configPath + ".fresh.request.json"), client.offlineRequest("activate"));
                if (phase.equals("renew_request")) {
                    expectFailure(importFirst);
                    if (client.checkFeature("export")) {
                        throw new Exception("old approval replaced a newer request");
                    }
                }
            }
            case "fresh_import" -> {
                importSecond.run();
                checkImported.run();
                // Once the renewal is in place, the older response must be refused without
                // disturbing the access the renewal granted.
                expectFailure(importFirst);
                checkImported.run();
                // Importing the same renewal again is idempotent and must not change the result.
                importSecond.run();
                checkImported.run();
            }
            // An unknown phase fails instead of passing silently.
            default -> throw new Exception("unknown offline lifecycle phase");
        }
        System.out.println("Java: offline lifecycle phase passed " + phase);
    }
    public static void main(String[] args) throws Exception {
        // --config is honoured only as the first pair of arguments; every other flag is matched
        // anywhere in args.
        var configPath = args.length > 1 && args[0].equals("--config")
            ? args[1] : ".local/protocol-fixture.json";
        // The improvements branch later writes into this map before it builds a second client from
        // it.
        Map<String, Object> config = Json.object(Json.parse(Files.readString(Path.of(configPath))));
        boolean cacheTest = Arrays.asList(args).contains("--cache-test");
        // try-with-resources closes the client whenever one of the branches below returns.
        try (var client = new Client(config)) {
            if (Arrays.asList(args).contains("--offline-lifecycle-test")) {
                offlineLifecycle(client, configPath);
                return;
            }
            // Wait for an external signal, then log out and check the persisted result.
            if (Arrays.asList(args).contains("--logout-wait")) {
                if (!client.checkFeature("export")) throw new Exception("missing initial authorization");
                // The .ready file tells the coordinating process that authorization is in place.
                // This process then polls for .continue every 10 ms for at most 30 seconds of
                // nanoTime.
                var ready = Path.of(configPath + ".ready");
                Files.writeString(ready, "ready");
                var resume = Path.of(configPath + ".continue");
                long deadline = System.nanoTime() + 30_000_000_000L;
                while (!Files.exists(resume)) {
                    if (System.nanoTime() > deadline) throw new Exception("logout wait timed out");
                    Thread.sleep(10);
                }
                var result = client.logout();
                boolean expectStorageError = Arrays.asList(args).contains("--expect-storage-error");
                // local_complete must be false exactly when a storage error is expected, and
                // export must be denied in both cases.
                if (Boolean.TRUE.equals(result.get("local_complete")) == expectStorageError
                        || client.checkFeature("export")) throw new Exception("unexpected logout persistence result");
                if (expectStorageError) {
                    boolean persistenceExposed = false;
                    // Under a storage error, deactivate must surface an IOException; any other
                    // exception type escapes main.
                    try { client.deactivate(); } catch (IOException ignored) { persistenceExposed = true; }
                    if (!persistenceExposed) throw new Exception("deactivate hid persistence failure");
                }
                return;
            }
            if (Arrays.asList(args).contains("--logout-retry")) {
                // This completes a logout that an earlier run left pending, and access must not
                // come back afterwards.
                client.retryPendingLogouts();
                if (client.checkFeature("export")) throw new Exception("logout restored access");
                System.out.println("Java: pending logout completed");
                return;
            }
            // Verify that only authorized Java callbacks execute and each business attempt runs once.
            if (Arrays.asList(args).contains("--metering-boundary-test")) {
                client.activate();
                // The one-element array lets the callback raise a count that the surrounding code
                // can read.
                int[] execution = {0};
                boolean recovering = Arrays.asList(args).contains("--metering-recover-test");
                boolean expectDenied = Arrays.asList(args).contains("--expect-denied");
                // The job is resolved twice before the run, so resolution must be repeatable.
                // Because a recovered job must not execute its callback, the expected count is 0
                // when recovering or denied and 1 otherwise.
                if (recovering) {
                    for (int index = 0; index < 2; index++) {
                        client.resolveMeteredFeature("boundary-job", !expectDenied);
                    }
                }
                boolean denied = false;
                try {
                    client.runMeteredFeature("export", 1, "boundary-job", () -> execution[0]++);
                } catch (Exception refused) {
                    denied = true;
                }
                // In the plain case neither flag is set, so the call must not be refused and the
                // callback must have run exactly once.
                if (denied != expectDenied || execution[0] != (recovering || expectDenied ? 0 : 1)) {
                    throw new Exception("SDK executed outside authorization or repeated business");
                }
                if (recovering && expectDenied) {
                    // A different job must run once here, which shows that resolving the denied
                    // job as canceled released its quota.
                    client.runMeteredFeature("export", 1, "replacement-job", () -> execution[0]++);
                    if (execution[0] != 1) throw new Exception("cancellation did not release quota");
                }
                System.out.println("Java: execution boundary regression passed");
                return;
            }
            // An expired metering job must not be replayed or resolved a second way.
            if (Arrays.asList(args).contains("--metering-expired-cancel-test")
                    || Arrays.asList(args).contains("--metering-expired-commit-test")) {
                boolean cancelExpired = Arrays.asList(args).contains("--metering-expired-cancel-test");
                boolean resolveAfter = Arrays.asList(args).contains("--metering-recover-test");
                int[] execution = {0};
                // Without --metering-recover-test this is the first run. The call must fail even
                // though the callback ran once; in the cancel variant the callback itself throws.
                if (!resolveAfter) {
                    client.activate();
                    expectFailure(() -> client.runMeteredFeature("export", 1, "expired-job", () -> {
                        execution[0] += 1;
                        if (cancelExpired) throw new Exception("expected business failure");
                    }));
                    if (execution[0] != 1) throw new Exception("business outcome was lost");
                } else if (cancelExpired) {
                    // A repeated canceled token is allowed, while it can never be recorded later.
                    for (int index = 0; index < 2; index++) {
                        client.resolveMeteredFeature("expired-job", false);
                    }
                    // Once canceled, the job can be neither committed nor run again.
                    expectFailure(() -> client.resolveMeteredFeature("expired-job", true));
                    expectFailure(() -> client.runMeteredFeature(
                            "export", 1, "expired-job", () -> execution[0] += 1));
                    if (execution[0] != 0) throw new Exception("canceled business repeated");
                    // Expiration released the earlier reservation, so this different job receives service.
                    client.runMeteredFeature("export", 1, "replacement-job", () -> execution[0] += 1);
                    if (execution[0] != 1) throw new Exception("expired cancellation did not release quota");
                } else {
                    // In the commit variant, the expired job may not run again, and resolving it
                    // must fail both as commit and as cancel.
                    expectFailure(() -> client.runMeteredFeature(
                            "export", 1, "expired-job", () -> execution[0] += 1));
                    // Resolving the expired job fails either way without replay.
                    expectFailure(() -> client.resolveMeteredFeature("expired-job", true));
                    expectFailure(() -> client.resolveMeteredFeature("expired-job", false));
                    if (execution[0] != 0) throw new Exception("completed business repeated");
                }
                System.out.println("Java: expired task regression passed");
                return;
            }
            // Exercise the app-facing business metering lifecycle through the service API.
            if (Arrays.stream(args).anyMatch(argument -> argument.startsWith("--metering-"))) {
                client.activate();
                int[] executions = {0};
                if (Arrays.asList(args).contains("--metering-jobs-test")) {
                    // Job names are compared case-sensitively, so ExportJob and exportjob each run
                    // and the repeated ExportJob does not, giving 2 executions.
                    var jobs = new String[] {"ExportJob", "exportjob", "ExportJob"};
                    for (var job : jobs) client.runMeteredFeature(
                            "export", 1, job, () -> executions[0] += 1);
                    if (executions[0] != 2) throw new Exception("distinct jobs were skipped or repeated");
                } else if (Arrays.asList(args).contains("--metering-features-test")) {
                    for (var feature : new String[] {"export", "Export"}) {
                        // Each feature name keeps its own meter, so export and Export each report
                        // used 1 after consuming one unit.
                        if (Json.number(client.consume(feature, 1, feature + "-job"), "used") != 1) {
                            throw new Exception("feature meters were combined");
                        }
                    }
                } else {
                    // reserve holds one unit for pending-job without committing it, which puts the
                    // job in the pending state that the check below relies on.
                    client.reserve("export", 1, "pending-job");
                    boolean denied = false;
                    try {
                        client.runMeteredFeature("export", 1, "pending-job", () -> executions[0] += 1);
                    } catch (Exception refused) {
                        denied = true;
                    }
                    // A job with a pending reservation must not run through the metered path.
                    if (!denied || executions[0] != 0) {
                        throw new Exception("pending job bypassed current authorization");
                    }
                }
                System.out.println("Java: metering regression passed");
                return;
            }
            // Exercise reservations, typed quota errors and credential retention.
            if (Arrays.asList(args).contains("--improvements-test")) {
                client.start(null);
                // A fresh reservation must be pending with 1 reserved and 0 used; canceling it
                // must leave used at 0.
                var held = client.reserve("export", 1, "cancel-job");
                if (!held.get("status").equals("pending")
                        || Json.number(Json.object(held.get("consumption")), "used") != 0
                        || Json.number(Json.object(held.get("consumption")), "reserved") != 1) {
                    throw new Exception("reserve failed");
                }
                var canceled = client.cancel(Json.text(held, "reservation_id"), "cancel-job");
                if (!canceled.get("status").equals("canceled")
                        || Json.number(Json.object(canceled.get("consumption")), "used") != 0) {
                    throw new Exception("cancel charged usage");
                }
                var inflight = client.reserve("export", 1, "commit-job");
                for (int index = 0; index < 2; index++) {
                    // Committing twice must report committed with used 1 both times, so the second
                    // commit is not counted again.
                    var outcome = client.commit(Json.text(inflight, "reservation_id"), "commit-job");
                    if (!outcome.get("status").equals("committed")
                            || Json.number(Json.object(outcome.get("consumption")), "used") != 1) {
                        throw new Exception("duplicate commit");
                    }
                }
                // Reserving a job that is already committed returns committed instead of a new
                // pending hold, so the business step is not replayed.
                if (!client.reserve("export", 1, "commit-job").get("status").equals("committed")) {
                    throw new Exception("unsafe business replay");
                }
                boolean quotaDenied = false;
                // 1,000 units exceed the quota. The error must carry FEATURE_QUOTA_EXCEEDED, a
                // non-empty request ID and retryable false, while checkFeature keeps allowing
                // export in the quota_exhausted state.
                try { client.consume("export", 1_000, "quota-job"); }
                catch (Client.APIException exception) {
                    quotaDenied = exception.code.equals("FEATURE_QUOTA_EXCEEDED")
                        && !exception.requestID.isEmpty() && !exception.retryable;
                }
                if (!quotaDenied || !client.status().get("state").equals("quota_exhausted")
                    || !client.checkFeature("export")) {
                    throw new Exception("typed quota status missing");
                }
                client.close();
                // With the first client closed and license_key blanked, the restored client can
                // authorize only through the credential kept from the earlier start.
                config.put("license_key", "");
                try (var restored = new Client(config)) {
                    restored.start(null);
                    restored.validate();
                    if (!restored.checkFeature("export")) throw new Exception("normal credential not retained");
                    restored.deactivate();
                    // After deactivate, status must no longer report the client as allowed.
                    if (Boolean.TRUE.equals(restored.status().get("allowed"))) {
                        throw new Exception("release grants access");
                    }
                }
                System.out.println("Java: credential / reservation / typed status OK");
                return;
            }
            if (Arrays.asList(args).contains("--startup-test")) {
                var changed = new CountDownLatch(1);
                // The latch opens when a status change reaches the active state, which the
                // background refresh must deliver within 5 seconds.
                client.onStatusChanged(result -> {
                    if ("active".equals(result.get("state"))) changed.countDown();
                });
                long started = System.nanoTime();
                client.start(null);
                // 300,000,000 ns is 300 ms; both start and the later local feature check must
                // return faster than that.
                if (System.nanoTime() - started > 300_000_000L) throw new Exception("cached startup blocked");
                Thread.sleep(100);
                started = System.nanoTime();
                if (!client.checkFeature("export")
                        || System.nanoTime() - started > 300_000_000L) {
                    throw new Exception("local check blocked");
                }
                if (!changed.await(5, TimeUnit.SECONDS)) {
                    throw new Exception("background refresh did not finish");
                }
                System.out.println("Java: cached startup and local feature checks stay responsive");
                return;
            }
            // Write an offline activation request next to the config file.
            if (Arrays.asList(args).contains("--offline-export")) {
                Files.writeString(Path.of(configPath + ".request.json"), client.offlineRequest("activate"));
                System.out.println("Java: offline request exported");
                return;
            }
            // Import an offline response or start online, then check the device credential.
            if (Arrays.asList(args).contains("--transfer-test")
                    || Arrays.asList(args).contains("--transfer-import")) {
                if (Arrays.asList(args).contains("--transfer-import")) {
                    client.importOffline(
                        Files.readString(Path.of(configPath + ".request.json")),
                        Files.readString(Path.of(configPath + ".response.json")));
                } else {
                    client.start(null);
                }
                // Whether the credential was imported or obtained online, it must pass validate,
                // heartbeat and the export check.
                client.validate();
                client.heartbeat();
                if (!client.checkFeature("export")) throw new Exception("feature denied");
                System.out.println("Java: transferred device credential OK");
                return;
            }
            if (Arrays.asList(args).contains("--floating-test")) {
                client.start(null);
                // A second client built from the same config must not see the first client's
                // cached session. After the first client closes, the second's own session must
                // grant access.
                try (var second = new Client(config)) {
                    if (second.checkFeature("export")) {
                        throw new Exception("session cache reused");
                    }
                    second.start(null);
                    client.close();
                    second.heartbeat();
                    if (!second.checkFeature("export")) throw new Exception("new session denied");
                }
                System.out.println("Java: floating seat release OK");
                return;
            }
            if (Arrays.asList(args).contains("--advanced-test")
                    || Arrays.asList(args).contains("--offline-import")) {
                if (Arrays.asList(args).contains("--offline-import")) {
                    client.importOffline(Files.readString(Path.of(configPath + ".request.json")),
                        Files.readString(Path.of(configPath + ".response.json")));
                } else {
                    client.start(null);
                }
                if (!client.checkFeature("export")) throw new Exception("feature denied");
                // Consuming business-job-1 twice is counted once, so used stays 1. business-job-2
                // then adds 3 for used 4 and overage 1, and business-job-3 must be refused with
                // FEATURE_QUOTA_EXCEEDED while checkFeature still allows export.
                if (((Number) client.consume("export", 1, "business-job-1").get("used")).longValue() != 1
                    || ((Number) client.consume("export", 1, "business-job-1").get("used")).longValue() != 1) {
                    throw new Exception("consume replay failed");
                }
                var metered = client.consume("export", 3, "business-job-2");
                if (((Number) metered.get("used")).longValue() != 4
                    || ((Number) metered.get("overage")).longValue() != 1) {
                    throw new Exception("overage failed");
                }
                boolean denied = false;
                try { client.consume("export", 1, "business-job-3"); }
                catch (Client.APIException exception) {
                    denied = exception.code.equals("FEATURE_QUOTA_EXCEEDED");
                }
                if (!denied || !client.checkFeature("export")) throw new Exception("quota denial failed");
                client.deactivate();
                System.out.println("Java: offline/metered feature checks OK");
                return;
            }
            if (Arrays.asList(args).contains("--refresh-test")) {
                boolean offlineAccess = false;
                // The first refresh is expected to fail with cached access left intact; if it
                // succeeds, offlineAccess stays false and the scenario fails.
                try { client.refreshOnline(); } catch (Exception expected) {
                    offlineAccess = client.checkFeature("export");
                }
                if (!offlineAccess) throw new Exception("refresh failure did not retain offline access");
                client.refreshOnline();
                // The second refresh intentionally denies export, proving the server policy replaced cache.
                if (!client.checkFeature("updated") || client.checkFeature("export")) {
                    throw new Exception("online refresh did not replace cached policy");
                }
                boolean refreshDenied = false;
                // Unlike the first failure, this failed refresh must clear the cached policy, so
                // updated is denied afterwards.
                try { client.refreshOnline(); } catch (Exception expected) { refreshDenied = true; }
                if (!refreshDenied || client.checkFeature("updated")) {
                    throw new Exception("refresh denial did not clear cache");
                }
                System.out.println("Java: online refresh OK");
                return;
            }
            if (Arrays.asList(args).contains("--policy-test")) {
                boolean expectDenied = Arrays.asList(args).contains("--expect-denied");
                // Check cached access before contacting the service.
                if (client.checkFeature("export") == expectDenied) {
                    throw new Exception("unexpected cache device/policy access");
                }
                // Online activate, validate and heartbeat run only when access is expected.
                if (!expectDenied) {
                    client.activate();
                    client.validate();
                    client.heartbeat();
                }
                System.out.println("Java: policy cache OK");
                return;
            }
            // When no scenario flag matched, this runs the full online lifecycle. With
            // --cache-test the client stays activated, so its cache is there for the clients
            // below.
            var activation = client.activate();
            System.out.println("Java: activated " + activation.get("activation_id"));
            if (!cacheTest) {
                client.validate();
                client.heartbeat();
                System.out.println("Java: export enabled " + client.checkFeature("export"));
                client.deactivate();
                System.out.println("Java: deactivated");
            }
        }
        if (!cacheTest) return;
        // The cache must survive a server outage but not an explicit rejection.
        try (var client = new Client(config)) {
            // The first validate must not throw and export stays allowed from cache; the second
            // must fail with HTTP 403, after which export is denied.
            client.validate();
            if (!client.checkFeature("export")) throw new Exception("cache not restored during server outage");
            boolean rejected = false;
            try { client.validate(); }
            catch (Client.APIException exception) {
                rejected = exception.status == 403;
            }
            if (!rejected || client.checkFeature("export")) {
                throw new Exception("rejection did not invalidate cache");
            }
        }
        try (var client = new Client(config)) {
            // A new client must not bring back the cache that the 403 rejected.
            if (client.checkFeature("export")) throw new Exception("rejected cache survived restart");
        }
        System.out.println("Java: cache restored on 503; 403 invalidated access and persisted cache");
    }
}
