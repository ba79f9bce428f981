/*
 * Upgrade hook that fills a missing book date on AP bills with their business date. When
 * ArApHelper.queryApIsNotInit reports true, it returns a success result and changes nothing.
 * Otherwise it updates T_AP_FINAPBILL and then T_AP_BUSBILL inside one required transaction,
 * setting FBOOKDATE to FBIZDATE for rows in status 'C' whose FBOOKDATE is null. An exception rolls
 * back both tables, and its stack trace is returned as the result log.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

public class BookDateUpgradePlugin implements IUpgradeService {
    public BookDateUpgradePlugin() {
    }

    /**
     * The version, iteration, dbKey and file name arguments are not read; the outcome depends only
     * on the AP state and the bill data.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        } else {
            String log = "";

            // Both updates share this transaction, so a failure in the bus-bill step also undoes
            // the fin-bill step.
            try (TXHandle txHandle = TX.required()) {
                try {
                    this.upgradeFinBills();
                    this.upgradeBusBills();
                } catch (Exception e) {
                    // Marks the rollback instead of rethrowing, so the method still reaches the
                    // result below with the stack trace as its log.
                    txHandle.markRollback();
                    log = this.getStackTraceMessage(e);
                }
            }

            UpgradeResult upgradeResult = new UpgradeResult();
            // Success is set to true whether or not a rollback happened; a failure shows only in
            // the log text.
            upgradeResult.setSuccess(true);
            upgradeResult.setLog(log);
            return upgradeResult;
        }
    }

    private void upgradeFinBills() {
        // Only status 'C' rows with a null book date are picked, so a rerun leaves rows filled
        // earlier untouched.
        String queryFinBillSql = "SELECT FID,FBIZDATE FROM T_AP_FINAPBILL WHERE FBILLSTATUS = 'C' AND FBOOKDATE IS NULL";
        DataSet finBills = DB.queryDataSet("ap.BookDateUpgradePlugin", new DBRoute("ap"), queryFinBillSql);
        List<Object[]> updateFinBillParams = new LinkedList<>();
        Iterator<Row> finBillIterator = finBills.iterator();

        while(finBillIterator.hasNext()) {
            Row finBill = finBillIterator.next();
            Object[] param = new Object[2];
            param[0] = finBill.getDate("FBIZDATE");
            param[1] = finBill.getLong("FID");
            updateFinBillParams.add(param);
        }

        String updateSql = "UPDATE T_AP_FINAPBILL SET FBOOKDATE=? WHERE FID=?";
        // The batch runs only when at least one row was found.
        if (!ObjectUtils.isEmpty(updateFinBillParams)) {
            DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
        }

    }

    private void upgradeBusBills() {
        // Applies the same selection and fill rule as upgradeFinBills, here to T_AP_BUSBILL.
        String queryBusBillSql = "SELECT FID,FBIZDATE FROM T_AP_BUSBILL WHERE FBILLSTATUS = 'C' AND FBOOKDATE IS NULL";
        DataSet busBills = DB.queryDataSet("ap.BookDateUpgradePlugin", new DBRoute("ap"), queryBusBillSql);
        List<Object[]> updateBusBillParams = new LinkedList<>();
        Iterator<Row> busBillIterator = busBills.iterator();

        while(busBillIterator.hasNext()) {
            Row busBill = busBillIterator.next();
            Object[] param = new Object[2];
            param[0] = busBill.getDate("FBIZDATE");
            param[1] = busBill.getLong("FID");
            updateBusBillParams.add(param);
        }

        String updateSql = "UPDATE T_AP_BUSBILL SET FBOOKDATE=? WHERE FID=?";
        if (!ObjectUtils.isEmpty(updateBusBillParams)) {
            DB.executeBatch(new DBRoute("ap"), updateSql, updateBusBillParams);
        }

    }

    public String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
