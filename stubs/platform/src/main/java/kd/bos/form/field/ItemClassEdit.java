// Stand-in for the platform's field control of a reference whose entity another field names (e.g. the contact by its contact type).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
