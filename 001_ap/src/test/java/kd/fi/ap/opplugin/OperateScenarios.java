package kd.fi.ap.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.host.Runner;

/** Runs a scenario file of src/test/resources/scenarios through the host, as ./start does. */
public final class OperateScenarios {

    private OperateScenarios() {
    }

    public static List<Map<String, Object>> run(String name) {
        // The path is absolute from the classpath root. A missing file gives a null stream, and
        // readAllBytes then throws NullPointerException.
        try (InputStream in = OperateScenarios.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            // Reading as UTF-8 keeps the result independent of the platform's default charset.
            return Runner.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rethrown unchecked so tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The ids an operate step (counted from 1) went through with. */
    public static String successIds(List<Map<String, Object>> results, int step) {
        // String.valueOf prints "null" for a missing key instead of throwing.
        return String.valueOf(result(results, step).get("successPkIds"));
    }

    /** The messages of an operate step (counted from 1), each as {pk=id, message=text}. */
    public static String errors(List<Map<String, Object>> results, int step) {
        return String.valueOf(result(results, step).get("errors"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(List<Map<String, Object>> results, int step) {
        // step is counted from 1.
        Map<String, Object> result = results.get(step - 1);
        // A step without "result" failed in the host. Report its error here rather than comparing
        // expected text against null.
        if (!result.containsKey("result")) {
            throw new AssertionError("step " + step + " failed: " + result.get("error"));
        }
        return (Map<String, Object>) result.get("result");
    }
}
