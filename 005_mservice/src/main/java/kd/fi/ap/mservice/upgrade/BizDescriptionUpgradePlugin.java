package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务描述升级：fills the business description ("bizdescription") of the payable journals
 * ("ap_journal") that have none from the remark of the bill each was written for
 * ("sourcebilltype", "sourcebillid"); journals whose bill is gone or has no remark stay as they are.
 */
public class BizDescriptionUpgradePlugin {

    /** Runs the upgrade and tells how many journals it filled. */
    public String upgrade() {
        DynamicObject[] journals = BusinessDataServiceHelper.load("ap_journal",
            "id,bizdescription,sourcebilltype,sourcebillid", new QFilter[] {QFilter.isNull("bizdescription")});
        List<DynamicObject> filled = new ArrayList<>(journals.length);
        for (DynamicObject journal : journals) {
            String billType = journal.getString("sourcebilltype");
            // A journal without a source bill type or id cannot be traced to a bill.
            if (billType.isEmpty() || journal.getLong("sourcebillid") == 0L) {
                continue;
            }
            // One load runs per journal, reading only the bill's remark.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(journal.getLong("sourcebillid"), billType, "remark");
            if (bill == null || bill.getString("remark").trim().isEmpty()) {
                continue;
            }
            // The remark is stored trimmed.
            journal.set("bizdescription", bill.getString("remark").trim());
            filled.add(journal);
        }
        // Nothing is saved when no journal was filled.
        if (filled.isEmpty()) {
            return ResManager.loadKDString("没有需要升级的流水。", "BizDescriptionUpgradePlugin_0", "fi-ap-mservice");
        }
        SaveServiceHelper.save(filled.toArray(new DynamicObject[0]));
        return String.format(ResManager.loadKDString("业务描述升级成功，共升级%s条流水。", "BizDescriptionUpgradePlugin_1",
            "fi-ap-mservice"), filled.size());
    }
}
