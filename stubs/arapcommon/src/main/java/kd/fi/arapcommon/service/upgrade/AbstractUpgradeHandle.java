// Stand-in for the AR/AP module's base of data upgrade handlers: after the upgrade's SQL has run it picks the bills to upgrade and hands them to the handler in batches.
package kd.fi.arapcommon.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * The bills a handler upgrades follow its class name: ApInvoice... the invoices (ap_invoice,
 * t_ap_invoice), BusAp... the business payables (ap_busbill, t_ap_busbill), any other the financial
 * payables (ap_finapbill, t_ap_finapbill). A table column is "f" and the field name.
 */
public abstract class AbstractUpgradeHandle implements IUpgradeService {

    /** The most bills handed to upgrade at once. */
    private static final int BATCH_SIZE = 1000;

    /** Upgrades the data of one batch of bills. */
    protected abstract void upgrade(List<Long> billIds);

    /** Reads what the whole upgrade needs, once before the first batch. */
    protected void initUpgradeArgs() {
    }

    /** The date column the bills are taken in the order of, oldest first. */
    public String getDateFieldName() {
        return "fbizdate";
    }

    /** When set, the bills are those of the store that pass this filter. */
    public QFilter getQFilter() {
        return null;
    }

    /** When set, a condition of SQL on the bill table that the bills must meet. */
    public String getQueryFilter() {
        return null;
    }

    /**
     * Runs the upgrade: initUpgradeArgs, then upgrade for each batch of the bills. A failure ends it
     * unsuccessfully with the stack trace as its log.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            initUpgradeArgs();
            List<Long> billIds = billIds();
            for (int from = 0; from < billIds.size(); from += BATCH_SIZE) {
                upgrade(new ArrayList<>(billIds.subList(from, Math.min(from + BATCH_SIZE, billIds.size()))));
            }
            result.setLog(getClass().getSimpleName() + ": " + billIds.size() + " bills upgraded");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setLog(ArApHelper.getStackTraceMessage(e));
        }
        return result;
    }

    private List<Long> billIds() {
        String name = getClass().getSimpleName();
        String entity = name.startsWith("ApInvoice") ? "ap_invoice" : name.startsWith("BusAp") ? "ap_busbill"
            : "ap_finapbill";
        String dateColumn = getDateFieldName();
        List<Long> ids = new ArrayList<>();
        QFilter filter = getQFilter();
        if (filter != null) {
            String dateField = dateColumn.startsWith("f") ? dateColumn.substring(1) : dateColumn;
            for (DynamicObject row : QueryServiceHelper.query(entity, "id," + dateField, new QFilter[] {filter},
                dateField)) {
                if (!ids.contains(row.getLong("id"))) {
                    ids.add(row.getLong("id"));
                }
            }
            return ids;
        }
        String condition = getQueryFilter();
        String sql = "select fid from t_" + entity + (condition == null || condition.trim().isEmpty() ? ""
            : " where " + condition) + " order by " + dateColumn + ", fid";
        for (Row row : DB.queryDataSet(name, DBRouteConst.AP, sql)) {
            ids.add(row.getLong("fid"));
        }
        return ids;
    }
}
