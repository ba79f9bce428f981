/*
 * Helpers for the payable finance bill (ap_finapbill), used by form plugins and operations. They
 * provide a write-off pre-check that can cancel a button click or an operation with a tip. They
 * fill in default receiving, invoice and delivery suppliers from the supplier master. A
 * used-invoice check refreshes the status of system invoices before it decides whether to warn.
 * Other checks look for other-type receivable bills already pushed from prepaid fee bills. The
 * methods keep no mutable state; the only shared values are the constants below.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApBillHelper {

	/**
	 * Business id passed, together with the supplier's invoice category, to the invoice biz type
	 * service in setSuppliersToViewCash.
	 */
	public static final String bizIds="83bfebc8000002ac";

	/**
	 * Bill type numbers. isPushOtherFinAr matches the two payable fee types here and, on the
	 * receivable side, the other-receivable type.
	 */
	public static final String APFIN_PURFEE_BT_S="ApFin_purfee_BT_S";
	public static final String APFIN_SALEFEE_BT_S="ApFin_salefee_BT_S";
	public static final String ARFIN_OTHER_BT_S="arfin_other_BT_S";

	/**
	 * 财务应付单校验核销是否允许（点击核销按钮时）
	 * @param model
	 * @param formView
	 * @param evt
	 */
	@Deprecated
	public static void writeOffCheck(IDataModel model, IFormView formView, BeforeItemClickEvent evt) {
		// Only the tblwriteoff item triggers the check; every other toolbar item passes through
		// untouched.
		String itemKey = evt.getItemKey();
		if (!"tblwriteoff".equals(itemKey))
			return;
		// Checks the bill currently held in the form model; a non-empty message is shown as a tip
		// and cancels the click.
		String message = getWriteOffCheckMessage(model.getDataEntity());
		if (EmptyUtils.isEmpty(message))
			return;
		formView.showTipNotification(message);
		evt.setCancel(true);
	}

	/**
	 * 财务应付单校验核销是否允许（执行操作前）
	 * @param pks
	 * @param formView
	 * @param evt
	 */
	public static void writeOffCheck(Object[] pks, IFormView formView, BeforeDoOperationEventArgs evt) {
		// Only bills whose source is not ap_invoice are loaded, so bills generated from invoices
		// skip the check. The first non-empty message stops the loop and is kept. If no bill
		// matches, the message stays empty and the operation proceeds.
		QFilter qf = new QFilter("sourcebilltype", "!=", "ap_invoice");
		qf.and("id", "in", pks);
		DynamicObject[] entities = BusinessDataServiceHelper.load("ap_finapbill", "sourcebilltype,billno,id,inventry.i_srctype", new QFilter[] { qf });
		String message = "";
		for (DynamicObject entity : entities) {
			message = getWriteOffCheckMessage(entity);
			if (EmptyUtils.isNotEmpty(message))
				break;
		}
		if (EmptyUtils.isEmpty(message))
			return;
		formView.showTipNotification(message);
		evt.setCancel(true);
	}

	/**
	 * 核销校验提示信息，当前不做限制，始终返回空
	 * @param entity
	 * @return
	 */
	public static String getWriteOffCheckMessage(DynamicObject entity) {
		return "";
	}

	/**
	 * 校验单据是否已经分配
	 * @param entity
	 * @return
	 */
	private static boolean invoiceAssigned(DynamicObject entity) {
		DynamicObjectCollection invoiceEntries = entity.getDynamicObjectCollection("inventry");
		if (EmptyUtils.isEmpty(invoiceEntries))
			return sourceInvoiceAssigned(entity);
		for (DynamicObject invoiceEntry : invoiceEntries) {
			String srcType = invoiceEntry.getString("i_srctype");
			if (("3".equals(srcType)) || ("4".equals(srcType)))
				return true;
		}
		return false;
	}

	/**
	 * 通过溯源关系判断发票有没有被分配
	 * @param entity
	 * @return
	 */
	private static boolean sourceInvoiceAssigned(DynamicObject entity) {
		Set<Long> invoiceIdList = BOTPHelper.findSouBillIds(entity.getDataEntityType().getName(), entity.getLong("id"), "ap_invoice");
		if (EmptyUtils.isEmpty(invoiceIdList))
			return false;
		DynamicObjectCollection finEntries = QueryServiceHelper.query("ap_invoice", "finentry.finid", new QFilter[] { new QFilter("id", "in", invoiceIdList) });
		long targetFinId = entity.getLong("id");
		for (DynamicObject finEntry : finEntries) {
			long finId = finEntry.getLong("finentry.finid");
			if (targetFinId != finId)
				continue;
			return true;
		}
		return false;
	}



	/**
	 * 设置默认供应商数据，优先取主数据中的供应商数据
	 * @param datas
	 * @param entryFiled
	 */
	public static void setImptsuppliers(List<DynamicObject> datas,String entryFiled) {
		// Supplier ids are collected once, so all master records come from one cached load keyed
		// by id rather than one lookup per bill.
		Set<Long> asstactIdSet = datas.stream().map(t->t.getLong("asstact.id")).collect(Collectors.toSet());
		Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "deliversupplierid,invoicesupplierid,receivingsupplierid,bizfunction",
				new QFilter[]{new QFilter("id", "in", asstactIdSet)});
		// 数据来源于主数据的有：发票供应商、收货供应商、送货供应商
		for (DynamicObject entity : datas) {
			// A bill whose counterparty is not among the loaded suppliers is left unchanged.
			Object asstactId = entity.get("asstact.id");
			DynamicObject supplier = null ;
			if(asstactMap != null) {
				supplier = asstactMap.get(asstactId);
			}
			if(supplier==null){
				continue;
			}
			DynamicObject invoiceSupplier = supplier.getDynamicObject("invoicesupplierid");
			DynamicObject deliversupplier = supplier.getDynamicObject("deliversupplierid");
			DynamicObject recesupplier = supplier.getDynamicObject("receivingsupplierid");
			// Existing values are never overwritten: the header receiving supplier and each
			// entry's invoice and delivery suppliers are filled only when empty.
			if (entity.get("receivingsupplierid")==null) {
				entity.set("receivingsupplierid", recesupplier);
			}
			// entryFiled names the entry collection to fill, so one helper can serve bills with
			// different entry keys. The entry invoice supplier also requires the supplier's
			// bizfunction to contain "1".
			DynamicObjectCollection entries = entity.getDynamicObjectCollection(entryFiled);
			String bizFunction = supplier.getString("bizfunction");
			for (DynamicObject entry : entries) {
				if(supplier != null) {
					if (entry.get("e_invoicesupplierid")==null && bizFunction.contains("1")) {
						entry.set("e_invoicesupplierid", invoiceSupplier);
					}
					if (entry.get("e_deliversupplierid")==null) {
						entry.set("e_deliversupplierid", deliversupplier);
					}
				}
			}
		}
	}


	/**
	 * 设置收货供应商，并返回发票业务类型及发票、送货供应商
	 * @param m
	 * @param cash
	 */
	public static Map<String,Object> setSuppliersToViewCash(IDataModel m,IPageCache cash) {
		// Returns an empty map when there is no counterparty or when the counterparty type is not
		// bd_supplier. For a supplier, invoicebiztype is always present, while invoiceSupplierId
		// and deliverSupplierId appear only when their rules below match.
		Map<String,Object> suppliersMap=new HashMap<>(8);
		String asstactType=(String)m.getValue("asstacttype");
		DynamicObject asstact=(DynamicObject)m.getValue("asstact");
		if(asstact==null){
			return suppliersMap;
		}
		if("bd_supplier".equals(asstactType)) {
			DynamicObject asstactCache= BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(),"bd_supplier","invoicesupplierid,receivingsupplierid,deliversupplierid,bizfunction,invoicecategory");
			// The receiving supplier is written straight into the model, whereas the other values
			// are returned for the caller to apply.
			m.setValue("receivingsupplierid", asstactCache.get("receivingsupplierid.id"));

			// 供应商自带的发票类型
			Long invoiceTypeId = asstactCache.getLong("invoicecategory.id");
			// A zero id means the supplier has no invoice category. For example, category id 0
			// skips the service call and takes the default biz type SP00002_S.
			if (invoiceTypeId != null && invoiceTypeId != 0) {
				// Asks the service for the biz type that matches the category and bizIds; a null
				// result, or one without an id, falls back to the default.
				Map<String, Object> rawResult = (Map) DispatchServiceHelper.invokeBizService("bd", "bd", "InvoiceBizTypeService", "getInvoiceBizType", new Object[] { invoiceTypeId, bizIds});
				if (rawResult != null && rawResult.get("id") != null) {
					suppliersMap.put("invoicebiztype", rawResult.get("id").toString());
				}else{//查不到就取默认发票业务类型
					suppliersMap.put("invoicebiztype", InvoiceBizTypeEnum.SP00002_S.getValue()+"");
				}
			} else {
				// Here the enum value is stored as returned, whereas the not-found branch above
				// stores its string form.
				suppliersMap.put("invoicebiztype", InvoiceBizTypeEnum.SP00002_S.getValue());
			}

			Long invoiceSupplierId = asstactCache.getLong("invoicesupplierid.id");
			Long deliverSupplierId = asstactCache.getLong("deliversupplierid.id");
			String bizFunction = asstactCache.getString("bizfunction");
			// The invoice supplier is returned only when bizfunction contains "1" and its id is
			// non-zero; the delivery supplier needs only a non-zero id.
			if (bizFunction.contains("1") && invoiceSupplierId != 0) {
				suppliersMap.put("invoiceSupplierId", invoiceSupplierId);
			}
			if (deliverSupplierId != 0) {
				suppliersMap.put("deliverSupplierId", deliverSupplierId);
			}

		}
		return suppliersMap;
	}


	/**
	 * 校验是否存在已使用的发票号
	 * @param pks
	 * @return 是否存在已使用的发票号
	 */
	public static boolean getUsedInvBillnos(Object[] pks) {
		// Returns true when an invoice allocated to these bills, or to premium bills generated
		// from them, either still has status "0" after a status refresh or has an empty status.
		// Both queries exclude entries whose i_srctype is "2".
		boolean isWarn = false;
		DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid,inventry.i_serialno", new QFilter[]{new QFilter("id", "in", pks).and("inventry.i_srctype","!=","2")});// 已分配的发票id集合
		// 查询所有预付单据
		DynamicObjectCollection preBills = QueryServiceHelper.query("ap_finapbill", "billno,inventry.invid", new QFilter[]{new QFilter("sourcebillid", "in", pks).and("ispremium","=",Boolean.TRUE).and("inventry.i_srctype","!=","2")});// 已分配的发票id集合
		Set<Long> apInvIds = apBills.stream().map(t->t.getLong("inventry.invid")).collect(Collectors.toSet());
		Set<Long> preInvIds = preBills.stream().map(t->t.getLong("inventry.invid")).collect(Collectors.toSet());
		// With no invoice ids at all, the method returns false without touching any invoice.
		if(apInvIds.size() > 0 || preInvIds.size() > 0) {
			apInvIds.addAll(preInvIds);
			Set<Long> sysInvIds = new HashSet<>(8);// 状态为0的发票集合
			Set<Long> noStatusInvIds = new HashSet<>(8);// 状态为空的发票集合

			// Sorts each invoice by status: "0" goes to the set to refresh, and an empty status
			// goes to a set that forces a warning on its own.
			DataSet invDataSet = QueryServiceHelper.queryDataSet("invoiceselectbyid", "ap_invoice", "id,invoicestatus,billno", new QFilter[]{new QFilter("id", "in", apInvIds)}, "id");// 发票状态
			for (Row row : invDataSet) {
				String status = row.getString("invoicestatus");
				Long invId = row.getLong("id");
				if("0".equals(status)) {// 是否为系统发票,0表示系统发票
					sysInvIds.add(invId);
				}
				if("".equals(status)) {// 状态是否为空
					noStatusInvIds.add(invId);
				}
			}

			// 更新系统发票的使用状态
			OperateOption option = OperateOption.create();
			// The status update runs only on the status "0" invoices, with sendwarnmsg off so the
			// operation itself does not warn; the caller decides from the return value.
			option.setVariableValue("sendwarnmsg", "false");
			OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice", sysInvIds.toArray(new Object[0]), option);


			// Re-queried after the operation. For example, with invoices A ("0") and B ("1"), if
			// the update moves A off "0" and no status is empty, the result is false.
			DynamicObjectCollection invs = QueryServiceHelper.query("ap_invoice", "id,invoicestatus", new QFilter[]{new QFilter("id", "in", apInvIds).and("invoicestatus","=","0")});// 更新后状态仍为0的发票
			isWarn = (invs != null && invs.size() > 0) || noStatusInvIds.size() > 0;
		}
		return isWarn;
	}
	/**
	 * 取出对方单据为自定义单据财务应收单
	 * 应付单为采购费用费用类型 或 销售费用费用类型
	 * 是否已存在预付转成的其它财务应收单
	 */
	public static boolean isPushOtherFinAr(DynamicObject[] datas) {
		// Collects at most one id per bill. A bill counts when its type is one of the two fee
		// types and at least one detail entry is prepaid.
		List<String> pks = new ArrayList<>(8);
		for (DynamicObject data : datas) {
			String billTypeName = data.getString("billtypeid.number");
			if (APFIN_PURFEE_BT_S.equals(billTypeName) || APFIN_SALEFEE_BT_S.equals(billTypeName)) {
				DynamicObjectCollection entries = data.getDynamicObjectCollection("detailentry");
				for (DynamicObject entry : entries) {
					//任一分录是否预付
					boolean prepaid = entry.getBoolean("e_prepaid");
					if(prepaid){
						pks.add(data.getString("id"));
						break;
					}
				}
			}
		}
		// True when an ar_finarbill of the other-receivable type exists whose source is one of the
		// collected payable bills.
		QFilter qf = new QFilter("sourcebillid", "in", pks);
		qf.and("sourcebilltype", "=", "ap_finapbill");
		qf.and("billtype.number", "=", ARFIN_OTHER_BT_S);
		return QueryServiceHelper.exists("ar_finarbill", new QFilter[] { qf });
	}
	/**
	 * 取出对方单据为自定义单据财务应收单
	 * 应付单为采购费用费用类型 或 销售费用费用类型
	 * 是否已存在预付转成的其它财务应收单
	 */
	public static boolean isPushOtherFinAr(DynamicObject data,DynamicObjectCollection entries) {
		// Applies the same rule as the array overload to one bill, but takes its entries from the
		// caller instead of from the bill's detailentry.
		List<String> pks = new ArrayList<>(8);
		String billTypeName = data.getString("billtypeid.number");
		if (APFIN_PURFEE_BT_S.equals(billTypeName) || APFIN_SALEFEE_BT_S.equals(billTypeName)) {
			for (DynamicObject entry : entries) {
				//任一分录是否预付
				boolean prepaid = entry.getBoolean("e_prepaid");
				if(prepaid){
					pks.add(data.getString("id"));
					break;
				}
			}
		}
		QFilter qf = new QFilter("sourcebillid", "in", pks);
		qf.and("sourcebilltype", "=", "ap_finapbill");
		qf.and("billtype.number", "=", ARFIN_OTHER_BT_S);
		return QueryServiceHelper.exists("ar_finarbill", new QFilter[] { qf });
	}
}
