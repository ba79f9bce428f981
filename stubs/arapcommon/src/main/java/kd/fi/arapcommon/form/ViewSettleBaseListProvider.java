// Stand-in for the AR/AP module's data of the "bills settled with a bill" list: from the settle records ("ap_settlerecord", "ar_settlerecord" for an "ar_" bill; main side billentity/mainbillid/mainbillnum/mainsettleamt, rows entry.e_billentity/entry.billid/entry.billnum/entry.settleamt) one row per bill the view's bill ("billId", "billEntity" custom parameters) was settled with: id, billentity, billno, settleamt, settledate, settlerelation, settlerecordid.
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class ViewSettleBaseListProvider extends ListDataProvider {

    private final IFormView view;

    public ViewSettleBaseListProvider(IFormView view) {
        this.view = view;
    }

    /**
     * The rows from start on, at most limit of them (all when limit is negative): the records'
     * row bills where the view's bill is the main bill, and the main bill where it stands on a
     * row, transfers and premium settlements left out there.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object billId = parameter.getCustomParam("billId");
        String billEntity = parameter.getCustomParam("billEntity");
        String recordEntity = billEntity != null && billEntity.startsWith("ar_") ? "ar_settlerecord" : "ap_settlerecord";
        DynamicObjectType type = new DynamicObjectType(parameter.getFormId() == null ? "viewsettle" : parameter.getFormId());
        List<DynamicObject> rows = new ArrayList<>();
        if (billId != null) {
            QFilter asMain = new QFilter("mainbillid", "=", billId);
            QFilter asRow = new QFilter("entry.billid", "=", billId)
                .and(new QFilter("settlerelation", "not in", List.of(SettleRelationEnum.PAYTRANS.getValue(),
                    SettleRelationEnum.PREMSETTLE.getValue())));
            for (DynamicObject record : BusinessDataServiceHelper.load(recordEntity, null,
                new QFilter[] {asMain.or(asRow)}, "settledate,id")) {
                boolean isMain = String.valueOf(billId).equals(String.valueOf(record.getLong("mainbillid")))
                    && (billEntity == null || record.getString("billentity").isEmpty()
                        || billEntity.equals(record.getString("billentity")));
                if (!isMain) {
                    rows.add(row(type, record, record.getLong("mainbillid"), record.getString("billentity"),
                        record.getString("mainbillnum"), record.get("mainsettleamt")));
                    continue;
                }
                for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                    rows.add(row(type, record, entry.getLong("billid"), entry.getString("e_billentity"),
                        entry.getString("billnum"), entry.get("settleamt")));
                }
            }
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(type, null, rows.subList(from, to));
    }

    private static DynamicObject row(DynamicObjectType type, DynamicObject record, long billId, String billEntity,
                                     String billNo, Object settleAmt) {
        DynamicObject row = new DynamicObject(type);
        row.set("id", billId);
        row.set("billentity", billEntity);
        row.set("billno", billNo);
        row.set("settleamt", DynamicObject.toBigDecimal(settleAmt));
        row.set("settledate", record.getDate("settledate"));
        row.set("settlerelation", record.getString("settlerelation"));
        row.set("settlerecordid", record.getLong("id"));
        return row;
    }
}
