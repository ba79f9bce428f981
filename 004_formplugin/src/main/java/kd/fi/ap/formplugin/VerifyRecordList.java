/*
 * Backs the ap_verifyrecord list. Every query is limited to records whose writeofftypeid is zero
 * or null. When the list is opened with an openMode custom parameter, filter-panel defaults are
 * preset from the other custom parameters. Each operation first goes through
 * ArApOperateCheckHelper. When the user answers Yes to the "opcheck" message box, confirmCallBack
 * sets a one-shot ignoreCheck page-cache flag, re-invokes the operation and writes an operation
 * log, and the next beforeDoOperation consumes that flag. Bill-number hyperlinks open the header's
 * source bill or the clicked entry's bill read-only in a new tab.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.OrmFacade;

public class VerifyRecordList extends AbstractListPlugin {

	/**
	 * Used only by billListHyperLinkClick to load the focused record's header and entry bill
	 * references.
	 */
	private final OrmFacade ormFacade = new OrmFacade();

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// For the asstact name, entry asstact name and material number lookups, only data with
		// status C that is enabled (enable 1) can be picked; every other lookup keeps its default
		// filters.
		if ("asstact.name".equals(fieldName) || "e_asstact.name".equals(fieldName)
				|| "material.number".equals(fieldName)) {
			args.getQfilters().add(new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1")));
		}
	}

	/*
	 * 过滤面板初始化
	 *
	 * @param args
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter para = (ListShowParameter) this.getView().getFormShowParameter();
		// Defaults are applied only when the list is opened with an openMode custom parameter;
		// otherwise the filter panel stays as configured.
		if (para.getCustomParam("openMode") != null) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "" });
			String orgId = (String) para.getCustomParam("org");
			String asstactType = (String) para.getCustomParam("asstacttype");
			List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
			// Each common column gets at most one default: org.id and asstacttype only when that
			// parameter was passed, and billdate a fixed preset value only when openMode is
			// "history".
			for (FilterColumn column : filterColumnList) {
				if (orgId != null && "org.id".equals(column.getFieldName())) {
					column.setDefaultValue(orgId);
				} else if (asstactType != null && "asstacttype".equals(column.getFieldName())) {
					column.setDefaultValue(asstactType);
				} else if ("billdate".equals(column.getFieldName()) && "history".equals(para.getCustomParam("openMode"))) {
					column.setDefaultValue("63");
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// ignoreCheck is a one-shot bypass: it is set by confirmCallBack just before the
		// re-invocation, and it is cleared here, so only that single re-run skips the check.
		String ignoreCheck = this.getPageCache().get("ignoreCheck");
		if (Objects.equals("true", ignoreCheck)) {
			this.getPageCache().put("ignoreCheck", null);
		} else {
			ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
		}
		FormOperate operate = (FormOperate) args.getSource();
		// The batch size option is set to "0" for every operation, whether or not the check ran.
		operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));

	}

	/*
	 * 二次确认的结果判断
	 *
	 * @param e void
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackID = e.getCallBackId();
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		// Only a Yes answer to the "opcheck" box continues, and its custom value holds the
		// operation key to re-run.
		if (Objects.equals(callBackID, "opcheck") && isOK) {
			String operateKey = e.getCustomVaule();
			// The flag has to be in the page cache before invokeOperation, so that the
			// beforeDoOperation of this re-run sees it and skips the check.
			this.getPageCache().put("ignoreCheck", "true");
			this.getView().invokeOperation(operateKey);
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// The log is keyed by the first selected bill number, or null when nothing is
			// selected. The full selection goes into the message as a JSON array.
			Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
			LogUtil.addOpLog(
				"ap_verifyrecord",
				billNos.length > 0 ? billNos[0] : null,
				operateKey,
				"billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey,
				true
			);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// For unverify, the success notification appears only when the result succeeded with at
		// least one successful pk. A success with no pks shows the result message as an error. In
		// every unverify case, including failure, the list is refreshed.
		if ("unverify".equals(args.getOperateKey())) {
			if (args.getOperationResult().isSuccess()) {
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				if (!ObjectUtils.isEmpty(successPkIds) && successPkIds.size() > 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("反核销成功。", "VerifyRecordList_0", "fi-ap-formplugin", new Object[0]));

				} else {
					this.getView().showErrorNotification(args.getOperationResult().getMessage());
				}
			}
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		// The record is loaded by the focused row's pk on any hyperlink click. Only the header
		// billid and billtype, and each entry's id, e_billid and e_billtype, are read.
		Object pkId = billList.getFocusRowPkId();
		DynamicObject rowData = ormFacade.loadSingle(pkId, "ap_verifyrecord", "id,billid,billtype,entry.id,entry.e_billid,entry.e_billtype");
		// 单据编号的超链接事件
		if ("billno".equals(fieldName)) {
			// The default link handling is cancelled, and the header's source bill is opened, with
			// billtype as the form id, read-only in a new main tab.
			args.setCancel(true);
			BillShowParameter param = new BillShowParameter();
			param.setPkId(rowData.get("billid"));
			param.setStatus(OperationStatus.VIEW);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setFormId(rowData.getString("billtype"));
			this.getView().showForm(param);
			// 对应单据编号的超链接事件
		} else if ("e_billno".equals(fieldName)) {
			args.setCancel(true);
			BillList list = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			// entryKey starts at 0. It takes the entry primary key of the selected row in
			// billlistap whose row key equals the clicked row index.
			long entryKey = 0;
			for (ListSelectedRow selectedRow : selectedRows) {
				if (rowIndex == selectedRow.getRowKey()) {
					entryKey = (long) (selectedRow).getEntryPrimaryKeyValue();
					break;
				}
			}
			DynamicObjectCollection entryColl = rowData.getDynamicObjectCollection("entry");
			// The entry stays null unless an entry id matches entryKey.
			DynamicObject entry = null;
			for (DynamicObject entryObj : entryColl) {
				long entryId = (long) entryObj.getPkValue();
				if (entryKey == entryId) {
					entry = entryObj;
					break;
				}

			}
			// Opens the matched entry's own bill, identified by e_billid and e_billtype, read-only
			// in a new main tab; with no match nothing opens.
			if (!ObjectUtils.isEmpty(entry)) {
				BillShowParameter param = new BillShowParameter();
				param.setPkId(entry.get("e_billid"));
				param.setStatus(OperationStatus.VIEW);
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				param.setFormId(entry.getString("e_billtype"));
				this.getView().showForm(param);
			}else {
				return;
			}
		}else{
			return;
		}



	}

	/*
	 * 添加过滤项，仅过滤核销类型为空或为0的记录
	 *
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// The filter is writeofftypeid = 0 OR writeofftypeid is null. It is added to every list
		// query, on top of the user's filters.
		QFilter filter = new QFilter("writeofftypeid", "=", 0);
		filter.or(new QFilter("writeofftypeid", "is null", null));
		qFilters.add(filter);
		ListShowParameter para = (ListShowParameter) this.getView().getFormShowParameter();
		Object billId = para.getCustomParam("billId");
		// When a billId custom parameter is passed, the filter panel is hidden, so the user cannot
		// change the list's conditions.
		if(!ObjectUtils.isEmpty(billId)){
			this.getView().setVisible(Boolean.FALSE, new String[] { "filtercontainerap" });
		}
	}
}
