/*
 * Checks closing and reopening of AP books on ap_closeaccount records. Two tests read step results
 * of the shared "closeaccount" scenario. The third builds its own data and steps inline with
 * Runner.run: it closes twice, queries the supplier balance, reopens and reads the stored close
 * records. stored and day pull values out of the step results for the asserts.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.opplugin.OperateScenarios.errors;
import static kd.fi.ap.opplugin.OperateScenarios.successIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Closing and reopening the books of "ap_closeaccount" records to the option's "closedate". */
class CloseAccountOpTest {

    @Test
    void closeToNovemberEndMovesTheCurrentDateToDecemberFirst() {
        List<Map<String, Object>> results = OperateScenarios.run("closeaccount");
        assertEquals("[1]", successIds(results, 1));
        // Branch has unapproved bills before the close date, New shop has not finished
        // initialisation, and Late shop's close date is before its current date.
        assertEquals("[{pk=2, message=组织Branch:关账日期之前,该组织存在未审批、已审批现购未结算的单据不允许关账！}, "
            + "{pk=3, message=组织New shop:未结束初始化，不能进行关账操作！}, "
            + "{pk=4, message=组织Late shop:关账日期不能小于该组织当前日期！}]", errors(results, 1));
        // Closing to 2025-11-30 moves the current date to the day after, 2025-12-01.
        assertEquals("2025-12-01", day(stored(results, 1, 0).get("currentdate")));
        // The second stored record still shows 2025-11-01, a date that was not moved forward.
        assertEquals("2025-11-01", day(stored(results, 1, 1).get("currentdate")));
        // The Branch keeps the unaudited bill that blocked it.
        DynamicObject branch = BusinessDataServiceHelper.loadSingle(2L, "ap_closeaccount");
        // The blocking bill is kept as an entry row on Branch's record.
        assertEquals("AP-002", branch.getDynamicObjectCollection("entryentity").get(0).getString("e_billno"));
    }

    @Test
    void reopenToOctoberEndMovesTheCurrentDateToNovemberFirst() {
        List<Map<String, Object>> results = OperateScenarios.run("closeaccount");
        assertEquals("[1]", successIds(results, 2));
        // pk 3 gets two messages in one step, so each failing check is reported, not only the
        // first.
        assertEquals("[{pk=3, message=组织New shop:未结束初始化，不能进行反关账操作！}, "
            + "{pk=3, message=组织New shop:反关账到的日期应该小于当前日期，请重新维护！}, "
            + "{pk=4, message=组织Late shop已结账,反关账到的日期应该大于当前期间的开始日期！}]", errors(results, 2));
        // Reopening to 2025-10-31 sets the current date to the day after, 2025-11-01.
        assertEquals("2025-11-01", day(BusinessDataServiceHelper.loadSingle(1L, "ap_closeaccount").getDate("currentdate")));
        // Late shop was refused, so its current date stays 2025-12-05.
        assertEquals("2025-12-05", day(BusinessDataServiceHelper.loadSingle(4L, "ap_closeaccount").getDate("currentdate")));
    }

    @Test
    void closingRecordsTheCloseTheSupplierBalanceReadsAndReopeningRemovesTheRecordsFromTheReopenedDayOn() {
        // One org with finished initialisation and two audited payables of supplier 7, 60 dated
        // 2025-11-10 and 40 dated 2025-12-05, either side of the 2025-11-30 close.
        List<Map<String, Object>> results = Runner.run("""
            {"user": 1, "org": 100,
             "data": {"bos_org": [{"id": 100, "number": "100", "name": "Head office"}],
               "bd_period": [{"id": 11, "number": "2025-11", "begindate": "2025-11-01", "enddate": "2025-11-30"}],
               "ap_init": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "isfinishinit": true, "curperiod": {"$ref": "bd_period", "id": 11}}],
               "ap_closeaccount": [{"id": 1, "org": {"$ref": "bos_org", "id": 100}, "isfinishinit": true, "startdate": "2025-01-01",
                 "currentdate": "2025-10-01"}],
               "ap_finapbill": [{"id": 1, "billstatus": "C", "org": 100, "asstact": 7, "currency": 1, "bizdate": "2025-11-10", "unsettleamount": 60},
                 {"id": 2, "billstatus": "C", "org": 100, "asstact": 7, "currency": 1, "bizdate": "2025-12-05", "unsettleamount": 40,
                 "unsettleamountbase": 40}]},
             "steps": [{"operate": "closeaccount", "entity": "ap_closeaccount", "ids": [1], "option": {"closedate": "2025-10-31"}},
               {"operate": "closeaccount", "entity": "ap_closeaccount", "ids": [1], "option": {"closedate": "2025-11-30"}},
               {"dispatch": "fi.ap.SupplierBalanceQueryService", "method": "queryBalance", "args": [[{"org": 100, "asstact": 7, "currency": 1}]]},
               {"operate": "anticloseaccount", "entity": "ap_closeaccount", "ids": [1], "option": {"closedate": "2025-10-31"}},
               {"stored": "ap_closerecord"}]}
            """);
        // The balance counts the bills after the latest close (2025-11-30); reopening to 2025-10-31 keeps that day's close.
        assertEquals("[{balanceamt=40, org=100, localbalanceamt=40, currency=1, asstact=7}]", String.valueOf(results.get(2).get("result")));
        // The fifth step's stored rows hold one close record, dated 2025-10-31; the 2025-11-30
        // close is gone after the reopen.
        assertEquals("[{org=100, closedate=2025-10-31 00:00:00, id=100000001}]", String.valueOf(results.get(4).get("result")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stored(List<Map<String, Object>> results, int step, int index) {
        // Steps are counted from 1, so step 1 reads the first result, and index picks one stored
        // row of that step.
        return ((List<Map<String, Object>>) results.get(step - 1).get("stored")).get(index);
    }

    /** The day of a stored date, or of a date as a step prints it ("yyyy-MM-dd HH:mm:ss"). */
    private static String day(Object date) {
        // A Date is formatted to its day. Anything else is printed and cut to ten characters, so
        // "2025-12-01 00:00:00" gives "2025-12-01".
        return date instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) date) : date.toString().substring(0, 10);
    }
}
