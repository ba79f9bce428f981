// Stand-in for the platform's file service: files kept in memory by path, other paths read as URLs.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Keeps the bytes under the path; used by the temporary file cache. */
    public static void put(String path, byte[] bytes) {
        FILES.put(path, bytes);
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = FILES.get(path);
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }
        try {
            return new URL(path).openStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    /** The file service's path helpers. */
    public static class FileServiceExt {
        public String getRealPath(String url) {
            return URLDecoder.decode(url, StandardCharsets.UTF_8);
        }
    }
}
