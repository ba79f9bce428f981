/*
 * Tests the close-account check of the payable validator service against seeded close-account
 * records. A bill is refused only when its org has finished initialising and the bill's business
 * date falls before that org's current date. A bill dated on the current date itself passes, and
 * so does a bill of an org still initialising, whatever its date. A pass comes back as an empty
 * string.
 */
package kd.fi.ap.validator.validatorService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApValidatorServiceTest {

    @Test
    void billsDatedBeforeTheCurrentDateOfAnInitialisedOrgAreClosed() {
        // Org 100 has finished initialising and org 200 has not, and both have the same current
        // date, so bills 1 and 3 differ only in their org.
        Runner.run("""
            {"user": 1, "org": 100, "data": {
              "bos_org": [{"id": 100, "name": "Head office"}, {"id": 200, "name": "Branch"}],
              "ap_closeaccount": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "isfinishinit": true, "currentdate": "2025-11-01"},
                                  {"id": 2, "org": {"$ref": "bos_org", "id": 200}, "isfinishinit": false, "currentdate": "2025-11-01"}],
              "ap_finapbill": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2025-10-31"},
                               {"id": 2, "org": {"$ref": "bos_org", "id": 100}, "bizdate": "2025-11-01"},
                               {"id": 3, "org": {"$ref": "bos_org", "id": 200}, "bizdate": "2025-10-31"}]}}
            """);
        ApValidatorService service = new ApValidatorService();
        assertEquals("已关账！业务日期小于当前日期即关账日期，不能执行反审核操作！", check(service, 1L));
        // The business date equals the current date, and "before" is strict, so this bill passes.
        assertEquals("", check(service, 2L));
        assertEquals("", check(service, 3L));
    }

    private static String check(ApValidatorService service, long billId) {
        // Wraps the loaded bill at data index 0, row 0, and names the entity and the date field
        // that the service reads.
        ExtendedDataEntity bill = new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill"), 0, 0);
        return service.closeAccountValidate(bill, "ap_finapbill", "bizdate");
    }
}
