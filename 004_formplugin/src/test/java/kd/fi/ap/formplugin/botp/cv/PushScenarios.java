package kd.fi.ap.formplugin.botp.cv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.host.Runner;

/** Runs a push scenario of src/test/resources/scenarios through the host, as ./start does, and reads its printed results. */
public final class PushScenarios {

    private PushScenarios() {
    }

    public static List<Map<String, Object>> run(String name) {
        // The name has no extension and resolves under the absolute /scenarios/ path.
        try (InputStream in = PushScenarios.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            return Runner.run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A printed value of a step (counted from 1) as text, by a dotted path of keys and list
     * positions, e.g. "result.0.detailentry.1.quantity"; "null" where the path ends in nothing.
     */
    public static String value(List<Map<String, Object>> results, int step, String path) {
        // A step below 1 or past the last step throws IndexOutOfBoundsException.
        Object current = results.get(step - 1);
        for (String key : path.split("\\.")) {
            if (current instanceof List) {
                List<?> list = (List<?>) current;
                // A non-numeric key where a list stands throws NumberFormatException.
                int index = Integer.parseInt(key);
                // An index past the end gives null, which the next key turns into "null".
                current = index < list.size() ? list.get(index) : null;
            } else if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(key);
            } else {
                // A path that goes on past null or a plain value gives "null" rather than failing.
                return "null";
            }
        }
        // A missing value and the text "null" print alike.
        return String.valueOf(current);
    }
}
