/*
 * List plugin for AP RPA settlement schemes that limits rows to schemes whose organisation entries
 * include an organisation the user is authorised for.
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.form.AbstractRPASettleSchemeList;
import kd.fi.arapcommon.helper.OrgHelper;

public class RPASettleSchemeList extends AbstractRPASettleSchemeList {


	protected String settleSchemeEntity() {
		return "ap_rpa_settlescheme";
	}



	protected String settleLogEntity() {
		return "ap_rpa_settlelog";
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 只能查看自己的权限的结算方案
		List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds("ap", settleSchemeEntity(), "47150e89000000ac");
		// Added before calling the base method, so the base class receives the list with this
		// filter already in it.
		e.getCustomQFilters().add(new QFilter("orgentry.org.id", "in", orgIds));
		super.setFilter(e);
	}

}
