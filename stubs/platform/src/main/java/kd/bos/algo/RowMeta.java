// Stand-in for the platform's description of a data set's fields.
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public Field[] getFields() {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
        return fields;
    }
}
