// Stand-in for the platform's drop-down field control: the items a plug-in gave it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
