/*
 * Handles a view-settlement click from an AP bill list or a single bill form. It collects the bill
 * ids and their orgs, then finds settlement records that reference those bills either as main bill
 * or in their entries. Any records found open in a new tab. When there are none, it builds a
 * per-bill message: settled zero-amount bills need no settlement, and the rest are reported as
 * unsettled.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class ViewsettleHelper {
  /**
   * isList chooses between the list's selected rows and the single open bill; evt is not read.
   */
  public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
        // 查询要结算的数据
      Object[] pks;
      Set<Long> orgIds = new HashSet<>(8);
    if (isList) {
      BillList billList = (BillList)view.getControl("billlistap");
      ListSelectedRowCollection selectedRows = billList.getSelectedRows();
      // An empty selection stops with a tip before any query runs.
      if (selectedRows.size() == 0) {
        view.showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "ViewsettleHelper_0", "fi-ap-common", new Object[0]));
        return;
      } 
        pks = selectedRows.getPrimaryKeyValues();
        String entityId = ((ListView)view).getBillFormId();
        // Orgs are read from the stored bills so the settlement queries can filter by org as well
        // as by bill id.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityId, "id,org", new QFilter[] { new QFilter("id", "in", pks) });
        for(DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org"));
        }
    } else {
      pks = new Object[1];
      pks[0] = model.getDataEntity().getPkValue();
      // In the form case the bill's org primary key is cast to Long and is the only org used.
      orgIds.add((Long) model.getDataEntity().getDynamicObject("org").getPkValue());
    }
    Set<Long> settleRecordIds = new HashSet<>(8);
    
    // This query matches records whose main bill is one of the selected bills.
    DataSet mainDataSet = QueryServiceHelper.queryDataSet("ViewSettleByAllBill", "ap_settlerecord", "id,org", new QFilter[] { new QFilter("mainbillid", "in", pks), new QFilter("org", "in", orgIds) }, null);
    // This query matches records that list a selected bill in their entries instead.
    DataSet asstsDataSet = QueryServiceHelper.queryDataSet("ViewSettleByAllBill", "ap_settlerecord", "id,org", new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("entry.billid", "in", pks) }, null);
    // The two results are merged; the id set below also drops any record found by both queries.
    DataSet dataSet = mainDataSet.union(asstsDataSet);
    for (Row row : dataSet)
      settleRecordIds.add(Long.valueOf(row.getLong("id"))); 
    if (settleRecordIds.size() > 0) {
      ListShowParameter parameter = new ListShowParameter();
      parameter.setBillFormId("ap_settlerecord");
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      ListFilterParameter param = new ListFilterParameter();
      param.setFilter(new QFilter("id", "in", settleRecordIds));
      parameter.setListFilterParameter(param);
      // The opened settlement list receives checkKey as a custom parameter.
      parameter.setCustomParam("checkKey", Boolean.TRUE);
      view.showForm(parameter);
    } else {
        StringBuffer errorMsg = new StringBuffer();
        // These are bills settled with a zero amount; they explain the absence of records without
        // being unsettled.
        DynamicObjectCollection settledBills = QueryServiceHelper.query("ap_finapbill", "id,billno", new QFilter[] { new QFilter("id", "in", pks), new QFilter("settlestatus", "=", "settled"), new QFilter("amount", "=", BigDecimal.ZERO)});
        if(!ObjectUtils.isEmpty(settledBills)) {
            for(DynamicObject bill : settledBills) {
                String billno = bill.getString("billno");
            errorMsg.append(String.format(ResManager.loadKDString("财务应付单%1$s：0金额无需结算，无结算记录。%2$s", "ViewsettleHelper_1", "fi-ap-common", new Object[0]), billno, System.lineSeparator()));
            }
        }
        // The second query runs only when some selected bills weren't in the zero-amount group.
        // Its filter is the complement within pks: with 3 bills selected and 1 settled at zero, it
        // returns the other 2.
        if(settledBills.size() != pks.length) {
            DynamicObjectCollection unsettledBills = QueryServiceHelper.query("ap_finapbill", "id,billno", new QFilter[] { new QFilter("id", "in", pks), new QFilter("settlestatus", "!=", "settled").or(new QFilter("amount", "!=", BigDecimal.ZERO)) } );
            for(DynamicObject bill : unsettledBills) {
                String billno = bill.getString("billno");
                errorMsg.append(String.format(ResManager.loadKDString("财务应付单%1$s：未结算，无结算记录。%2$s", "ViewsettleHelper_2", "fi-ap-common", new Object[0]), billno, System.lineSeparator()));
            }
        }
        String errorMessage = errorMsg.toString();
        // If neither query found a bill, a generic "no settlement records" tip is shown instead.
        if(StringUtils.isEmpty(errorMessage))
            errorMessage = ResManager.loadKDString("暂无结算记录！", "ViewsettleHelper_3", "fi-ap-common", new Object[0]);
        view.showTipNotification(errorMessage);
    } 
  }
}
