// Stand-in for the finance extension's payment-plan splitter: the AR/AP module's one, under the extension's name.
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;

public class ApPlanSplitAndBuilder extends PlanSplitAndBuilder {
}
