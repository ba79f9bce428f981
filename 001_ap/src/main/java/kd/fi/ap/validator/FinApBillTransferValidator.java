/*
 * Checks a batch of payable finance bills before a row-by-row transfer. The reference values for
 * bill type, contact type, settlement org, pay org and currency come from the first entity's
 * in-memory data. The bills are then loaded from storage for the per-bill comparisons. Two
 * batch-wide rules come first, the pay-property amount-basis flag and the amount direction, both
 * checked through sets of distinct values. Each loaded bill is then compared with the first bill's
 * values, and the first mismatch fails every bill and ends validation. Settled bills and bills
 * whose detail rows are all fully locked get errors of their own, while validation continues for
 * the rest.
 */
package kd.fi.ap.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;

public class FinApBillTransferValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] datas =getDataEntities() ;
        Set<Object> billIds = Arrays.stream(datas).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
        // The reference values are read from the entity data passed in, while every comparison
        // below uses the stored copy loaded further down.
        DynamicObject firstFinApBill = datas[0].getDataEntity();
        long firstBiztype=firstFinApBill.getLong("billtypeid.id");//单据类型
        String firstAsstactType=firstFinApBill.getString("asstacttype");//往来类型
        long firstOrgId=firstFinApBill.getLong("org.id");//结算组织
        long firstPayorgId=firstFinApBill.getLong("payorg.id");//付款组织
        long firstCurrencyId=firstFinApBill.getLong("currency.id");//结算币别

        Map<Long,DynamicObject> billMap = new HashMap(8);
        // Loads only the fields the checks read, filtered to the selected bill ids.
        DynamicObject[] billDatas = BusinessDataServiceHelper.load("ap_finapbill",
            "id,billtypeid,asstacttype,org,payorg,currency,detailentry,unlockamt,settlestatus,payproperty,pricetaxtotal",
            new QFilter[]{new QFilter("id","in",billIds)});
        Set<String> isBaseDonAmtSet=new HashSet(2);
        // Collects the sign of each pricetaxtotal (-1, 0 or 1). A batch with totals 200 and -200
        // gives {1, -1} and fails at the check below.
        Set<Integer> amtDirection=new HashSet(2);
        for(DynamicObject billData:billDatas){
            isBaseDonAmtSet.add(billData.getString("payproperty.isbasedonamt"));
            amtDirection.add(billData.getBigDecimal("pricetaxtotal").signum());
            billMap.put(billData.getLong("id"),billData);
        }

        // An empty load leaves this set at size 0, so the batch fails here as well.
        if(isBaseDonAmtSet.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据款项性质是否金额基准不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_1", "fi-ap-opplugin", new Object[0]));
            return;
        }
        if(amtDirection.size() != 1){
            setAllError(ResManager.loadKDString("多选单据进行按行转付时，每个单据的应付金额方向必须一致。请重新选择。",
                "FinApBillTransferAllValidator_7", "fi-ap-opplugin", new Object[0]));
            return;
        }

        for(ExtendedDataEntity data:datas){
            Long billId=data.getDataEntity().getLong("id");
            DynamicObject info=billMap.get(billId);
            // Every bill is checked against the number rule using the first bill's org id, not its
            // own.
            if(!ArApHelper.isExistNumberRule(info, String.valueOf(firstOrgId))) {
                setAllError(ResManager.loadKDString("财务应付单没有编码规则，不允许转付。", "FinApBillTransferValidator_7", "fi-ap-opplugin", new Object[0]));
                return;
            }
            // Bill types are compared by their long id. The first differing bill fails the whole
            // batch, and bills after it are not examined.
            if(firstBiztype != info.getLong("billtypeid.id")){
                setAllError(ResManager.loadKDString("所选多张单据单据类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_5", "fi-ap-opplugin", new Object[0]));
                return;
            }
            // A null contact type on the first bill would fail here, because equals is called on
            // it.
            if(!firstAsstactType.equals(info.getString("asstacttype"))){
                setAllError(ResManager.loadKDString("所选多张单据往来类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_6", "fi-ap-opplugin", new Object[0]));
                return;
            }
            if(firstOrgId != info.getLong("org.id")){
                setAllError(ResManager.loadKDString("所选多张单据结算组织不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_2", "fi-ap-opplugin", new Object[0]));
                return;
            }
            if(firstPayorgId != info.getLong("payorg.id")){
                setAllError(ResManager.loadKDString("所选多张单据付款组织类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_3", "fi-ap-opplugin", new Object[0]));
                return;
            }
            if(firstCurrencyId != info.getLong("currency.id")){
                setAllError(ResManager.loadKDString("所选多张单据结算币别不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                    "FinApBillTransferAllValidator_4", "fi-ap-opplugin", new Object[0]));
                return;
            }
            // A settled bill gets its own error only, and the loop moves on to the next bill.
            if(APSettleStatusEnum.SETTLED.getValue().equals(info.getString("settlestatus"))) {
                addErrorMessage(data,ResManager.loadKDString("结算状态不等于全部结算,才可以进行转付处理。",
                    "FinApBillTransferValidator_5", "fi-ap-opplugin", new Object[0]));
            }else{
                //校验明细行未锁定金额是否全部为0
                DynamicObjectCollection detailRows=info.getDynamicObjectCollection("detailentry");
                boolean isAllDetailIsZero=true;
                for(DynamicObject detailRow:detailRows){
                    // There is no break, so every row is scanned. One non-zero row is enough to
                    // clear the flag.
                    if(detailRow.getBigDecimal("unlockamt").signum() != 0){
                        isAllDetailIsZero=false;
                    }
                }
                // If every row is zero or there are no rows, only this bill gets the error.
                if(isAllDetailIsZero){
                    addErrorMessage(data,ResManager.loadKDString("明细行未锁定金额不为0，才可进行转付。",
                        "FinApBillTransferValidator_8", "fi-ap-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Adds the same message to every entity in the batch, so a single failed batch rule rejects
     * every selected bill.
     */
    private void setAllError(String error){
        ExtendedDataEntity[] datas=getDataEntities() ;
        for(ExtendedDataEntity data:datas){
            addErrorMessage(data,error);
        }
    }

}
