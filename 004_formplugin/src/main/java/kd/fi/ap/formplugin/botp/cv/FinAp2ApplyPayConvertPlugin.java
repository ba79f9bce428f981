/*
 * Conversion plugin that turns financial payable bills into payment application bills. Before the
 * source query runs, it removes from the id filter each payable bill whose counterparty type is
 * bd_supplier and whose supplier has payhold set, so those bills are not converted. After
 * conversion it fills each ap_payapply target in turn. It fills empty settlement, purchase and
 * payment organisations from the applying organisation and defaults the settlement currency. When
 * the settlement organisation's parameter is 2, it copies core bill, project and contract data
 * from the source bills. It then normalises the exchange rate, derives entry and header amounts,
 * and fills account and bank fields. Organisations are cached across calls in an instance map, and
 * settlement parameters in a map local to each conversion.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 财务应付单转付款申请单
 */
public class FinAp2ApplyPayConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Organisation records keyed by id, filled by setOrgByUser on first use and kept for the life
	 * of this plugin instance, so an applying organisation shared by many bills is loaded once.
	 */
	private Map<Long, DynamicObject> orgMap = new HashMap<Long, DynamicObject>();
	/**
	 * Acts only when the source type is ap_finapbill, and only on the first filter whose property
	 * is id; it narrows that filter's id set in place and returns, so later filters are not looked
	 * at.
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		String srcEntityName = this.getSrcMainType().getName();
		if (! "ap_finapbill".equals(srcEntityName)) { // 源单类型判断
			return;
		}
		List<QFilter> filters = e.getQFilters();
		
		for (QFilter filter : filters) {  //过滤掉拥有禁止付款标记供应商的财务应付单
			// 过滤条件字段
			if ("id".equals(filter.getProperty())) {
				// The id filter's value is cast to a set of bill ids; that same set object is
				// trimmed below and then written back to the filter.
				@SuppressWarnings("unchecked")
				Set<Long> billIds = (Set<Long>) filter.getValue();
			    DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,asstacttype,asstact", new QFilter[] {
					new QFilter("id", "in", billIds) 
			    });
			    // If no payable bill matches the ids, the filter is left as it was and the method
			    // returns.
			    if(ObjectUtils.isEmpty(finApBills)){
			    	return;
			    }
			    //获取组装供应商
			    Set<Object> supplierIds = finApBills.stream().filter((supplier) -> {
			    	return "bd_supplier".equals(supplier.get("asstacttype"));  
			    }).map((supplier) ->{
			    	return supplier.get("asstact");
			    }).collect(Collectors.toSet());
			    //查询存在付款挂起的供应商集合
			    List<Object> payHoldSupplierPks = QueryServiceHelper.queryPrimaryKeys("bd_supplier", 
			    		new QFilter[] {new QFilter("payhold", "=", Boolean.TRUE),new QFilter("id", "in", supplierIds)}, "", -1);
			    //过滤待转单据集合中的不允许单据
			    for(DynamicObject finApBill : finApBills){
			    	// Example: bills 1 and 2 both against supplier 9, which has payhold set, are
			    	// removed from the set; a bill whose counterparty type is not bd_supplier
			    	// always stays.
			    	if("bd_supplier".equals(finApBill.getString("asstacttype")) && payHoldSupplierPks.contains(finApBill.getLong("asstact"))){
			    		billIds.remove(finApBill.getLong("id"));
			    	}
			    }
			    
			    // Writing the trimmed set back leaves only the remaining bills in the id filter;
			    // if every bill was removed the filter holds an empty set.
			    filter.__setValue(billIds);
			    
			    return;
			}
		}
		
	}

	/**
	 * Handles each ap_payapply target in order; within one bill the steps depend on each other, as
	 * noted at each step.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_payapply"); // 获取所有的付款申请单实体

		// Maps a settlement organisation id to its payable settlement parameter, so each
		// organisation's parameter is fetched once per conversion call.
		Map<Long,Integer> settleParamMap = new HashMap<Long, Integer>(entitys.length);//结算组织参数缓存
		
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject applypayBill = entity.getDataEntity();
			// Empty organisations are filled from the applying organisation first, so a settlement
			// organisation filled here gets its currency default and core bill details below.
			setOrgByUser(applypayBill);
			
			DynamicObject settleOrg = applypayBill.getDynamicObject("settleorg");
			if(settleOrg != null){
				//结算币别为空时，取结算组织的本位币
				if(ObjectUtils.isEmpty(applypayBill.getDynamicObject("settlecurrency"))){
					// The currency is filled only when empty, so a currency mapped from the source
					// bill is kept.
					DynamicObject settleCurrency = OrgHelper.getBaseCurrency(settleOrg.getLong("id"));
					applypayBill.set("settlecurrency", settleCurrency);
				}
				//结算组织参数为2时，带出核心单据信息
				Long orgPk = settleOrg.getLong("id");
				Integer param = settleParamMap.get(orgPk);
				if(param == null){
					param = ArApHelper.getApSettleParam(orgPk);
					settleParamMap.put(orgPk, param);
				}
				// Only value 2 copies core bill, project and contract data from the source bills;
				// other values leave those entry fields as the conversion mapped them.
				if(param.intValue() == 2){
					coreBillFields(applypayBill);
				}
			}
			
			
			// A zero rate is replaced with 1 before handleAmount runs, so settlement amounts equal
			// applied amounts instead of becoming zero; e.g. rate 0 and amount 100 gives
			// settlement amount 100.
			BigDecimal exchangeRate = applypayBill.getBigDecimal("exchangeRate");		
				if (BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
					exchangeRate = BigDecimal.ONE;
				}
				applypayBill.set("exchangeRate", exchangeRate);
				
				//处理单据体金额
				handleAmount(applypayBill,exchangeRate);
				
			//带出账户与开户银行
			setEntryAcctBankInfo(applypayBill);
		}
	}
	
	
	/**
     * 复制源单“核心单据信息”，“核心单据单号”、合同、项目信息
     * 
     * @param applypayBill
     */
    private void coreBillFields(DynamicObject applypayBill) {
        // Each entry's source bill id comes from the first row of its link collection only;
        // entries with no link rows get no core bill data.
        DynamicObjectCollection entry = applypayBill.getDynamicObjectCollection("entry");
        String sourType = applypayBill.getString("sourcebilltype");
        // Maps a payable bill id to a three-element list holding core bill id, core bill number
        // and core bill type, in that order.
        HashMap<Object, ArrayList<Object>> coreBillMap = new HashMap(entry.size());
        HashSet billIdSet = new HashSet(entry.size());
        // 获取源单ids
        DynamicObject[] finBills;
        HashMap<Object, DynamicObject> coreBillTypeMap;
        for (DynamicObject row : entry) {
            DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
            if (!ObjectUtils.isEmpty(entrylk)) {
                Object billId = entrylk.get(0).get("entry_lk_sbillid");
                billIdSet.add(billId);
            }
        }
        // 财务应收单核心单据类型
        if ("ar_finarbill".equals(sourType)) {
            // 获取核心单据类型
            finBills = BusinessDataServiceHelper.load(sourType, "id,entry.e_corebilltype",
                    new QFilter[] { new QFilter("id", "in", billIdSet) });
            // For receivable sources only the core bill type of a source bill's first entry row is
            // used, and it is set on every target entry linked to that bill.
            coreBillTypeMap = new HashMap(entry.size());
            for (DynamicObject finBill : finBills) {
                DynamicObjectCollection finEntry = finBill.getDynamicObjectCollection("entry");
                if (coreBillTypeMap.get(finBill.get("id")) == null && finEntry.size() > 0) {
                    coreBillTypeMap.put(finBill.get("id"), finEntry.get(0));
                }
            }
            for (DynamicObject row : entry) {
                DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                if (!ObjectUtils.isEmpty(entrylk)) {
                    Object billId = entrylk.get(0).get("entry_lk_sbillid");
                    DynamicObject info = coreBillTypeMap.get(billId);
                    if (!ObjectUtils.isEmpty(info)) {
                        row.set("e_corebilltype", info.get("e_corebilltype"));
                    }
                }
            }
        }
        // 财务应付单核心单据信息
        if ("ap_finapbill".equals(sourType)) {
            // 获取核心单据id，编码，类型
            DynamicObjectCollection finBillRows = QueryServiceHelper.query(sourType,
                    "id,detailentry.corebillid,detailentry.corebillno,detailentry.corebilltype",
                    new QFilter[] { new QFilter("id", "in", billIdSet) });
            for (DynamicObject finap : finBillRows) {
                ArrayList<Object> coreBillList = new ArrayList(3);
                long finapId = finap.getLong("id");
                // The query yields one row per detail entry, so a bill can appear several times;
                // the map keeps the first row with a non-zero core bill id or a non-empty core
                // bill number.
                long coreBill = finap.getLong("detailentry.corebillid");
                String coreBillno = finap.getString("detailentry.corebillno");
                String corebillType = finap.getString("detailentry.corebilltype");
                if (coreBillMap.get(finapId) == null && (coreBill != 0L || !StringUtils.isEmpty(coreBillno))) {
                    coreBillList.add(Long.valueOf(coreBill));
                    coreBillList.add(coreBillno);
                    coreBillList.add(corebillType);
                    coreBillMap.put(finapId, coreBillList);
                }
            }
            // If any target entry already has a core bill number, core bill ids and numbers are
            // left alone on every entry and only the core bill type is copied.
            boolean settingCorebillno = this.settingCorebillno(entry);
            for (DynamicObject row : entry) {
                DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
                if (!ObjectUtils.isEmpty(entrylk)) {
                    Object billId = entrylk.get(0).get("entry_lk_sbillid");
                    ArrayList<Object> coreBillList = coreBillMap.get(billId);
                    if (!ObjectUtils.isEmpty(coreBillList)) {
                        if (!settingCorebillno) {
                            row.set("e_corebillid", coreBillList.get(0));
                            row.set("e_corebillno", coreBillList.get(1));
                        }
                        row.set("e_corebilltype", coreBillList.get(2));
                    }
                }
            }
            // Project and contract data are copied only for payable sources.
            setValueProjectAndContract(entry, billIdSet);
        }
    }
    
    /**
     * 赋值源单项目与合同
     * 
     * @param entry
     * @param billIdSet
     */
    private void setValueProjectAndContract(DynamicObjectCollection entry, HashSet billIdSet) {
        // 获取项目与合同信息
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id,detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum,detailentry.e_conbillid,detailentry.e_conbillentryid,detailentry.e_contract,detailentry.project",
                new QFilter[] { new QFilter("id", "in", billIdSet) });
        // As with the core bill type, only the first detail row of each source bill is used, and
        // each field below is filled only when the target entry left it empty, so mapped values
        // take precedence.
        HashMap<Object, DynamicObject> projectAndContractInfoMap = new HashMap(entry.size());
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection finEntry = finBill.getDynamicObjectCollection("detailentry");
            if (projectAndContractInfoMap.get(finBill.get("id")) == null && finEntry.size() > 0) {
                projectAndContractInfoMap.put(finBill.get("id"), finEntry.get(0));
            }
        }
        for (DynamicObject row : entry) {
            DynamicObjectCollection entrylk = row.getDynamicObjectCollection("entry_lk");
            if (!ObjectUtils.isEmpty(entrylk)) {
                Object billId = entrylk.get(0).get("entry_lk_sbillid");
                DynamicObject info = projectAndContractInfoMap.get(billId);
                if (!ObjectUtils.isEmpty(info)) {
                    if (EmptyUtils.isEmpty(row.get("project"))) {
                        row.set("project", info.get("project"));
                    }
                    if (EmptyUtils.isEmpty(row.get("e_contract"))) {
                        row.set("e_contract", info.get("e_contract"));
                    }
                    if (ObjectUtils.isEmpty(row.get("e_conbillentity"))) {
                        row.set("e_conbillentity", info.get("e_conbillentity"));
                    }
                    if (EmptyUtils.isEmpty(row.get("e_conbillnumber"))) {
                        row.set("e_conbillnumber", info.get("e_conbillnumber"));
                    }
                    if (EmptyUtils.isEmpty(row.get("e_conbillid"))) {
                        row.set("e_conbillid", info.get("e_conbillid"));
                    }
                }
            }
        }
    }
	
	//结算组织、采购组织、付款组织为空时，按申请组织的职能带出
	private void setOrgByUser(DynamicObject billObj){
		
		// Does nothing when the bill has no applying organisation.
		DynamicObject applyOrg =(DynamicObject) billObj.get("applyorg");
		if(applyOrg == null){
			return;
		}
		long orgId = applyOrg.getLong("id");
		DynamicObject org = orgMap.get(orgId);
		if(org == null){
			// The loaded organisation goes into orgMap, so later bills with the same applying
			// organisation skip the load.
			org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
			orgMap.put(orgId, org);
		}
		
		// Each organisation is filled only if empty and only if the applying organisation has the
		// matching function flag; e.g. an organisation flagged for accounting but not purchasing
		// fills settleorg and leaves purorg empty.
		if (billObj.get("settleorg") == null && org.getBoolean("fisaccounting") ) {
			billObj.set("settleorg", org);
		}
		if (billObj.get("purorg") == null && org.getBoolean("fispurchase")) {
			billObj.set("purorg", org);
		}
		if (billObj.get("payorg") == null && org.getBoolean("fisbankroll") ) {
			billObj.set("payorg", org);
		}
		
	}
	/**
	 * Passes each entry's e_asstact and the row to AsstactHelper, naming e_assacct and e_bebank as
	 * the target fields.
	 */
	private void setEntryAcctBankInfo(DynamicObject applyPayBill){
		DynamicObjectCollection entry = applyPayBill.getDynamicObjectCollection("entry");
		for (DynamicObject row : entry) {
			DynamicObject asstact = row.getDynamicObject("e_asstact");
			AsstactHelper.setAccountBankField(asstact, row, "e_assacct", "e_bebank");//获取对方账号、银行、银行账号
		}
	}
	
	/**
	 * Copies each entry's applied amount into its approved amount and sets both settlement amounts
	 * to applied amount times rate, without rounding. The four header totals are then written.
	 * E.g. rows 100 and 50 at rate 7 give applied and approved totals of 150, and settlement
	 * totals of 1050.
	 */
	private void handleAmount(DynamicObject applypayBill,BigDecimal exchangeRate){
		//处理单据体金额
		DynamicObjectCollection entry = applypayBill.getDynamicObjectCollection("entry");
		BigDecimal applyAmount = BigDecimal.ZERO;
		BigDecimal applySettleAmt = BigDecimal.ZERO;
		for (DynamicObject row : entry) {
			BigDecimal amount = row.getBigDecimal("e_applyamount");
			applyAmount = applyAmount.add(amount);
			row.set("e_applyamount", amount);//设置申请金额
			row.set("e_approvedamt", amount);//设置审批金额
			
			BigDecimal settleAmt = amount.multiply(exchangeRate);
			applySettleAmt = applySettleAmt.add(settleAmt);
				
			row.set("e_appseleamount", settleAmt);// 设置申请结算金额
			row.set("e_approvedseleamt", settleAmt);// 设置审批结算金额
		}
		applypayBill.set("applyamount", applyAmount);//头上申请金额合计
		applypayBill.set("appseleamount", applySettleAmt);//头上申请结算金额合计
		applypayBill.set("approvalamount",applyAmount);//头上审批金额合计
		applypayBill.set("aprseleamount", applySettleAmt);//头上审批结算金额合计
	}
	/**
	 * Returns true as soon as one entry has a non-empty core bill number, and false for an empty
	 * collection.
	 */
	private boolean settingCorebillno(DynamicObjectCollection entrys) {
        boolean flag = false;
        for (DynamicObject entry : entrys) {
            if (!ObjectUtils.isEmpty(entry.get("e_corebillno"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
