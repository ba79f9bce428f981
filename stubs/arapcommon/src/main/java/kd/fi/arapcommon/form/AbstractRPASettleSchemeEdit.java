// Stand-in for the AR/AP module's base of the smart-settlement (RPA) scheme editor: the settle scheme editor (AbstractSettleSchemeEdit) with the orgs where the user holds the permission on the subclass's scheme entity and the subclass's rule dialog.
package kd.fi.arapcommon.form;

import java.util.List;

import kd.fi.arapcommon.helper.OrgHelper;

public abstract class AbstractRPASettleSchemeEdit extends AbstractSettleSchemeEdit {

    /** The scheme entity of the application's side. */
    protected abstract String settleSchemeEntity();

    /** The rule dialog of the application's side. */
    protected abstract String settleSchemeRuleEntity();

    @Override
    protected List<Long> getOrgIdList() {
        return OrgHelper.getAuthorizedBankOrgIds("ap", settleSchemeEntity(), "47150e89000000ac");
    }

    @Override
    protected String getSettleSchemeRuleEntity() {
        return settleSchemeRuleEntity();
    }
}
