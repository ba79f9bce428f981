package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

/** The cells of the match scheme list (list.ap_matchscheme: ApMatchSchemeList) through the list host. */
class ApMatchSchemeListTest {

    /**
     * Only the stored values are read here, so the rows must come back exactly as the data holds
     * them.
     */
    @Test
    void showsTheStoredUseOrgWhileNoCreateOrgIsCached() {
        // Nothing in the project puts "createOrg" in the list's page cache, so packageData leaves every cell as stored.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {
               "bos_org": [{"id": 100, "number": "100", "name": "Head office"}, {"id": 200, "number": "200", "name": "Branch"}],
               "ap_matchscheme": [{"id": 61, "number": "M1", "createorg": {"$ref": "bos_org", "id": 100},
                 "useorg": {"$ref": "bos_org", "id": 200}}]},
             "steps": [{"list": "ap_matchscheme"}]}
            """);
        Map<?, ?> list = (Map<?, ?>) results.get(0).get("result");
        // Reference fields print as the referenced ids, so useorg stays 200 and is not replaced by
        // the create org's 100.
        assertEquals("[{id=61, number=M1, createorg=100, useorg=200}]", String.valueOf(list.get("rows")));
        // An empty page cache shows the list wrote no createOrg entry of its own while packaging
        // the rows.
        assertEquals("{}", String.valueOf(list.get("pageCache")));
    }
}
