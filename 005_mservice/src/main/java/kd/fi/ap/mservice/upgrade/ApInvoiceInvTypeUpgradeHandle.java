/*
 * Fills the invoice type id column of AP invoices from their stored invoice type string. For the
 * given bill ids it reads each type string, converts it to a type number through InvoiceType and
 * looks up that number's primary key. It then batch-updates finvoicetypeid for the rows whose key
 * is non-zero.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 发票类型升级
 */
public class ApInvoiceInvTypeUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {

        // The ids are joined directly into the IN list, so one query covers the whole batch handed
        // in by the base handler.
        String qrySql = "select finvoicetype,fid from t_ap_invoice where fid in ("+StringUtils.join(billIds.toArray(),",")+");";

        DataSet upgradeDatas = DB.queryDataSet("ApInvoiceInvTypeUpgradeHandle", DBRouteConst.AP, qrySql);

        List<Object[]> updateParams = new ArrayList<>(billIds.size());

        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();

        for (Row upgradeData : upgradeDatas) {
            String typeStr = upgradeData.getString("finvoicetype");

            // A type number missing from the map yields 0, which marks the row as unresolved.
            Long invTypeId = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(typeStr), v -> 0L);
            //不为0 的 更新 数据
            if(invTypeId != 0L){
                Object[] params = new Object[2];
                params[0] = invTypeId;
                params[1] = upgradeData.getLong("fid");
                // Each parameter pair follows the placeholder order of the update: type id first,
                // then fid.
                updateParams.add(params);
            }

        }

        String updateSql = "update t_ap_invoice set finvoicetypeid = ? where fid = ? ";

        DB.executeBatch(DBRouteConst.AP,updateSql,updateParams);
    }

    @Override
    public String getDateFieldName() {
        return "fissuedate";
    }
}
