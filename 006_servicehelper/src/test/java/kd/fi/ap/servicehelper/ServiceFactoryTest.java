/*
 * Checks that a step naming a service that nothing registers fails. Its error is the not-found
 * message with the service name put in front of it.
 */
package kd.fi.ap.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class ServiceFactoryTest {

    @Test
    void unknownServiceEndsInTheNotFoundMessageNamingIt() {
        List<Map<String, Object>> results = Runner.run("{\"user\":1,\"org\":100,"
            + "\"data\":{\"ap_finapbill\":[{\"id\":1,\"billno\":\"AP-1\",\"detailentry\":[{\"e_amount\":10}]}]},"
            + "\"steps\":[{\"service\":\"noSuchService\",\"method\":\"run\",\"args\":[]}]}");
        assertEquals("noSuchService对应的服务实现未找到", results.get(0).get("error"));
    }
}
