// Stand-in for the platform's attachment panel of a bill: its attachment rows, starting with the bill's stored attachments.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * A bill's stored attachments are "bos_attachment" objects with formid (the bill's form), billid
 * (the bill's id) and the row's own fields (uid, name, url, size, type, status, description).
 * Uploads and removals change the panel's rows only, as on a screen before the bill is saved.
 */
public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    /** On its bill's view the panel shows the attachments stored for the bill. */
    @Override
    public void setView(IFormView view) {
        super.setView(view);
        DynamicObject bill = view == null || view.getModel() == null ? null : view.getModel().getDataEntity();
        if (bill == null || bill.getPkValue() == null) {
            return;
        }
        QFilter filter = new QFilter("formid", "=", bill.getDataEntityType().getName())
            .and(new QFilter("billid", "=", bill.getPkValue()));
        for (DynamicObject stored : Store.load("bos_attachment", new QFilter[] {filter}, null)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String name : stored.valueNames()) {
                if (!"id".equals(name) && !"formid".equals(name) && !"billid".equals(name)) {
                    row.put(name, stored.get(name));
                }
            }
            attachments.add(row);
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void upload(List<Map<String, Object>> rows) {
        attachments.addAll(rows);
    }

    public void remove(Map<String, Object> row) {
        attachments.remove(row);
    }
}
