/*
 * Stops verification records from being reversed when their verification sequence already has a
 * voucher. getAllData groups the selected records' sequence numbers by organization and loads
 * every ap_verifyrecord row that matches each organization and its sequences. validate then
 * gathers the sequences of the loaded rows flagged isvoucher. It flags each selected record whose
 * sequence is in that set.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 反核销校验
 */
public class VerifyRecordUnVerifyValidator extends AbstractValidator{

    @Override
    public void validate()
    {
        ExtendedDataEntity[] datas = this.getDataEntities();
        DynamicObject[] allData = getAllData(datas);
        Set<Integer> existVoucherSeqs = new HashSet<>();// 已生成凭证的核销序号
        // Loaded rows include stored records that were not selected, so one voucher row blocks
        // every selected record with that sequence. For example, if seqs 7 and 9 are selected and
        // a stored seq-7 row has a voucher, only the seq-7 record gets the error.
        for (DynamicObject entity : allData) {
            if(entity.getBoolean("isvoucher")){
                existVoucherSeqs.add(entity.getInt("verifyseq"));
            }
        }
        for(ExtendedDataEntity data : datas)
        {
            DynamicObject info = data.getDataEntity();
            if(existVoucherSeqs.contains(info.getInt("verifyseq"))){
                this.addErrorMessage(data, ResManager.loadKDString("核销序号%s中存在已经生成凭证的核销记录，不允许反核销。",
                        "VerifyRecordUnVerifyValidator_0", "fi-ap-opplugin", new Object[]{info.getInt("verifyseq")}));
            }
        }

    }

    /**
     * Returns an empty array when nothing is selected. Otherwise it runs one load per distinct
     * organization and appends the results in map iteration order.
     */
    private DynamicObject[] getAllData(ExtendedDataEntity[] dataEntities){
        DynamicObject[] datas = new DynamicObject[0];
        Map<Long, Set<Integer>> map = new HashMap<>(dataEntities.length);//key:org,value:verifyseq
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Example: (org 1, seq 3), (org 1, seq 4) and (org 2, seq 3) give {1: {3, 4}, 2: {3}},
            // so two queries run.
            long orgId = dataEntity.getLong("org.id");
            if(map.get(orgId) != null){
                Set<Integer> seqSet = map.get(orgId);
                seqSet.add(dataEntity.getInt("verifyseq"));
                map.put(orgId, seqSet);
            }else {
                Set<Integer> seqSet = new HashSet<>();
                seqSet.add(dataEntity.getInt("verifyseq"));
                map.put(orgId, seqSet);
            }
        }
        Set<Map.Entry<Long, Set<Integer>>> entrySet = map.entrySet();
        for(Map.Entry<Long, Set<Integer>> entry : entrySet){
            Long orgId = entry.getKey();
            Set<Integer> seqSet = entry.getValue();
            // Only verifyseq and isvoucher are loaded, which are the only fields validate reads.
            DynamicObject[] records = BusinessDataServiceHelper.load("ap_verifyrecord", "verifyseq,isvoucher", new QFilter[]{
                    new QFilter("org", "=", orgId),
                    new QFilter("verifyseq", "in", seqSet)
            });
            datas = (DynamicObject[]) ArrayUtils.addAll(datas,records);
        }
        return datas;
    }

}
