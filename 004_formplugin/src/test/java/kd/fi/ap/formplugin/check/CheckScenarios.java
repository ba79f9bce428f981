package kd.fi.ap.formplugin.check;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.Runner;

/** Runs a data-check scenario of this package's test resources and reads its check steps' results. */
final class CheckScenarios {

    private CheckScenarios() {
    }

    static List<Map<String, Object>> run(String name) {
        // The name resolves against this class's package, not /scenarios/, so these resources sit
        // beside the check package.
        try (InputStream in = CheckScenarios.class.getResourceAsStream(name + ".json")) {
            return Runner.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The check step's result (step counted from 1). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> result(List<Map<String, Object>> results, int step) {
        Map<String, Object> result = results.get(step - 1);
        // A failed step fails the test with its own message instead of a later cast or null error.
        if (result.containsKey("error")) {
            throw new AssertionError(result.get("error"));
        }
        return (Map<String, Object>) result.get("result");
    }

    /** "billno: message" of each bill the check step reports. */
    @SuppressWarnings("unchecked")
    static List<String> reported(List<Map<String, Object>> results, int step) {
        List<String> bills = new ArrayList<>();
        // The order of bills is the step's report order, which tests compare as a list.
        for (Map<String, Object> bill : (List<Map<String, Object>>) result(results, step).get("bills")) {
            bills.add(bill.get("billno") + ": " + bill.get("message"));
        }
        return bills;
    }
}
