// Stand-in for the platform's org field control: a base-data field on orgs, whose selection list plug-ins may filter.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
