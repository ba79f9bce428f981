/*
 * Loads a named scenario JSON from the classpath folder /scenarios, hands its text to the host
 * Runner, and returns one result map per step. The helpers then read that list. Steps are counted
 * from 1, so step 1 is the list's first element. A step whose map holds "error" fails the test
 * with that error instead of returning a result. refused reads the step result's "log" list and
 * stored reads its "stored" list.
 */
package kd.fi.ap.formplugin.impt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.Runner;

/** Runs the import and open-API scenarios under src/test/resources/scenarios and reads their step results. */
public final class ImportScenarios {

    private ImportScenarios() {
    }

    public static List<Map<String, Object>> run(String name) {
        // A name with no matching resource gives a null stream, which fails on the read; an
        // IOException is rethrown unchecked.
        try (InputStream in = ImportScenarios.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            return Runner.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> result(List<Map<String, Object>> results, int step) {
        // Step numbers start at 1, so step 3 is results.get(2).
        Map<String, Object> result = results.get(step - 1);
        if (result.containsKey("error")) {
            throw new AssertionError("step " + step + ": " + result.get("error"));
        }
        return (Map<String, Object>) result.get("result");
    }

    /** The import log's refusals of a step as "row: message". */
    @SuppressWarnings("unchecked")
    public static List<String> refused(List<Map<String, Object>> results, int step) {
        List<String> refused = new ArrayList<>();
        for (Object line : (List<Object>) result(results, step).get("log")) {
            Map<String, Object> log = (Map<String, Object>) line;
            // Only log lines whose failed flag equals Boolean.TRUE count as refusals; a missing
            // flag counts as not refused.
            if (Boolean.TRUE.equals(log.get("failed"))) {
                refused.add(log.get("row") + ": " + log.get("message"));
            }
        }
        return refused;
    }

    /** The bills a step's import stored. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> stored(List<Map<String, Object>> results, int step) {
        return (List<Map<String, Object>>) result(results, step).get("stored");
    }

    /** A row of an entry of a stored bill. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> row(Map<String, Object> bill, String entry, int index) {
        // The index counts from 0, unlike the step numbers.
        return ((List<Map<String, Object>>) bill.get(entry)).get(index);
    }
}
