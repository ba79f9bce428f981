// Stand-in for the AR/AP module's HTTP helper for the invoice cloud: JSON posts and file downloads over java.net.http.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;

public class HttpServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .proxy(HttpClient.Builder.NO_PROXY)
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    /**
     * Downloads the file at url into memory: "in" holds a stream over its bytes and "size" their
     * count. Null when the file cannot be fetched (no answer, or a status other than 200).
     */
    public static Map<String, Object> doGetInputStream(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30)).GET().build();
            HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                logger.info("HttpServiceHelper doGetInputStream " + url + " status " + response.statusCode());
                return null;
            }
            byte[] bytes = response.body();
            Map<String, Object> result = new HashMap<>(4);
            result.put("in", new ByteArrayInputStream(bytes));
            result.put("size", (long) bytes.length);
            return result;
        } catch (IOException | IllegalArgumentException e) {
            logger.error("HttpServiceHelper doGetInputStream " + url, e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Posts a JSON body and returns the reply text; no answer throws PZAuthException. */
    static String postJson(String url, String body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body, StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return response.body();
        } catch (IOException | IllegalArgumentException e) {
            throw new PZAuthException(new ErrorCode("pz_connect", "连接发票云失败：" + e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PZAuthException(new ErrorCode("pz_connect", "连接发票云被中断。"));
        }
    }
}
