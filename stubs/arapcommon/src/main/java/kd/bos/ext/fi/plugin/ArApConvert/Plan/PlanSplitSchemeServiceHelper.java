// Stand-in for the finance extension's plan-split scheme lookup: the AR/AP module's one, under the extension's name.
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

public class PlanSplitSchemeServiceHelper extends kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper {
}
