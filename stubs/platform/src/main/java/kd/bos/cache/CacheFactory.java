// Stand-in for the platform's caches: a temporary file cache over the in-memory file service.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.fileservice.FileService;
import kd.bos.host.Store;

public class CacheFactory {

    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    /** Keeps a file for a while under a new path. */
    public static class TempFileCache {
        /**
         * Ignores timeoutSeconds, by which the platform expires the file.
         */
        public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
            String path = "/tempfile/" + Store.nextId() + "/" + name;
            try {
                FileService.put(path, in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }
    }
}
