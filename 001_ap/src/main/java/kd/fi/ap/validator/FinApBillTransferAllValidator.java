/*
 * Checks a batch of payable finance bills before a whole-bill transfer. The bills are loaded once
 * by primary key, and each attribute that must match across the batch is gathered into a set of
 * distinct values. A set whose size is not exactly one fails every bill in the batch through
 * setAllError and ends validation, so only the first mismatch found is reported. Once the batch
 * passes, each bill is checked for a number rule, its settle status, the batch amount direction
 * and the unlocked amounts on its detail rows.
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

public class FinApBillTransferAllValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] datas =getDataEntities() ;
        Set<Object> billIds = Arrays.stream(datas).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());

        // Maps loaded bills by id so the per-entity loop can find the stored copy of each selected
        // bill.
        Map<Long,DynamicObject> billMap = new HashMap(8);
        DynamicObject[] billDatas = BusinessDataServiceHelper.load("ap_finapbill",
            "id,billtypeid,asstacttype,org,payorg,currency,detailentry,unlockamt,settlestatus,pricetaxtotal,payproperty,billtypeid,asstacttype",
                new QFilter[]{new QFilter("id","in",billIds)});
        Set<Integer> amtDirection=new HashSet(2);//应付金额方向
        Set<String> isBaseAmtDirection=new HashSet(2);//款项性质是否金额基准
        Set<Long> orgIds=new HashSet(64);//结算组织
        Set<Long> payOrgIds=new HashSet(64);//付款组织
        Set<Long> currencyIds=new HashSet(64);//结算币别
        Set<String> billTypes=new HashSet(64);//单据类型
        Set<String> asstactTypes=new HashSet(64);//往来类型
        for(DynamicObject billData:billDatas){
            billMap.put(billData.getLong("id"),billData);
            // Only the sign of pricetaxtotal is kept (-1, 0 or 1), so bills of 100 and 300 both
            // add 1, while a bill of -50 adds -1.
            amtDirection.add(billData.getBigDecimal("pricetaxtotal").signum());
            isBaseAmtDirection.add(billData.getString("payproperty.isbasedonamt"));
            orgIds.add(billData.getLong("org.id"));
            payOrgIds.add(billData.getLong("payorg.id"));
            currencyIds.add(billData.getLong("currency.id"));
            billTypes.add(billData.getString("billtypeid"));
            asstactTypes.add(billData.getString("asstacttype"));
        }

        // If no bill loads, every set is empty, its size is 0, and this first check fails the
        // batch.
        if(isBaseAmtDirection.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据款项性质是否金额基准不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_1", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if(orgIds.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据结算组织不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_2", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if(payOrgIds.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据付款组织类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_3", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if(currencyIds.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据结算币别不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_4", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if(billTypes.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据单据类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_5", "fi-ap-opplugin", new Object[0]));
            return;
        }

        if(asstactTypes.size() != 1){
            setAllError(ResManager.loadKDString("所选多张单据往来类型不一致。所选单据的单据类型、往来类型、结算组织、付款组织、结算币别、款项性质是否金额基准必须一致，请重新选择。",
                "FinApBillTransferAllValidator_6", "fi-ap-opplugin", new Object[0]));
            return;
        }

        for(ExtendedDataEntity data:datas){
            Long billId=data.getDataEntity().getLong("id");
            DynamicObject info=billMap.get(billId);

            // The number rule is checked with the bill's own org id as a string. A failure blocks
            // every bill, not just this one.
            if(!ArApHelper.isExistNumberRule(info,info.getString("org.id"))) {
                setAllError(ResManager.loadKDString("财务应付单没有编码规则，不允许转付。", "FinApBillTransferValidator_1", "fi-ap-opplugin", new Object[0]));
                return;
            }

            // One fully settled bill stops the whole batch here, and the remaining bills are not
            // checked.
            if(APSettleStatusEnum.SETTLED.getValue().equals(info.getString("settlestatus"))) {
                setAllError(ResManager.loadKDString("结算状态不等于全部结算,才可以进行转付处理。", "FinApBillTransferValidator_2", "fi-ap-opplugin", new Object[0]));
                return;
            }

            // This is a batch-wide rule. Bills totalling 100 and -50 give {1, -1}, size 2, and all
            // bills fail. A zero total mixed with a positive one also fails, since 0 counts as a
            // separate direction.
            if(amtDirection.size() != 1){
                setAllError(ResManager.loadKDString("多选单据进行整单转付时，每个单据的应付金额方向必须一致。请重新选择。",
                    "FinApBillTransferAllValidator_0", "fi-ap-opplugin", new Object[0]));
                return;
            }
            // Stays true only if every detail row has an unlockamt of zero, and also when the bill
            // has no detail rows.
            boolean isEntryLockZero=true;
            DynamicObjectCollection entrys=info.getDynamicObjectCollection("detailentry");
            for(DynamicObject entry:entrys){
                // The first non-zero row settles the answer, so the scan can stop there.
                if(entry.getBigDecimal("unlockamt").signum() != 0){
                    isEntryLockZero=false;
                    break;
                }

            }
            // Unlike the checks above, this error is attached only to the current bill, and the
            // loop goes on to the next one.
            if(isEntryLockZero){
                addErrorMessage(data,ResManager.loadKDString("明细行未锁定金额不为0，才可进行转付。",
                    "FinApBillTransferValidator_8", "fi-ap-opplugin", new Object[0]));
            }

        }

    }

    /**
     * Attaches the same message to every entity under validation, so one failed batch rule rejects
     * the whole selection.
     */
    private void setAllError(String error){
        ExtendedDataEntity[] datas=getDataEntities() ;
        for(ExtendedDataEntity data:datas){
            addErrorMessage(data,error);
        }
    }
}
