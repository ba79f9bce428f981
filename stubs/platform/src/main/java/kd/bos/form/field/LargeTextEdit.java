// Stand-in for the platform's large-text field control: its full text is kept in a companion tag field ("<key>_tag").
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {

    /** The key of the field that holds the control's full text: the control's key plus "_tag". */
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
