/*
 * Handles a view-verification click from an AP bill list or form for exactly one bill. It gathers
 * verify record ids whose main billid or entry e_billid match the bill, then opens them as a
 * lookup list in a new tab. The record type decides whether that list is "ap_verifyrecord" or
 * "cal_purwfrecord", and the list receives the bill id and entity as custom parameters.
 * getBillVerifyRecordPKs is public so other code can collect the same ids.
 */
package kd.fi.ap.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class ViewverHelper {
  public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isList) {
    // The 0L default is replaced in both branches before use.
    Object pk = 0L;
    if (isList) {
      BillList billList = (BillList)view.getControl("billlistap");
      ListSelectedRowCollection selectedRows = billList.getSelectedRows();
      Object[] pks = selectedRows.getPrimaryKeyValues();
      if (selectedRows.size() == 0) {
        view.showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "ViewverHelper_0", "fi-ap-common", new Object[0]));
        return;
      } 
      // Multiple selections are refused, because the lookup passes a single bill id as the billId
      // custom parameter.
      if (pks.length != 1) {
        view.showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "ViewverHelper_1", "fi-ap-common", new Object[0]));
        return;
      } 
      ListSelectedRow row = selectedRows.get(0);
      pk = row.getPrimaryKeyValue();
    } else {
      pk = model.getDataEntity().getPkValue();
    } 
    // The single-id overload always queries against the "ap_finapbill" entity.
    Set<Long> vrPKs = getBillVerifyRecordPKs(pk);
    if (!vrPKs.isEmpty()) {
      ListShowParameter parameter = new ListShowParameter();
      // 按核销记录类型决定联查的列表
      String billFormId = CommonVerifyServiceHelper.isFiVerifyRecord(vrPKs, false) ? "ap_verifyrecord" : "cal_purwfrecord";
      parameter.setBillFormId(billFormId);
      // Opened in lookup mode, and the opened list receives the bill id and "ap_finapbill" as
      // custom parameters.
      parameter.setLookUp(true);
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      ListFilterParameter param = new ListFilterParameter();
      param.setFilter(new QFilter("id", "in", vrPKs));
      parameter.setListFilterParameter(param);
      parameter.setCustomParam("billId", pk);
      parameter.setCustomParam("entity", "ap_finapbill");
      view.showForm(parameter);
    } else {
      view.showTipNotification(ResManager.loadKDString("暂无核销记录！", "ViewverHelper_2", "fi-ap-common", new Object[0]));
    } 
  }

  public static Set<Long> getBillVerifyRecordPKs(Object billId) {
      // Wraps the single id in an array and fixes the entity to "ap_finapbill".
      return getBillVerifyRecordPKs(new Object[]{ billId }, "ap_finapbill");
  }
  
  public static Set<Long> getBillVerifyRecordPKs(Object[] billIds, String entityName) {
    Set<Long> billTypeSet = new HashSet<>(8);
    // Null or empty ids, or an empty entity name, return an empty set without querying.
    if (billIds == null || billIds.length == 0 || StringUtils.isEmpty(entityName))
      return billTypeSet; 
    QFilter mainFilter = new QFilter("billid", "in", billIds);
    QFilter asstFilter = new QFilter("entry.e_billid", "in", billIds);
    // 分录条件附加核销记录的公共过滤条件
    QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter(entityName, billIds, false);
    asstFilter.and(commonFilter);

    // The main-bill query uses mainFilter alone; only the entry-based query carries the common
    // verify-record filter.
    DataSet vr4Mains = QueryServiceHelper.queryDataSet("queryVR4Main","ap_verifyrecord","id",new QFilter[] {mainFilter},null);
    for (Row vr4Main : vr4Mains) {
        billTypeSet.add(vr4Main.getLong("id"));
    }
    DataSet vr4Assts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "id", new QFilter[] { asstFilter }, null);
    // Both queries add to one HashSet, so a record matching by main bill and by entry appears
    // once.
    for (Row vr4Asst : vr4Assts)
      billTypeSet.add(vr4Asst.getLong("id")); 
    return billTypeSet;
  }

  /**
   * Runs the same two queries but applies no entity-based common filter and takes no entity name.
   */
  @Deprecated
  public static Set<Long> getBillVerifyRecordPKs(Object[] billIds) {
    Set<Long> billTypeSet = new HashSet<>(8);
    if (billIds == null || billIds.length == 0)
      return billTypeSet; 
    DataSet vr4Mains = QueryServiceHelper.queryDataSet("queryVR4Main","ap_verifyrecord","id",new QFilter[] {new QFilter("billid","in",billIds)},null);
    for (Row vr4Main : vr4Mains)
        billTypeSet.add(vr4Main.getLong("id"));
    DataSet vr4Assts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord", "id", new QFilter[] { new QFilter("entry.e_billid", "in", billIds) }, null);
    for (Row vr4Asst : vr4Assts)
      billTypeSet.add(vr4Asst.getLong("id")); 
    return billTypeSet;
  }
}
