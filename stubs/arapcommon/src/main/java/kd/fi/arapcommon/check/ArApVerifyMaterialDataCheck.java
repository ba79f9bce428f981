// Stand-in for the AR/AP module's check that a verify record's payable rows are there: each row naming a financial bill ("entry.e_billtype" "ap_finapbill", "ar_finarbill" when isAr; "entry.e_billid", "entry.e_billentryid") must find that bill's detail row ("detailentry"), holding the record's "material" where the record names one; a record with a row that does not is reported.
package kd.fi.arapcommon.check;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class ArApVerifyMaterialDataCheck extends AbstractDataCheck {

    /** Whether the records are receivable ones, whose rows name receivable bills. */
    protected abstract boolean isAr();

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "material", "entry.seq", "entry.e_billtype", "entry.e_billid",
            "entry.e_billentryid");
    }

    /** Every verify record of the orgs and period. */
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
        String finEntity = isAr() ? "ar_finarbill" : "ap_finapbill";
        Object material = pk(record.get("material"));
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            if (!finEntity.equals(row.getString("e_billtype"))) {
                continue;
            }
            DynamicObject finRow = null;
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getLong("e_billid"), finEntity);
            for (int i = 0; bill != null && i < bill.getDynamicObjectCollection("detailentry").size(); i++) {
                DynamicObject detail = bill.getDynamicObjectCollection("detailentry").get(i);
                if (detail.getLong("id") == row.getLong("e_billentryid")) {
                    finRow = detail;
                }
            }
            if (finRow == null) {
                return new DataCheckResult(ResManager.loadKDString("核销记录第%s行找不到对应的财务单明细行。",
                    "ArApVerifyMaterialDataCheck_0", "fi-arapcommon", row.getInt("seq")));
            }
            if (material != null && !Objects.equals(String.valueOf(material), String.valueOf(pk(finRow.get("material"))))) {
                return new DataCheckResult(ResManager.loadKDString("核销记录第%s行对应的财务单明细行物料与核销记录不一致。",
                    "ArApVerifyMaterialDataCheck_1", "fi-arapcommon", row.getInt("seq")));
            }
        }
        return new DataCheckResult();
    }

    /** A material as compared: a referenced object by its id, else the value itself. */
    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
