/*
 * Form plugin for editing AP RPA settlement schemes. Whenever a new or stored record is shown,
 * each organisation entry row gets its settlement model from that organisation's "ap_003" system
 * parameter. The same lookup is repeated for a single row when its organisation changes. A
 * successful save triggers a refresh. The two entity-name methods supply the scheme and rule
 * entities to the shared base class.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.form.AbstractRPASettleSchemeEdit;
import kd.fi.arapcommon.util.EmptyUtils;

public class RPASettleSchemeEdit extends AbstractRPASettleSchemeEdit {


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initOrgEntrySettleModel();
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		initOrgEntrySettleModel();
	}

	/**
	 * 为分录中的结算方式赋值
	 */
	private void initOrgEntrySettleModel() {
		// Walks every row of "orgentry"; rows with no organisation keep whatever settlement model
		// they already had.
		int size = this.getModel().getEntryEntity("orgentry").size();
		// 默认值
		for (int i = 0; i < size; i++) {
			DynamicObject org = (DynamicObject) getModel().getValue("org", i);
			if (EmptyUtils.isNotEmpty(org)) {
				int ap003 = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ap_003");
				this.getModel().setValue("settlemodel", ap003, i);
			}
		}
		// Runs after the loop so that the values filled in here do not mark the form as modified.
		this.getModel().setDataChanged(false);
	}


	/**
	 * 改变选择的企业后，付款方式跟着改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry's row is used, so one organisation change updates one row.
		int currentIndex = changeData[0].getRowIndex();
		
		if ("org".equals(propertyName)) {
			DynamicObject org = (DynamicObject) getModel().getValue("org", currentIndex);

			if (EmptyUtils.isNotEmpty(org)) {
				int ap003 = SystemParameterHelper.getParameterInteger((Long) org.getPkValue(), "ap_003");
				this.getModel().setValue("settlemodel", ap003, currentIndex);
			} else {

				// An emptied organisation also clears that row's settlement model instead of
				// leaving a stale value.
				this.getModel().setValue("settlemodel", null, currentIndex);

			}
		}
	}

	protected String settleSchemeEntity() {
		return "ap_rpa_settlescheme";
	}

	protected String settleSchemeRuleEntity() {
		return "ap_rpa_settleschemerule";
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String key = e.getOperateKey();

		// Refresh only after a save that succeeded, so the form shows the stored data again;
		// failed saves keep the user's input.
		if ("save".equals(key) && e.getOperationResult().isSuccess()) {
			getView().invokeOperation("refresh");
		}
	}
}
