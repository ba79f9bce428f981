package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.formplugin.formservice.fin.FinApBillImportHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.mservice.assign.ApDeleteInvEntryService;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.service.log.LogUtil;

public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

	private boolean onlyExit = false;
	private FinApBillImportHelper importHelper;

	/**
	 * Every listed button is hidden first and then revealed per status; with onlyExit they all
	 * stay hidden. The iswrittenoff and isperiod checks at the end run after the status branches
	 * so they override them.
	 */
	private void fillToolBar() {
		getView().setVisible(Boolean.FALSE,
				"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_audit", "bar_unaudit",
				"bar_track", "bar_generatevoucher", "bar_assign", "bar_antiassign", "bar_adjust", "bar_collect");

		if (onlyExit) {
			return;
		}

		getView().setVisible(Boolean.TRUE, "bar_new", "bar_track", "bar_collect");
		getView().setEnable(Boolean.TRUE, "bar_audit");

		String billStatus = getModel().getDataEntity().getString("billstatus");
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_del", "bar_submitandnew");
			getView().setVisible(Boolean.FALSE, "bar_settle");
			getView().setEnable(Boolean.TRUE, "bar_submit");
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_assign", "bar_audit", "bar_antiassign");
			getView().setEnable(Boolean.FALSE, "bar_submit");
			boolean isPeriod = (Boolean) getModel().getValue("isperiod");
			if (isPeriod) {
				getView().setVisible(Boolean.FALSE, "bar_audit");
			}
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// With org parameter ap_016 on, a submitted bill shows settle and hides the downstream
			// push, write-off and transfer buttons.
			boolean submitsettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
			if (submitsettle) {
				getView().setVisible(Boolean.TRUE, "bar_settle");
				getView().setVisible(Boolean.FALSE, "payapply", "push", "tblwriteoff", "liquidate", "transferpay", "transferall");
			}
		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			getView().setVisible(Boolean.TRUE, "bar_assign", "bar_antiassign", "bar_adjust", "bar_generatevoucher",
					"bar_audit", "bar_track", "bar_unaudit", "bar_settle", "payapply", "push", "tblwriteoff",
					"liquidate", "transferpay", "transferall");
			getView().setEnable(Boolean.FALSE, "bar_audit");
			boolean isPeriod = (Boolean) getModel().getValue("isperiod");
			if (isPeriod) {
				getView().setVisible(Boolean.FALSE, "bar_new");
			}

		}
		if ((Boolean)getModel().getValue("iswrittenoff")) {
			getView().setVisible(false, "bar_submit", "bar_unaudit", "bar_submitandnew");
		}
		if ((Boolean)getModel().getValue("isperiod")) {
			getView().setVisible(false, "bar_assign");
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		getImportHelper().initImportData(e);
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		getImportHelper().beforeImportData(e);
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		BizExtendHelper.afterImportDataApExt(e, getImportHelper(), getModel());
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		IFormView view = this.getView();
		String callBackID = e.getCallBackId();
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		// 核销校验
		if (Objects.equals(callBackID, "writeoff") && isOK) {
			view.invokeOperation("writeoff");
			// 修改业务类型
		} else if ("biztype".equals(callBackID)) {
			if (isOK) {
				// 判断业务关联更改业务类型保存后是否清空往来户
				String type = (String) this.getModel().getValue("asstacttype");
				if ("bd_supplier".equals(type)) {
					DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
					DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
					// The supplier is kept only when isVmi holds for the new biztype and that
					// supplier.
					if (!isVmi(bizType, supplier)) {
						getModel().setValue("asstact", null);
					}
				}
				clearEntry();
				// Totals are recalculated after the entries are cleared, so they reflect the
				// single empty row.
				calculateAllRow(this.getModel());
			} else {
				// 取消时恢复原业务类型
				String biztypeId = getPageCache().get("OLDBIZTYPEID");
				if (StringUtils.isNotEmpty(biztypeId)) {
					// The old biztype is restored inside init mode so the change is not handled as
					// a new edit. The view is then refreshed explicitly.
					getModel().beginInit();
					this.getModel().setValue("biztype", Long.parseLong(biztypeId));
					getModel().endInit();
					this.getView().updateView("biztype");
				}
			}
			// The cached old biztype is dropped on both Yes and No, so a later confirm cannot
			// restore a stale value.
			getPageCache().remove("OLDBIZTYPEID");
			// 操作前校验确认后继续执行操作
		} else if (Objects.equals(callBackID, "opcheck") && isOK) {
			String operateKey = e.getCustomVaule();
			// The flag is put in the page cache before the operation is invoked again. The
			// confirmed operation is then written to the op log with the bill number.
			getPageCache().put("ignoreCheck", "true");
			view.invokeOperation(operateKey);
			Object billNo = getModel().getValue("billno");
			LogUtil.addOpLog("ap_finapbill", billNo, operateKey, "billnos："+billNo+"execute non-standard operations："+operateKey, true);
		} else if (Objects.equals(callBackID, "isClearInvEntry") && isOK) {
			// 清空发票明细，已关联发票的行走删除服务
			Set<Long> delRowIds = new HashSet<>(64);
			DynamicObjectCollection invEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("inventry");
			// Walk backwards so that removing row i does not shift rows not yet visited. Rows
			// without i_billno are removed here directly. Rows with one are only gathered by invid
			// and left to the delete service.
			for (int i = invEntry.size() - 1; i >= 0; --i) {
				DynamicObject invRow = (DynamicObject)invEntry.get(i);
				if (ObjectUtils.isEmpty(invRow.getString("i_billno"))) {
					invEntry.remove(i);
				} else {
					delRowIds.add(invRow.getLong("invid"));
				}
			}

			// When every row was removed locally, refreshing the grid is enough. Otherwise the
			// service deletes the gathered rows from the whole data entity, and the full form is
			// refreshed afterwards.
			if (delRowIds.isEmpty()) {
				this.getView().updateView("inventry");
			} else {
				ApInvDeleteParam delParam = new ApInvDeleteParam();
				delParam.setByView(true);
				delParam.setDelRowIds(delRowIds);
				ApDeleteInvEntryService deleteInvEntryService = new ApDeleteInvEntryService();
				deleteInvEntryService.initDelParam(delParam);
				deleteInvEntryService.delApInvEntrys(new DynamicObject[]{this.getModel().getDataEntity(true)});
				this.getView().invokeOperation("refresh");
			}

			// The confirm box carries the pending asstact id as its custom value. It is loaded
			// with asstacttype as the entity name, so with no type set the asstact is cleared to
			// null. A non-numeric id makes Long.parseLong throw.
			String asstactId = e.getCustomVaule();
			Object asstactType = this.getModel().getValue("asstacttype");
			DynamicObject asstact = null;
			if (!ObjectUtils.isEmpty(asstactType)) {
				asstact = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(asstactId), String.valueOf(asstactType));
			}
			this.getModel().setValue("asstact", asstact);
		}
	}

	/**
	 * 清空明细分录及其子分录，并新增一行空明细
	 */
	private void clearEntry() {
		// Subentries are deleted before their detail rows. One empty detail row is then added, so
		// the grid is never left without rows.
		this.getModel().deleteEntryData("subentryentity");
		this.getModel().deleteEntryData("detailentry");
		this.getModel().createNewEntryRow("detailentry");
	}

	/**
	 * The settle panel is hidden first and shown again only when matching pay or paid bills exist.
	 * The search runs when ap_016 is off and the status is C, or when ap_016 is on and the status
	 * is B or C.
	 */
	protected void paySettleWarn() {
		this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
		String billStatus = (String)this.getModel().getValue("billstatus");
		if (!submitSettle || "B".equals(billStatus) || "C".equals(billStatus)) {
			if (submitSettle || "C".equals(billStatus)) {
				BigDecimal unLockAmt = BigDecimal.ZERO;
				DynamicObjectCollection detailEntries = this.getModel().getEntryEntity("detailentry");
				Iterator detailIterator = detailEntries.iterator();

				while(detailIterator.hasNext()) {
					DynamicObject detailEntry = (DynamicObject)detailIterator.next();
					unLockAmt = unLockAmt.add(detailEntry.getBigDecimal("unlockamt"));
				}

				// A zero total unlockamt means nothing on this bill is open for settlement, so the
				// method returns with the panel still hidden.
				if (unLockAmt.compareTo(BigDecimal.ZERO) == 0) {
					return;
				}

				DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
				Object asstacttype = this.getModel().getValue("asstacttype");
				DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
				if (asstact == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("\u5355\u636e\u4e2d\u5f80\u6765\u6237\u5df2\u4e0d\u5b58\u5728\u3002", "FinApBillEdit_1", "fi-ap-formplugin", new Object[0]));
					return;
				}

				// Bills are matched against every id returned for the asstact's masterid, not only
				// the asstact's own id.
				List<Long> baseDataIds = BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid"));
				QFilter payFilter = new QFilter("entry.settleorg", "=", org.getPkValue());
				payFilter.and("billstatus", "in", new String[]{"D", "F", "I"}).and("paymenttype.ispartpayment", "=", true).and("itempayeetype", "=", asstacttype).and("itempayee", "in", baseDataIds).and("currency", "=", currency.getPkValue()).and("entry.e_unsettledamt", "<>", 0).and("entry.e_unlockamt", "<>", 0);
				QFilter extPayFilter = BizExtendHelper.addFinapPaySettleWarnFilter(this.getModel(), "cas_paybill");
				if (extPayFilter != null) {
					payFilter.and(extPayFilter);
				}

				DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,settleorg,e_payableamt,e_unsettledamt", new QFilter[]{payFilter});
				QFilter paidFilter = new QFilter("org", "=", org.getPkValue());
				paidFilter.and("billstatus", "=", "C").and("billstatus", "=", "C").and("paymenttype.ispartpayment", "=", true).and("payeetype", "=", asstacttype).and("payee", "in", baseDataIds).and("currency", "=", currency.getPkValue()).and("entry.e_unsettledamt", "<>", 0);
				QFilter extPaidFilter = BizExtendHelper.addFinapPaySettleWarnFilter(this.getModel(), "ap_paidbill");
				if (extPaidFilter != null) {
					paidFilter.and(extPaidFilter);
				}

				DynamicObject[] paidBills = BusinessDataServiceHelper.load("ap_paidbill", "id,e_actamt,e_unsettledamt", new QFilter[]{paidFilter});
				if (!ObjectUtils.isEmpty(payBills) || !ObjectUtils.isEmpty(paidBills)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"settleinfoflex"});
					// This counts bills, not entries; a bill with three entries adds one.
					int count = payBills.length + paidBills.length;
					BigDecimal payableAmt = BigDecimal.ZERO;
					BigDecimal unsettleAmt = BigDecimal.ZERO;
					DynamicObject[] bills = payBills;
					int billCount = payBills.length;

					DynamicObjectCollection entries;
					DynamicObject settleOrg;
					for(int i = 0; i < billCount; ++i) {
						DynamicObject payBill = bills[i];
						entries = payBill.getDynamicObjectCollection("entry");
						Iterator payEntryIterator = entries.iterator();

						while(payEntryIterator.hasNext()) {
							DynamicObject entry = (DynamicObject)payEntryIterator.next();
							settleOrg = entry.getDynamicObject("settleorg");
							// Unsettled amounts count only for entries settled by this bill's org,
							// while payable amounts count for every entry. Example: entries 100/40
							// under this org and 50/50 under another org give payable 150 and
							// unsettled 40.
							if (settleOrg != null && org.getLong("id") == settleOrg.getLong("id")) {
								unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
							}

							payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
						}
					}

					bills = paidBills;
					billCount = paidBills.length;

					for(int j = 0; j < billCount; ++j) {
						DynamicObject paidBill = bills[j];
						entries = paidBill.getDynamicObjectCollection("entry");
						Iterator paidEntryIterator = entries.iterator();

						while(paidEntryIterator.hasNext()) {
							DynamicObject entry = (DynamicObject)paidEntryIterator.next();
							payableAmt = payableAmt.add(entry.getBigDecimal("e_actamt"));
							unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
						}
					}

					// Both totals are rounded half-up to the currency's amtprecision; with
					// precision 2, 12.345 becomes 12.35.
					payableAmt = payableAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					unsettleAmt = unsettleAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					// The count and the two totals fill %1$s, %2$s and %3$s in that order.
					String msg = String.format(ResManager.loadKDString("\u5df2\u4e3a\u60a8\u7b5b\u9009\u51fa\u80fd\u591f\u4e0e\u672c\u5355\u7ed3\u7b97\u7684\u4ed8\u6b3e\u5355%1$s\u7b14\uff0c\u5e94\u4ed8\u91d1\u989d\u5171\u8ba1\uff1a%2$s\uff0c\u53ef\u7ed3\u7b97\u91d1\u989d\uff1a%3$s\u3002", "FinApBillEdit_13", "fi-ap-formplugin", new Object[0]), count, payableAmt, unsettleAmt);
					Label label = (Label)this.getView().getControl("settleinfo_labelap");
					label.setText(msg);
				}
			}
		}
	}

	/**
	 * The helper is created once and reused, so the init, before and after import events share one
	 * instance.
	 */
	private FinApBillImportHelper getImportHelper() {
		if (importHelper == null) {
			importHelper = new FinApBillImportHelper(getModel(), getPageCache());
		}
		return importHelper;
	}

	public void adiustShowForm(String key) {
		FormShowParameter formShowParameter = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		formShowParameter.setFormId("ap_totaladjust");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");// 结算币别
		customParams.put("currency", currency.getPkValue());// 结算币别
		customParams.put("adjusttype", key);
		customParams.put("pkValue", this.getModel().getValue("id"));
		formShowParameter.setCustomParams(customParams);
		// The callback id matches the form id, so the closed result can be routed back by that
		// key.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaladjust"));
		this.getView().showForm(formShowParameter);
	}

	private void discountShowForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("ap_totaldiscount");
		Map<String, Object> customParams = new HashMap<>(8);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");// 结算币别
		// Without a currency only a tip is shown and no form opens.
		if (ObjectUtils.isEmpty(currency)) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165\u7ed3\u7b97\u5e01\u522b\u3002", "FinApBillEdit_46", "fi-ap-formplugin", new Object[0]));
		} else {
			customParams.put("currency", currency.getPkValue());// 结算币别
			formShowParameter.setCustomParams(customParams);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaldiscount"));
			this.getView().showForm(formShowParameter);
		}
	}

	private void sameBillWarn(Map<String, List<String>> sameBillInfo) {
		// A null or empty map leaves the panel untouched. Only the first value list goes into the
		// message.
		if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"sameinfoflex"});
			List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
			Label label = (Label)this.getView().getControl("sameinfo_labelap");
			String message = ResManager.loadKDString("\u91cd\u590d\u4ed8\u6b3e\u98ce\u9669\u63d0\u9192\uff1a", "FinApBillEdit_31", "fi-ap-formplugin", new Object[0]);
			label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), false)));
		}
	}

	private void checkPayhold(String key, BeforeDoOperationEventArgs args) {
		String operateKey = ResManager.loadKDString("\u4ed8\u6b3e\u7533\u8bf7", "FinApBillEdit_38", "fi-ap-formplugin", new Object[0]);
		String errorMessageTemplate = ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%1$s\uff1a\u7ed3\u7b97\u4f9b\u5e94\u5546\u201c%2$s\u201d\u5df2\u4ed8\u6b3e\u51bb\u7ed3\uff0c\u4e0d\u5141\u8bb8\u4e0b\u63a8%3$s\u5355\u3002", "FinApBillEdit_41", "fi-ap-formplugin", new Object[0]);
		// The push operation uses a different operation name in the message than payment apply.
		if ("push".equals(key)) {
			operateKey = ResManager.loadKDString("\u4ed8\u6b3e", "FinApBillEdit_40", "fi-ap-formplugin", new Object[0]);
		}
		// Payhold is checked only for supplier asstacts, with a fresh query on id and payhold. Any
		// hit cancels the operation.
		if ("bd_supplier".equals(this.getModel().getValue("asstacttype"))) {
			DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
			Long id = asstact.getLong("id");
			DynamicObject asstactRes = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id", new QFilter[]{new QFilter("id", "=", id), new QFilter("payhold", "=", true)});
			if (!ObjectUtils.isEmpty(asstactRes)) {
				String billno = (String)this.getModel().getValue("billno");
				String asstactName = asstact.getString("name");
				String message = String.format(errorMessageTemplate, billno, asstactName, operateKey);
				this.getView().showErrorNotification(message);
				args.setCancel(true);
			}
		}

	}

	private void taxDeductionWarn() {
		boolean headTaxdeduction = (Boolean)this.getModel().getValue("istaxdeduction");
		DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
		boolean isNeedShowWarn = false;
		if (invEntrys != null && invEntrys.size() > 0) {
			Iterator invIterator = invEntrys.iterator();

			while(invIterator.hasNext()) {
				DynamicObject invEntry = (DynamicObject)invIterator.next();
				boolean iTax = invEntry.getBoolean("i_istaxdeduction");
				// The loop stops at the first row whose flag differs from the head, so the warning
				// shows if any row differs. An empty inventry never warns.
				isNeedShowWarn = iTax != headTaxdeduction;
				if (isNeedShowWarn) {
					break;
				}
			}
		}

		if (isNeedShowWarn) {
			String msg = String.format(ResManager.loadKDString("\u201c\u8fdb\u9879\u7a0e\u62b5\u6263\u201d\u4e0e\u53d1\u7968\u660e\u7ec6\u884c\u201c\u53ef\u62b5\u6263\u201d\u4e0d\u5b8c\u5168\u4e00\u81f4\u3002\u82e5\u5df2\u542f\u7528\u5b58\u8d27\u6838\u7b97\uff0c\u201c\u8fdb\u9879\u7a0e\u62b5\u6263\u201d\u662f\u5426\u51c6\u786e\u5c06\u5f71\u54cd\u5b58\u8d27\u6210\u672c\u51c6\u786e\u6027\u3002\u8bf7\u6ce8\u610f\u68c0\u67e5\u3002", "FinArBillEdit_38", "fi-ap-formplugin", new Object[0]));
			Label label = (Label)this.getView().getControl("taxdeduction_labelap");
			label.setText(msg);
			this.getView().setVisible(Boolean.TRUE, new String[]{"taxdeductionflex"});
		}

	}

	private boolean isBizPartner(DynamicObject custsupper) {
		// 供应商或客户关联了内部公司时视为内部往来单位
		boolean isBizPartner = false;
		if (custsupper != null && (custsupper.getDataEntityType().getName().equals("bd_supplier") || custsupper.getDataEntityType().getName().equals("bd_customer"))) {
			// Only supplier or customer entities are checked. Internal_company is reloaded by pk,
			// and any value makes this an internal partner.
			DynamicObject asstact = BusinessDataServiceHelper.loadSingle((Long)custsupper.getPkValue(), custsupper.getDynamicObjectType().getName(), "internal_company");
			DynamicObject intercompany = asstact.getDynamicObject("internal_company");
			if (intercompany != null) {
				isBizPartner = true;
			}
		}

		return isBizPartner;
	}

	/**
	 * 往来户变化时带出收款账号与开户银行
	 */
	private void receSupplierChanged(Object newValue) {
		// Clearing the asstact also clears the bank account and bank.
		if (newValue == null) {
			getModel().setValue("payeebanknum", null);
			getModel().setValue("bebank", null);
		} else {
			DynamicObject asstact = (DynamicObject)newValue;
			Map<Object, Object> map = AsstactHelper.getaccbebankMap(asstact);
			getModel().setValue("payeebanknum", map.get("account"));
			getModel().setValue("bebank", map.get("bebank"));
		}
	}

}
