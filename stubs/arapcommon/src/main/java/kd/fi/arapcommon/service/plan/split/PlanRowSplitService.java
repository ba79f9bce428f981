// Stand-in for the AR/AP module's plan row split on a payable screen: the bill's payment plan ("planentity") rebuilt from its current detail rows, by the bill's split scheme ("splitscheme") when it has one (PlanSplitAndBuilder), else one plan row per payment term of the whole bill (PlanSplitService).
package kd.fi.arapcommon.service.plan.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class PlanRowSplitService {

    private static final PlanRowSplitService INSTANCE = new PlanRowSplitService();

    public static PlanRowSplitService getInstance() {
        return INSTANCE;
    }

    /**
     * Rebuilds the plan rows of the screen's bill and shows them. Each row keeps the bill's
     * settlement type; a bill without detail rows is left with its plan as it is.
     */
    public void splitPlanRow(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        if (bill.getDynamicObjectCollection("detailentry").isEmpty()) {
            return;
        }
        DynamicObject scheme = bill.getDynamicObject("splitscheme");
        if (scheme != null) {
            PlanSplitAndBuilder.splitAndBuild(bill, scheme);
        } else {
            PlanSplitAndBuilder.buildByTerms(bill);
        }
        view.updateView("planentity");
    }
}
