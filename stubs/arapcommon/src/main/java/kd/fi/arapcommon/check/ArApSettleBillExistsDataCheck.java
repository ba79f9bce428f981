// Stand-in for the AR/AP module's check that a settle record's bills are still there: the main bill ("billentity", "mainbillid", "mainbillentryid") and each row's bill ("entry.e_billentity", "entry.billid", "entry.billentryid") must exist, and so must the named bill row (in any of the bill's entries); a record naming one that does not is reported.
package kd.fi.arapcommon.check;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class ArApSettleBillExistsDataCheck extends AbstractDataCheck {

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "billentity", "mainbillid", "mainbillentryid", "entry.e_billentity",
            "entry.billid", "entry.billentryid");
    }

    /** Every settle record of the orgs and period. */
    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public boolean isBatch() {
        return false;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> records) {
        return null;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject record) {
        if (!exists(record.getString("billentity"), record.getLong("mainbillid"), record.getLong("mainbillentryid"))) {
            return new DataCheckResult(ResManager.loadKDString("结算记录引用的主方单据（%1$s，内码%2$s）不存在。",
                "ArApSettleBillExistsDataCheck_0", "fi-arapcommon", record.getString("billentity"),
                record.getLong("mainbillid")));
        }
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            if (!exists(row.getString("e_billentity"), row.getLong("billid"), row.getLong("billentryid"))) {
                return new DataCheckResult(ResManager.loadKDString("结算记录第%1$s行引用的单据（%2$s，内码%3$s）不存在。",
                    "ArApSettleBillExistsDataCheck_1", "fi-arapcommon", row.getInt("seq"),
                    row.getString("e_billentity"), row.getLong("billid")));
            }
        }
        return new DataCheckResult();
    }

    /** Whether the bill is stored and, for a row id other than 0, holds that row. */
    private static boolean exists(String entity, long billId, long rowId) {
        if (entity.isEmpty()) {
            return false;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            return false;
        }
        return rowId == 0L || hasRow(bill, rowId);
    }

    private static boolean hasRow(DynamicObject object, long rowId) {
        for (String name : object.valueNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == rowId || hasRow(row, rowId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
