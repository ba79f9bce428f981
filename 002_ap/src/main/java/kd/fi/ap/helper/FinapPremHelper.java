/*
 * Helpers for premium (prepaid) payable bills. One reads a bill's ispremium flag. Two follow the
 * links from a payable bill to the premium bills generated from it. One unaudits the written-off
 * bills produced from those premium bills. gettargetFinPrem and writeOff resolve links through the
 * BOTP tracker, while isPushPremiumBill and the write-off lookup use the sourcebillid field.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.OperationHelper;

public class FinapPremHelper {

	/**
	 * 是否为预付单
	 */
	public static boolean isFinPrem(DynamicObject entity) {
		// Reloads the bill by primary key, so the flag comes from stored data rather than from the
		// fields on the passed object; of the loaded fields, only ispremium is read.
		DynamicObject finapobject = BusinessDataServiceHelper.loadSingle(entity.getPkValue(), "ap_finapbill",
				"iswrittenoff,hadwrittenoff,sourcebillid,payproperty,ispremium,sourcebilltype,isadjust,istanspay,settlestatus");
		return finapobject.getBoolean("ispremium");
	}

	/**
	 * 根据源单获取目标预付单
	 * @param entity 源单
	 * @return 目标预付单
	 */
	public static List<DynamicObject> gettargetFinPrem(DynamicObject entity) {
		// The cast requires the primary key to be a Long. Only ap_finapbill targets are kept and
		// then filtered on ispremium; with no targets, an empty list is returned.
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ap_finapbill", new Long[] { (Long) entity.getPkValue() });
		List<DynamicObject> finPrems = new ArrayList<>(targetBills.size());

		if(!targetBills.isEmpty()) {
			HashSet<Long> finBillIds = targetBills.get("ap_finapbill");
			if(!ObjectUtils.isEmpty(finBillIds)) {
				// Loads the bills with the complete entity type, so callers get whole objects
				// rather than a field subset.
				DynamicObject[] finBills = BusinessDataServiceHelper.load(finBillIds.toArray(), MetadataServiceHelper.getDataEntityType("ap_finapbill"));
				finPrems = Arrays.stream(finBills).filter(bill -> bill.getBoolean("ispremium")).collect(Collectors.toList());
			}
		}
		return finPrems;
	}


	/**
	 * 财务应付单判断是否已转为预付款
	 * @param pks 主键
	 * @return 是否存在预付款
	 */
	public static boolean isPushPremiumBill(Object[] pks) {
		// Only audited premium bills count, so a premium bill in any other status does not make
		// this true.
		QFilter qf = new QFilter("sourcebillid", "in", pks);
		qf.and("ispremium", "=", Boolean.TRUE);
		qf.and("sourcebilltype", "=", "ap_finapbill");
		qf.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		return QueryServiceHelper.exists("ap_finapbill", new QFilter[] { qf });
	}

	/**
	 * 根据源单，查询目标预付单，对由预付单生成的已核销单据执行反审核
	 * @param srcBillIDs 源单id
	 */
	public static void writeOff(List<Long> srcBillIDs){
		// There are three early returns: no tracked targets, no ap_finapbill targets, or no
		// premium bill among them. In each case nothing is unaudited.
		Long[] srcBillIDArr = srcBillIDs.toArray(new Long[srcBillIDs.size()]);
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ap_finapbill", srcBillIDArr);
		// 查询目标单据不存在则退出
		if(ObjectUtils.isEmpty(targetBills)) {
			return;
		}
		HashSet<Long> targetFinPKSet = targetBills.get("ap_finapbill");
		if(ObjectUtils.isEmpty(targetFinPKSet)) {
			return;
		}
		// 根据查询的目标单id，过滤出预付款
		QFilter premFilter = new QFilter("id", "in", targetFinPKSet);
		premFilter.and(new QFilter("ispremium", "=", Boolean.TRUE));
		DynamicObject[] premBills = BusinessDataServiceHelper.load("ap_finapbill", "id,ispremium", new QFilter[] { premFilter });
		if(ObjectUtils.isEmpty(premBills)) {
			return;
		}

		HashSet<Object> targetFinPremPKSet = new HashSet<>();
		for(DynamicObject premBill : premBills) {
			targetFinPremPKSet.add(premBill.getPkValue());
		}
		// 查询预付款下游的已核销单据
		QFilter writeFilter = new QFilter("sourcebillid", "in", targetFinPremPKSet);
		writeFilter.and("iswrittenoff", "=", Boolean.TRUE);
		DynamicObject[] writeOffBills = BusinessDataServiceHelper.load("ap_finapbill", "id,sourcebillid,iswrittenoff", new QFilter[] { writeFilter });
		// 执行反审核
		Object[] writeOffPKs = new Object[writeOffBills.length];
		for(int i = 0; i < writeOffBills.length; i++){
			writeOffPKs[i] = writeOffBills[i].getPkValue();
		}
		OperateOption unduitop = OperateOption.create();
		// Unaudit runs in auto mode via the fiap_unaduit_mode variable, and the operation result
		// is passed to OperationHelper.assertResult.
		unduitop.setVariableValue("fiap_unaduit_mode", "auto");
		OperationHelper.assertResult(OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", writeOffPKs, unduitop));
	}
}
