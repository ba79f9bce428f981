// Stand-in for the platform's application cache: values kept by key.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
