package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.host.Runner;

/** The payment-security cache tool (form.ap_rediscache): query the cached core bills, clear one, then all. */
class RedisCachePluginTest {

    @Test
    void queryShowsTheCacheAndClearRemovesOneBillThenAll() {
        IAppCache cache = AppCache.get("paysecurity");
        // The cache holds the bills as a JSON array under the key, and one core bill id is cleared
        // at a time.
        cache.put("fincache", "[{\"coreBillId\":1300000000001,\"billId\":1},{\"coreBillId\":1300000000002,\"billId\":2}]");
        // The first clear comes before any query, so it is refused and removes nothing.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100, "steps": [{"screen": "ap_rediscache", "actions": [
              {"set": "biz", "value": "paysecurity"}, {"set": "cachekey", "value": "fincache"},
              {"click": "clear", "toolbar": "toolbarap"}, {"click": "query", "toolbar": "toolbarap"},
              {"set": "clearkey", "value": "1300000000001"}, {"click": "clear", "toolbar": "toolbarap"}]}]}
            """);
        Map<?, ?> screen = (Map<?, ?>) results.get(0).get("result");
        // Clearing before a query is refused; after clearing one bill the content shown is queried again.
        assertEquals("[error: 缓存内容为空，请先查询，若查询结果为空，无需清理]", String.valueOf(screen.get("requests")));
        String left = cache.get("fincache", String.class);
        // After clearing, the screen queries again, so what it shows equals what is left in the
        // cache.
        assertEquals(left, ((Map<?, ?>) screen.get("data")).get("content"));
        // Only bill ...0001 was removed.
        assertEquals("true false", left.contains("1300000000002") + " " + left.contains("1300000000001"));
        // Clearing with no key removes every bill shown; an empty list leaves the cache key empty.
        Runner.run("""
            {"user": 1, "org": 100, "steps": [{"screen": "ap_rediscache", "actions": [
              {"set": "biz", "value": "paysecurity"}, {"set": "cachekey", "value": "fincache"},
              {"click": "query", "toolbar": "toolbarap"}, {"click": "clear", "toolbar": "toolbarap"}]}]}
            """);
        // The cache key itself is gone, not merely set to an empty array.
        assertNull(cache.get("fincache", String.class));
    }
}
