// Stand-in for the platform's multi-select base-data field control, whose selection list (F7) plug-ins may filter.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
