// Stand-in for the platform's bill type field control.
package kd.bos.form.field;

public class BillTypeEdit extends BasedataEdit {
}
