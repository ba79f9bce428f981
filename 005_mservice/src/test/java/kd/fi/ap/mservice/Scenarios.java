package kd.fi.ap.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.host.Runner;

/** Runs a scenario file of src/test/resources/scenarios through the host, as ./start does. */
public final class Scenarios {

    private Scenarios() {
    }

    public static List<Map<String, Object>> run(String name) {
        // Read from the test classpath as UTF-8. The resource must exist, as a null stream fails
        // on readAllBytes.
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            return Runner.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the data of a scenario file whose steps are [] with the given steps (a JSON array). */
    public static List<Map<String, Object>> run(String name, String steps) {
        try (InputStream in = Scenarios.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            String scenario = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The replace needs the exact text "steps": [] with one space; otherwise the file's
            // own steps run unchanged.
            return Runner.run(scenario.replace("\"steps\": []", "\"steps\": " + steps));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The printed result of the step (counted from 1). */
    public static Object result(List<Map<String, Object>> results, int step) {
        // Steps count from 1, so step 1 reads index 0.
        return results.get(step - 1).get("result");
    }
}
