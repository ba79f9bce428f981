// Stand-in for the platform's attachment panel of a bill: its attachment rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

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
