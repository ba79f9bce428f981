/*
 * Submit operation for liquidation bills. Before the transaction, an empty liquidation date is
 * filled with the later of the organisation's close-account current date and the current time.
 * Inside the transaction, the source payable financing bills are put under mutex control and then
 * written back directly. After the transaction, unless the option variable isauto is "true", the
 * linked receivable financing bills are gathered from the source bills' targets (only those with
 * relationpay true) and from their sources. The audited ones then receive the pushandsaveliqu
 * operation with isauto set to "true".
 */
package kd.fi.ap.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.ApLiquWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.validator.AllEntriesIsDrawValidator;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

/**
 * 清算--提交：校验、设置默认清算日期、来源应付融资单并发控制及反写，并下推关联的应收融资单清算
 */
public class LiquidationSubmitOp extends ArapBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		args.addValidator(new DecimalScopeValidator());
		args.addValidator(new AllEntriesIsDrawValidator());
		args.addValidator(new BaseDataEnableValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		DynamicObject[] datas = e.getDataEntities();
		setDefaultLiqDate(datas);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();


		// 清算来源应付融资单并发控制
		Set<Long> sourceIds = getSourceIds(dataEntities);
		// The mutex is taken on every distinct source bill id before the write-back below touches
		// those bills.
		CommonSettleServiceHelper.settleAddMutexCtrlInTX(sourceIds, "ap_finapbill",false);

		// 直接反写融资单
		ApLiquWBFinBillServiceHelper.directWriteBack(dataEntities);
	}

//下推应收融资单
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		Map<String, String> variables = this.getOption().getVariables();
		String isAuto =variables.get("isauto");
		// Only the exact string "true" skips the push. This is the value set on the push call
		// further down, so an operation started by that push does not push again here.
		if("true".equals(isAuto)){return;}

		OperateOption op;
		DynamicObject[] entities = e.getDataEntities();
		Set<Long> sourceIds = getSourceIds(entities);
		Set<Long> needPushLiquFinArIds = new HashSet<>(8);
		// The result is keyed by target entity number, and only the ar_finarbill entry is used.
		Map<String, HashSet<Long>> targetMap = BFTrackerServiceHelper.findTargetBills("ap_finapbill", sourceIds.toArray(new Long[0]));
		//查询是否支持下推应收融资单
		Set<Long> srcArIds = targetMap.get("ar_finarbill");
		if (srcArIds != null) {
			// Receivable bills found as targets are kept only when relationpay is true.
			DynamicObjectCollection relArBills = QueryServiceHelper.query("ar_finarbill", "id", new QFilter[] { new QFilter("id", "in", srcArIds).and("relationpay", "=", Boolean.TRUE) });
			Set<Long> relArIds = relArBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
			needPushLiquFinArIds.addAll(relArIds);
		}

		// 应付融资单有可能是由应收融资单过来
		Map<String, HashSet<Long>> sourceMap = BFTrackerServiceHelper.findSourceBills("ap_finapbill",
				 sourceIds.toArray(new Long[0]));
		// Receivable bills found as sources of the payable financing bills are added without the
		// relationpay filter.
		if (sourceMap.get("ar_finarbill") != null) {
			needPushLiquFinArIds.addAll(sourceMap.get("ar_finarbill"));
		}

		// 应收融资单自动下推清算
		if (needPushLiquFinArIds.size() > 0) {
			// 排除未审核的应收融资单
			DynamicObjectCollection nonAuditBills = QueryServiceHelper.query("ar_finarbill", "id",
					new QFilter[] { new QFilter("id", "in", needPushLiquFinArIds),
							new QFilter("billstatus", "!=", "C") });
			// Every id whose bill status is not C is removed. Ids that the query does not return
			// at all stay in the set.
			for (DynamicObject nonAuditBill : nonAuditBills) {
				needPushLiquFinArIds.removeIf(id -> id == nonAuditBill.getLong("id"));
			}
			// Nothing is pushed when every candidate is unaudited.
			if(ObjectUtils.isEmpty(needPushLiquFinArIds)) {return;}
			op = OperateOption.create();
			op.setVariableValue("isauto","true");
			OperationResult result = OperationServiceHelper.executeOperate("pushandsaveliqu", "ar_finarbill",
					needPushLiquFinArIds.toArray(), op);
			// The helper receives the push result before the method returns.
			OperationHelper.assertResult(result);
		}

	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sourcebillid");
		fieldKeys.add("sourceentryid");
		fieldKeys.add("unsettleamt");
		fieldKeys.add("exchangerate");
		fieldKeys.add("exratetable");
		fieldKeys.add("asstacttype");
		fieldKeys.add("asstact");
		fieldKeys.add("createtime");
		fieldKeys.add("liquidationdate");
		fieldKeys.add("org");
	}

	/**
	 * Returns the distinct sourcebillid values across all entries of all given bills. Duplicates
	 * collapse, so ten entries pointing at two source bills give two ids.
	 */
	private Set<Long> getSourceIds(DynamicObject[] entities) {
		Set<Long> ids = new HashSet<>(64);
		for (DynamicObject entity : entities) {
			DynamicObjectCollection entryCol = entity.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryCol) {
				Long sourId = dynamicObject.getLong("sourcebillid");
				ids.add(sourId);
			}
		}
		return ids;
	}

	/**
	 * A date is filled only when the bill's liquidation date is empty and it has an org. Bills
	 * with a date, or without an org, are left unchanged.
	 */
	private void setDefaultLiqDate(DynamicObject[] datas) {
		Set<Long> orgIds = new HashSet<>(2);
		for (DynamicObject data : datas) {
			DynamicObject org = data.getDynamicObject("org");
			if (!ObjectUtils.isEmpty(org)) {
				orgIds.add(org.getLong("id"));
			}
		}

		// One query covers all orgs in the batch instead of one query per bill.
		DynamicObjectCollection ap_closeaccount = QueryServiceHelper.query("ap_closeaccount", "org,currentdate",
				new QFilter[] { new QFilter("org.id", "in", orgIds) });

		Map<Long, Date> orgDateMap = new HashMap<Long, Date>(2);
		// If the query returns several rows for the same org, the last row read wins.
		for (DynamicObject dynamicObject : ap_closeaccount) {
			Long orgId = dynamicObject.getLong("org");
			Date date = dynamicObject.getDate("currentdate");
			orgDateMap.put(orgId, date);
		}

		for (DynamicObject data : datas) {
			String liqDate = data.getString("liquidationdate");
			if (StringUtils.isEmpty(liqDate)) {
				Date nowDate = new Date();
				DynamicObject org = data.getDynamicObject("org");
				if (!ObjectUtils.isEmpty(org)) {
					Long orgId = org.getLong("id");
					Date currentDate = orgDateMap.get(orgId);

					// The close-account date is chosen only when it exists and DateUtils.compareTo
					// returns exactly 1. For example, a close-account date two days after now is
					// used, while an equal, earlier or missing one falls back to the current time.
					Date defaultDate = (currentDate != null && DateUtils.compareTo(currentDate, nowDate) == 1) ? currentDate
							: nowDate;
					// 将清算日期默认值设置为关账当前日期与系统当前日期之间较大的值
					data.set("liquidationdate", defaultDate);
				}
			}
		}
	}
}
