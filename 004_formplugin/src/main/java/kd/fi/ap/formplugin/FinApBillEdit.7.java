package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.ApEditInBulkService;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Edit form plugin of the financial payable bill.
 */
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("viewsettle".equals(key)) {
			ViewsettleHelper.itemClick(evt, getModel(), this.getView(), false);
		} else if ("viewver".equals(key)) {
			ViewverHelper.itemClick(evt, getModel(), this.getView(), false);
		} else if ("editsettingsinbulk".equals(key)) {
			EditInBulkService editInBulkService = new EditInBulkService(getView(), this.getPluginName());
			editInBulkService.showEditSettingsInBulk();
		}else if ("editinbulk".equals(key)) {
			// 批量修改
			boolean includeTax = (boolean) this.getModel().getValue("isincludetax");
			// Bulk edit only opens for tax-inclusive bills; otherwise the click does nothing.
			if (includeTax) {
				// 如果单据是含税，则可以进行批量修改
				EditInBulkService editInBulkService = new EditInBulkService(getView(), this.getPluginName());
				editInBulkService.showEditInBulk();
			}
		} else if ("tblwriteoff".equals(key)) {
			long id = this.getModel().getDataEntity().getLong("id");
			String billno = this.getModel().getDataEntity().getString("billno");
			Long orgPk = (Long) this.getModel().getDataEntity().getDynamicObject("org").getPkValue();
			CheckResult result = WriteoffVerify.check(new Object[]{id});
			if (!result.isIspass()) {
				this.getView().showErrorNotification(result.getMessage());
				return;
			}
			
			// ap_034：存在应付付款结算时不允许冲销
			boolean cantBeWrittenoff = SystemParameterHelper.getParameterBoolean(orgPk, "ap_034");
			if (cantBeWrittenoff) {
				QFilter qfilter = new QFilter("billno", "in", billno);
				qfilter.and("settlerelation", "=", "appaysettle");
				DynamicObjectCollection queryRes = QueryServiceHelper.query("ap_settlerecord", 
						"billno,settlerelation", qfilter.toArray());
				if (!ObjectUtils.isEmpty(queryRes)) {
					this.getView().showTipNotification(ResManager.loadKDString("%s存在应付付款结算，不允许冲销，如需冲销请关闭配置工具-系统参数-应付-已付款不能冲销参数。",
							"FinApBillEdit_39", "fi-ap-formplugin", billno));
					return;
				}
			}
			
			DynamicObject finApBill = this.getModel().getDataEntity();
			Object finPk = finApBill.getPkValue();
			Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(new Object[]{finPk});
			boolean isWarn = FinApBillHelper.getUsedInvBillnos(new Object[]{finPk});
			boolean isPushPrem = FinapPremHelper.isPushPremiumBill(new Object[]{finPk});
            boolean isPushOtherFinAr = FinApBillHelper.isPushOtherFinAr(finApBill, this.getModel().getEntryEntity("detailentry"));
            // With no premium, invoice, settlement or downstream receivable warning, the write-off
            // goes ahead directly, or after a single confirmation.
            if (!isPushPrem && !isWarn && settleBillNumberMap.size() <= 0 && !isPushOtherFinAr) {
                if (finApBill.getBoolean("istanspay")) {
					getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？",
							"FinApBillEdit_30", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("writeoff"));
                } else if (FinapPremHelper.isPushPremiumBill(new Object[]{finPk})) {
					getView().showConfirm(ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？",
							"FinApBillEdit_12", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("writeoff"));
				} else {
					this.getView().invokeOperation("writeoff");
				}
			} else {
				StringBuilder title = new StringBuilder();
				String title1 = "";
				int i = 1;
				if (isPushPrem) {
					String warnPrem = ResManager.loadKDString("%s. 因该单据已转出质保金，冲销后会同时冲销质保金。",
                            "FinApBillEdit_12", "fi-ap-formplugin", i);
					title.append(warnPrem);
					i++;
				}
				if (isWarn) {
					String warnMsg = ResManager.loadKDString(
							"%s. 因存在发票状态正常或为空的发票，冲销会自动释放这些发票。",
							"FinApBillEdit_43", "fi-ap-formplugin", i);
					title.append('\n').append(warnMsg);
					i++;
				}
				// Settled bills also get a second line of advice, shown beside the warning text.
				if (settleBillNumberMap.size() > 0) {
					String warnTitle = ResManager.loadKDString(
							"%s. 因该单据与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算",
							"FinApBillEdit_34", "fi-ap-formplugin", i);
					title1 = ResManager.loadKDString(
						"请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。",
						"FinApBillEdit_35", "fi-ap-formplugin");
					title.append('\n').append(warnTitle);
					i++;
				}
                if (isPushOtherFinAr) {
                    String warnTitle = ResManager.loadKDString(
                            "%s. 下游已存在其他应收，应付冲销不会同步冲销应收，请手工处理下游单据。",
                            "FinApBillEdit_45", "fi-ap-formplugin", i);
                    title.append('\n').append(warnTitle);
                    i++;
                }

				String warn = title.toString();
				// When i is 2, exactly one warning was added, so its "1." numbering is dropped.
				if (i == 2) {
					//只有一条提示时去掉序号“1.”
					warn = warn.replace("1.", "");
				}
				// Lists the bills this one was settled against, for the confirmation dialog.
				List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap,false);
				OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
				

				String warnTitle = ResManager.loadKDString(
				"确认要冲销?",
				"FinApBillEdit_33", "fi-ap-formplugin");
				operationConfirmHelper.openOperationConfirm(warn,title1,
						warnTitle,msgs,false);

			}
		}else if ("handsettle".equals(key)) {
			// ap_016
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
			String billStatus = (String) this.getModel().getValue("billstatus");
			// With ap_016 on, bills in status B or C may be settled by hand; otherwise only C. The
			// messages call these the submitted and audited states.
			if (submitSettle) {
				if (!("B".equals(billStatus)||"C".equals(billStatus))) {
					this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。", "FinApBillList_48",
							"fi-ap-formplugin", new Object[0]));
					return;
				}
			}else {
				if (!"C".equals(billStatus)) {
					this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。", "FinApBillList_49",
							"fi-ap-formplugin", new Object[0]));
					return;
				}
			}
			// 未锁定金额不全部为0且未完全结算时才允许手工结算
			BigDecimal unlockamtTotal = BigDecimal.ZERO;
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("detailentry");
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("unlockamt"));
			}
			// Refused when the bill is already fully settled, or when the unlocked amounts over
			// all detail rows add up to zero.
			if (("settled".equals(this.getModel().getValue("settlestatus"))
					|| unlockamtTotal.compareTo(BigDecimal.ZERO) == 0)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("未锁定金额不全部为0并且未完全结算的数据才允许手工结算！", "FinApBillList_43", "fi-ap-formplugin", new Object[0]), 18000);
				return;
			}

			List<String> selectPks = new ArrayList<String>(64);
			// The settlement form receives a list, but here it holds only this bill's id.
			selectPks.add(this.getModel().getValue("id").toString());

			if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_handsettle", "47150e89000000ac")) {
				String message = ResManager.loadKDString("您没有%s应付手工结算的查看权限！", "FinApBillList_1", "fi-ap-formplugin",
						org.getLocaleString("name").getLocaleValue());
				this.getView().showErrorNotification(message);
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<String, Object>();
			formShowParameter.setFormId("ap_handsettle");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(ResManager.loadKDString("手工结算","ApManualSettlePlugin_1","fi-ap-formplugin",new Object[] {}));
			customParams.put("finapbills", selectPks);
			customParams.put("submitsettle", submitSettle);
			customParams.put("billstatus", billStatus);
			formShowParameter.setCustomParams(customParams);
			this.getView().showForm(formShowParameter);
		}

		// This is a separate if, not part of the chain above. None of these keys appear there, so
		// at most one branch runs.
		if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");

            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_finapbill", "0A3J+YT5CUD4")) {
                String message = String.format(ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。", "FinApBillEdit_27", "fi-ap-formplugin", new Object[0]));
				this.getView().showErrorNotification(message);
				return;
			}
            DynamicObjectCollection detailentry = this.getModel().getEntryEntity("detailentry");
            // Expects at least one detail row. The farm-product check runs only when the first row
            // has a material.
            Object firstMaterial = detailentry.get(0).get("material");
            if (firstMaterial != null) {
                Set<Boolean> farmproductsSet = detailentry.stream().map(row -> {
                    return row.getBoolean("material.farmproducts");
                }).collect(Collectors.toSet());
                // A set holding both true and false means farm and non-farm products are mixed on
                // one bill.
                if (farmproductsSet.size() > 1) {
                    String message = String.format(ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。", "FinApBillEdit_28", "fi-ap-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                    return;
                }
            }
			this.adiustShowForm(key);
		}else if ("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key)
				|| "overdueentry".equals(key)) {
			OperateOption option = OperateOption.create();
			// Strips "entry" so the row-level keys pass the same adjust type as the total-level
			// ones, for example "rebateentry" becomes "rebate".
			option.setVariableValue("adjusttype", key.replace("entry", ""));
			this.getView().invokeOperation("billmodify", option);
		}
		if ("totaldiscount".equals(key)) {
			this.discountShowForm();
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String id = event.getActionId();
		Object returnData = event.getReturnData();
		switch (id) {
		case "editinbulk": {
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			if (ObjectUtils.isEmpty(returnMap)) {
				return;
			}
			DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
			Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
			ApEditInBulkService editInBulkService = new ApEditInBulkService(getView(), this.getPluginName());
			editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
			// Marks in the page cache that the rows came from bulk edit. The allocation is
			// recalculated before the view refresh so the refresh shows the new values.
			this.getPageCache().put("iseditinbulk", "true");
			calculateAllocationDetail();
			this.getView().updateView();
			break;
		}
		case "assaccount":
			closeassaccountF7(returnData);
			break;
		case "coreBill":
			ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
			this.getView().updateView("detailentry");
			break;
		case "refresh":
			this.getView().invokeOperation("refresh");
			break;
		case "ap_totaladjust":
            // 总额调整弹框的回调
            Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) returnData;
            OperateOption option = OperateOption.create();
            // A null result means the adjust dialog was closed without confirming, so nothing
            // runs.
            if (resultMap != null) {
                Map<String, Object> adjustMap = resultMap.get("resultMap");
                // The operation option only takes string variables, so the amounts and type are
                // passed as text.
                option.setVariableValue("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
                option.setVariableValue("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
                option.setVariableValue("adjusttype", adjustMap.get("adjusttype").toString());

                Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
                if (extFiledsMap != null && extFiledsMap.size() > 0) {
                    for (Map.Entry<String, Object> entry : extFiledsMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Extra fields with null values are left out of the option rather than
                        // passed as empty.
                        if (value == null) {
                            continue;
                        }
                        option.setVariableValue(key, value.toString());
                    }
                }
                this.getView().invokeOperation("billmodify", option);
            }
			break;
		case "ap_totaldiscount":
			Map<String, Object> discountMap = (Map<String, Object>) returnData;
			// An empty discount result leaves the rows unchanged.
			if (EmptyUtils.isNotEmpty(discountMap)) {
				this.setEntryDiscountAmt(discountMap);
			}
			break;
		// Non-null return data means the user confirmed the dialog. Transfer-payment bills still
		// need a second confirmation, because their write-off cannot be undone.
		case "operationConfirm":
			if(event.getReturnData()!=null) {
				DynamicObject finApBill = this.getModel().getDataEntity();
				if (finApBill.getBoolean("istanspay")) {
					getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？",
							"FinApBillEdit_30", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("writeoff"));
				} else {
					this.getView().invokeOperation("writeoff");
				}
			}
			break;
          default:
            break;
		}
	}
	
	private void setEntryDiscountAmt(Map<String, Object> discountMap) {
		DynamicObject finBill = this.getModel().getDataEntity();
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
		Integer scale = finBill.getInt("currency.amtprecision");
		
		if (entrys != null && entrys.size() > 0) {
			BigDecimal discountAmt = new BigDecimal(discountMap.get("discountamount").toString());
			BigDecimal totalAmt = finBill.getBigDecimal("pricetaxtotal");
			BigDecimal discountTotalAmt = BigDecimal.ZERO;
			// 记录非赠品行的最后一行index
			int notPresentLastRow = 0;
			boolean isDirection = true;
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = (DynamicObject) entrys.get(i);
				boolean isPresent = entry.getBoolean("ispresent");
				BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
				this.getModel().beginInit();
				// Gift rows, zero-amount rows and a zero bill total get no discount. The
				// zero-total check also keeps the divide below from failing.
				if (!isPresent && e_pricetaxtotal.compareTo(BigDecimal.ZERO) != 0
						&& totalAmt.compareTo(BigDecimal.ZERO) != 0) {
					this.getModel().setValue("discountrate", BigDecimal.ZERO, i);
					this.getModel().setValue("discountmode", "TOTAL", i);
					notPresentLastRow = i;

					// Each row's share of the bill total is kept at 10 decimals before rounding to
					// the currency precision. For example, with a discount of 100, a bill total of
					// 300 and three rows of 100, each row gets 0.3333333333 and then 33.33.
					BigDecimal proportion = e_pricetaxtotal.divide(totalAmt, 10, RoundingMode.HALF_UP);
					BigDecimal entryDiscountAmt = discountAmt.multiply(proportion).setScale(scale,
							RoundingMode.HALF_UP);
					this.getModel().setValue("discountamount", entryDiscountAmt, i);

					discountTotalAmt = discountTotalAmt.add(entryDiscountAmt);
					if (!isDirection) {
						this.getModel().setValue("discountamount", BigDecimal.ZERO, i);
					}
					// Once the running total reaches the requested discount in absolute value,
					// this row gets only what remains, and every later row is set to zero. This
					// keeps rounding from pushing the sum past the discount.
					if(isDirection && discountTotalAmt.abs().compareTo(discountAmt.abs()) >= 0) {
						this.getModel().setValue("discountamount", discountAmt.subtract(discountTotalAmt).add(entryDiscountAmt), i);
						isDirection = false;
					}
					this.getModel().endInit();
					// Recalculates the dependent amounts on the row from the final discount value.
					this.calculateRow(this.getModel(), i, "discountamount", this.getModel().getValue("discountamount", i));
				}
			}
			// 尾差
			BigDecimal balanceAmt = discountAmt.subtract(discountTotalAmt);
			// This is skipped when the cap above was hit, because the rows then already add up to
			// the discount.
			if (isDirection && balanceAmt.compareTo(BigDecimal.ZERO) != 0
					&& totalAmt.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal notPresentLastRowAmt = (BigDecimal) this.getModel().getValue("discountamount",
						notPresentLastRow);
				this.getModel().beginInit();
				this.getModel().setValue("discountamount", notPresentLastRowAmt.add(balanceAmt),
						notPresentLastRow);
				this.getModel().endInit();
				this.calculateRow(this.getModel(), notPresentLastRow, "discountamount",
						this.getModel().getValue("discountamount", notPresentLastRow));
			}
			// 拆分付款计划
			splitPlanEntry();
			
			calculateAllocationDetail();
		}

		// The amount panel, detail rows, payment plan and allocation grid are refreshed even when
		// there were no rows to discount.
		this.getView().updateView("fs_amountinfo");
		this.getView().updateView("detailentry");
		this.getView().updateView("planentity");
		this.getView().updateView("allocationentry");
	}
}
