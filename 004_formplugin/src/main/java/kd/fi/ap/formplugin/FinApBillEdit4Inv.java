/*
 * Drives the invoice entry ("inventry") of a payable bill form: it routes toolbar clicks, entry
 * hyperlinks, operation events and child-page callbacks to invoice services. Assigning opens an
 * invoice list whose selection comes back through the "invoiceF7" callback, and collecting opens a
 * collection page whose callbacks start with "selectInvoice". Both end in services fetched from
 * ArApServiceAPIFactory. Status columns are filled from ap_invoice after each data load, and
 * status sync runs the "updateinvstatus" operation on ap_invoice and then refreshes. After a
 * failed save or submit, invoice splits are rolled back.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应付单发票分录插件。
 */
public class FinApBillEdit4Inv extends AbstractBillPlugIn implements HyperLinkClickListener {
	
	/**
	 * 日志对象
	 */
	private static Log logger = LogFactory.getLog(FinApBillEdit4Inv.class);
	
	/**
	 * closedCallBack matches this with startsWith, so any action id the collection page returns
	 * that begins with it is handled as a collection result.
	 */
	private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// 发票分录超链接监听
		final EntryGrid entryGrid = this.getControl("inventry");
		// Clicks on hyperlink cells of the invoice entry reach hyperLinkClick below.
		entryGrid.addHyperClickListener(this);
		// 发票工具栏打开发票采集页面
		this.addItemClickListeners(new String[] { "advcontoolbarap4" });
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Keys are lowercased first, so every branch compares against lowercase literals.
		String key = evt.getItemKey().toLowerCase();
		if ("bar_assign".equals(key)) {
			// 设置财务单据 id 集合
			final DynamicObject finbill = this.getModel().getDataEntity(false);
			// Stores a one-element set holding the current bill's id, as JSON under "finPks" in
			// the page cache, before the invoice list is built.
			final Set<Long> finPks = new HashSet<Long>(2);
			finPks.add(finbill.getLong("id"));
			this.getPageCache().put("finPks", JsonUtils.objToJson(finPks));
			// 执行指定发票业务
			final InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
			// 显示发票 f7
			ListShowParameter lsp = assignService.showInvoiceF7(getView(), new DynamicObject[] { finbill });
			// When the assign service returns null, no list is opened and no callback is
			// registered.
			if (lsp != null) {
				lsp.setCustomParam("apassign", "true");
				// The "invoiceF7" id is what closedCallBack matches (ignoring case) to hand the
				// chosen invoices back to the same assign service.
				lsp.setCloseCallBack(new CloseCallBack(this, "invoiceF7"));
				this.getView().showForm(lsp);
			}
		} else if ("bar_collect".equals(key)) {
			Object org = this.getModel().getValue("org");
			Object asstact = this.getModel().getValue("asstact");
			// Collection needs both the settlement org and the counterparty; org is passed on cast
			// to DynamicObject.
			if (EmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("结算组织不能为空，请修改。", "FinApBillEdit4Inv_1", "fi-ap-formplugin", new Object[0]));
				return;
			}
			if (EmptyUtils.isEmpty(asstact)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("往来户不能为空，请修改。", "FinApBillEdit4Inv_2", "fi-ap-formplugin", new Object[0]));
				return;
			}
			// 显示发票采集页面
			InvoiceCollectHelper.showSelectInvoice(this, (DynamicObject) org);
		}else if ("i_deleteentry".equals(key)) {
			deleteInvEntry();
		}else if ("i_sysinvstatus".equals(key)) {
			// 取发票当前状态
			sysInvStatus();
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Skipping non-field checks on close keeps the form from prompting about unsaved changes
		// that don't come from fields.
		e.setSkipNoField(true);// 设置为跳过非字段校验
	}
	
	/**
	 * 设置页面发票状态字段
	 */
	private void setInvStatusEntry() {

		IDataModel m = this.getModel();
		DynamicObjectCollection invEntry = m.getEntryEntity("inventry");
		if (!ObjectUtils.isEmpty(invEntry)) {
			// Rows with invid 0 are left out of the query; such rows, and rows whose invoice is
			// not found, get a null status in the loop below.
			Set<Long> invIds = invEntry.stream().filter(t -> t.getLong("invid") > 0)
					.map(t -> t.getLong("invid")).collect(Collectors.toSet());
			DataSet invDataSet = QueryServiceHelper.queryDataSet("invoiceselectbyid",
					"ap_invoice", "id,invoicestatus,billno",
					new QFilter[] { new QFilter("id", "in", invIds) },
					"id");
			// 保存发票id和发票状态
			Map<Long, String> orderBillMap = new HashMap<>(8);
			for (Row row : invDataSet) {
				Long invId = row.getLong("id");
				String invStatus = row.getString("invoicestatus");
				orderBillMap.put(invId, invStatus);

			}
			// The DataSet is closed only after the loop has read every row.
			invDataSet.close();

			// 设置发票状态
			for (DynamicObject inv : invEntry) {
				Long invId = inv.getLong("invid");
				// The map is keyed by invoice id, so several rows pointing at one invoice all get
				// the same status.
				inv.set("i_invoicestatus", orderBillMap.get(invId));
			}
		}
	}
	
	/**
	 * 同步发票状态
	 */
	private void sysInvStatus() {
		
		EntryGrid invEntryGrid = this.getControl("inventry");
		// Selected rows limit the sync; with no selection, every row with a positive invid is
		// used.
		int[] selectRows = invEntryGrid.getSelectRows();
		Set<Long> invIds = new HashSet<Long>(8);
		IDataModel m = this.getModel();
		if (selectRows != null && selectRows.length > 0) {			
			DynamicObjectCollection invEntrys = m.getEntryEntity("inventry");
			for (int row : selectRows) {
				DynamicObject invEntry = invEntrys.get(row);
				Long invId = invEntry.getLong("invid");
				// getLong gives 0 for an unlinked row, so such rows are skipped.
				if (invId != 0) {
					invIds.add(invId);
				}
			}
		} else {
			DynamicObjectCollection invEntry = m.getEntryEntity("inventry");
			if (invEntry.size() > 0) {
				invIds = invEntry.stream().filter(t -> t.getLong("invid") > 0)
						.map(t -> t.getLong("invid")).collect(Collectors.toSet());
			}
		}
		if (invIds.size() > 0) {
			DataSet invDataSet = QueryServiceHelper.queryDataSet("invoiceselectbyid",
					"ap_invoice", "id,invoicestatus,billno",
					new QFilter[] { new QFilter("id", "in", invIds) },
					"id");
			List<String> errorInfos = new ArrayList<>(10);
			// 校验发票是否有状态不能同步的
			Set<Long> errInvSet = new HashSet<>(8);
			for (Row row : invDataSet) {
				String invBillno = row.getString("billno");
				String invStatus = row.getString("invoicestatus");
				Long invId = row.getLong("id");
				// Only status "0" passes. For example, invoices with statuses "0", "1" and empty
				// give one id to sync and two messages.
				if (StringUtils.isEmpty(invStatus)) {
					errorInfos.add(String.format(ResManager.loadKDString("收票单:%s 发票状态为空无需同步状态。", "FinApBillEdit4Inv_17",
							"fi-ap-formplugin", new Object[0]), invBillno));
					errInvSet.add(invId);
					continue;
				}
				if (StringUtils.isNotEmpty(invStatus) && !"0".equals(invStatus)) {
					errorInfos.add(String.format(ResManager.loadKDString("收票单:%s 非正常发票状态无需同步状态。", "FinApBillEdit4Inv_18",
							"fi-ap-formplugin", new Object[0]), invBillno));
					errInvSet.add(invId);
					continue;
				}

			}
			invDataSet.close();
			// Rejected invoices are removed before the operation, so only valid ids reach it.
			invIds.removeAll(errInvSet);
			if (invIds.size() > 0) {
				// 设置不发送预警消息
				OperateOption option = OperateOption.create();
				// The option turns off warning messages during the status update.
				option.setVariableValue("sendwarnmsg", "false");
				OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus",
						"ap_invoice", invIds.toArray(new Object[0]), option);
				// The success toast appears only when nothing was rejected; otherwise the combined
				// message below reports the result.
				if (result.isSuccess() && errorInfos.size() == 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "FinApBillEdit4Inv_15","fi-ap-formplugin", new Object[0]));
				}
				if (!result.isSuccess()) {
					// Throwing here skips both the refresh and the rejection message.
					throw new KDBizException(ResManager.loadKDString("同步状态失败，请关注发票状态变化。", "FinApBillEdit4Inv_21", "fi-ap-formplugin", new Object[0]));
				}
				// Reloads the form after the update.
				this.getView().invokeOperation("refresh");
			}

			if (errorInfos.size() > 0) {
				this.showMessage(errorInfos);
			}
		}else {
			// Reached when no row, selected or not, has a linked invoice.
			this.getView().showTipNotification(
					ResManager.loadKDString("未关联收票单无需同步。", "FinApBillEdit4Inv_19", "fi-ap-formplugin", new Object[0]));
		}
	}

	private void showMessage(List<String> errorInfos) {
		// Joins the messages one per line under a single "sync complete" title; an empty list
		// shows nothing.
		StringBuilder sb = new StringBuilder();
		for (String errorInfo : errorInfos) {
			sb.append(errorInfo).append('\n');
		}
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("发票状态同步完成。", "FinApBillEdit4Inv_20", "fi-ap-formplugin", new Object[0]), sb.toString(),
					MessageTypes.Default);
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Invoice assignment results are handed back to the service that opened the list.
		if ("invoiceF7".equalsIgnoreCase(actionId)) {
			final InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
			assignService.closedCallBack(this, actionId, e.getReturnData());
		}
		// Collection runs only when the page returned data; returnData is cast to Map for the
		// collection service, and then the counterparty check is run again.
		if (actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE) && !ObjectUtils.isEmpty(returnData)) {
			// 发票采集参数vo
			final InvoiceCollectParam collectParam = new InvoiceCollectParam();
			// 设置采集实现的callback
			collectParam.setActionId(actionId);
			// 设置当前视图
			collectParam.setFormView(this.getView());
			// 设置发票工作台返回的数据
			collectParam.setReturnData((Map) returnData);
			// 获取发票采集实现
			final ICollectInvoiceService collectService = (ICollectInvoiceService) ArApServiceAPIFactory
					.getService(ApInvoiceServiceEnum.FINAPCOLLECT.getValue());
			// 执行发票采集
			collectService.collectInvoice(collectParam);
			//校验收发票往来户
			this.invAsstactWarn();
		}
	}


	/**
	 * 校验收发票往来户，与应付单往来户不一致时显示提示
	 */
	private void invAsstactWarn() {
		// With no counterparty on the bill, the warning panel is left as it is.
		DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
		if (asstact == null) {
			return;
		}
		boolean showInvAsstInfo = false;
		String asstName = asstact.getString("name");
		DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
		// The first row whose i_asstactname differs from the counterparty's name shows the panel.
		// For example, name "A" with rows "A" and "B" shows it. An empty entry hides it.
		for (DynamicObject entry : invEntrys) {
			String invAsstName = entry.getString("i_asstactname");
			if (!asstName.equals(invAsstName)) {
				showInvAsstInfo = true;
				break;
			}
		}

		if (showInvAsstInfo) {
			String msg = String.format(
					ResManager.loadKDString("应付单往来户与发票开票公司不一致。", "FinApBillEdit_47", "fi-ap-formplugin", new Object[0]));
			Label label = ((Label) this.getView().getControl("invasstactinfo_labelap"));
			label.setText(msg);
			// 显示往来户不一致提示
			this.getView().setVisible(true, new String[] { "invasstactinfoflex" });
		} else {
			this.getView().setVisible(false, new String[] { "invasstactinfoflex" });
		}

	}
	
	@Override
	public void hyperLinkClick(final HyperLinkClickEvent e) {
		// 当前点击字段
		final String key = e.getFieldName();
		// Opens the linked ap_invoice read-only in a new main tab, keyed by the clicked row's
		// invid.
		if ("i_billno".equals(key)) {
			//单据编号	
			BillShowParameter param = new BillShowParameter();
			param.setPkId(getModel().getValue("invid", e.getRowIndex()));
			param.setStatus(OperationStatus.VIEW);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setFormId("ap_invoice");
			getView().showForm(param);
		}else if ("i_invoiceno".equals(key)) {
			int rowIndex = e.getRowIndex();
			this.viewInvoiceByInvoiceNo(rowIndex);
		}
			
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate op = (AbstractOperate)e.getSource();
		String key = op.getOperateKey();
		//点击发票工具栏中的”查看发票“
		if("toviewinvoice".equals(key)) {
			//判断是否有发票分录，若没有发票分录，则提示”未找到关联发票“
			DynamicObjectCollection invEntry =  this.getModel().getEntryEntity("inventry");
			// Cancelling here stops the "toviewinvoice" operation, so afterDoOperation never opens
			// the invoice page.
			if(invEntry.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到关联发票。", "FinApBillEdit4Inv_2", "fi-ap-formplugin", new Object[0]));
				e.setCancel(true);
			}	
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// A null result counts as a failure, so neither the refresh nor the invoice page runs.
		boolean succeeded = operationResult != null && operationResult.isSuccess();
		if (succeeded) {
			switch (key) {
			case "deleteinventry":
				// Deleting a saved invoice row runs on the server, so the page is reloaded to show
				// the result.
				this.getView().invokeOperation("refresh");
				break;
			case "toviewinvoice":
				//打开云端发票列表页面，传入单据id
				ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"));
				break;
			}
		}
		// This refresh runs whether or not the assign save succeeded.
		if("assignsave".equals(key)) {
			//指定发票保存后刷新页面
			this.getView().invokeOperation("refresh");
		}
		if ("save".equals(key) || "submit".equals(key)) {
			// The rollback runs only when a result exists and reports failure; a null result
			// triggers no rollback.
			if (operationResult != null && !operationResult.isSuccess()) {
				// 对发票拆单进行回滚.
				final InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory
						.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
				DynamicObject[] entities = new DynamicObject[1];
				// The rollback gets the bill's current data entity as a one-element array.
				entities[0] = this.getModel().getDataEntity(true);
				final InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK);
				adjustDiffService.executeAdjustDiff(entities, invoiceAdjustParam);
			}
		}
	}

	
	
	/**
	 * <p>Title: deleteInvEntry</p>
	 * <p>Description: 删除选中的一行发票分录</p>
	 */
    private void deleteInvEntry() {
    	EntryGrid entryGrid = this.getControl("inventry");
    	int[] selectRows = entryGrid.getSelectRows();
    	// Deletion works on exactly one selected row; zero or several rows only show a tip.
    	if (selectRows.length != 1) {
    		this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "FinApBillEdit4Inv_3", "fi-ap-formplugin", new Object[0]));
            return;
    	}
    	// The row's fields are read by index from the model; invoice number and code are used only
    	// in the error text.
    	Long invPk = (Long)this.getModel().getValue("invid",selectRows[0]);
    	String billno = (String)this.getModel().getValue("i_billno",selectRows[0]);
    	String srctype = (String)this.getModel().getValue("i_srctype",selectRows[0]);
    	String invoicecode = (String)this.getModel().getValue("i_invoicecode",selectRows[0]);
    	String invoiceno = (String)this.getModel().getValue("i_invoiceno",selectRows[0]);
		Set<String> canDeleteInvRowTypes = new HashSet<String>(8);
		canDeleteInvRowTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
    	canDeleteInvRowTypes.add(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
    	canDeleteInvRowTypes.add(InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue());
		// Allowed sources are collection, payable assignment and receivable coordination, plus the
		// extension source types from InvoiceHelper.
		List<String> extendRowType = InvoiceHelper.getExtendSrcTypes();
		canDeleteInvRowTypes.addAll(extendRowType);
    	if (!canDeleteInvRowTypes.contains(srctype)) {
    		this.getView().showErrorNotification(String.format(ResManager.loadKDString("发票号码%1$s，发票代码%2$s：行来源是发票采集、应付指定发票、应收协同时才可删除。", "FinApBillEdit4Inv_4", "fi-ap-formplugin", new Object[0]),invoiceno,invoicecode));
    		return;
    	}
    	// A row with an invoice bill number is deleted by the "deleteinventry" operation, with the
    	// invoice pk passed as a string option; assertResult handles the outcome. A row without
    	// one is removed from the model only.
    	if (EmptyUtils.isNotEmpty(billno)) {
    		OperateOption operateOption = OperateOption.create();
    		operateOption.setVariableValue("invPk", String.valueOf(invPk));
    		OperationResult result = this.getView().invokeOperation("deleteinventry",operateOption);
    		OperationHelper.assertResult(result);
    	}else {
    		this.getModel().deleteEntryRow("inventry",selectRows[0]);
    	}		
	}
	/**
	 * <p>Title: viewInvoiceByInvoiceNo</p>
	 * <p>Description: 发票号码超链接查看打开当前发票</p>
	 */
	private void viewInvoiceByInvoiceNo(int rowIndex) {
		Set<String> serialNoSet = new HashSet<>(2);
		// i_serialno may hold several comma-separated serial numbers. For example, "a,b" becomes
		// the set {a, b}. An empty value passes an empty set along with the bill id.
		String serialNo = (String) this.getModel().getValue("i_serialno", rowIndex); 
		if(EmptyUtils.isNotEmpty(serialNo)) {
			String[] split = org.apache.commons.lang3.StringUtils.split(serialNo, ",");
			serialNoSet.addAll(Arrays.asList(split));
 		}
		ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"), serialNoSet);
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		// Fills the invoice status column each time bill data is loaded.
		this.setInvStatusEntry();
	}
	}
