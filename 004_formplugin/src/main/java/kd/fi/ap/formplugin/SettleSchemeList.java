/*
 * Drives the list of settlement schemes and gates it behind a license check. The list plugin opens
 * the settlement log for one selected scheme and shows a success tip after the settle operation.
 * It also limits the rows shown to schemes whose organisation entries the user is authorised for.
 * Whenever the shared license check fails, opening the list is cancelled, creating a new scheme is
 * cancelled, and the list filter matches no rows.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.arapcommon.helper.OrgHelper;

public class SettleSchemeList extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(SettleSchemeList.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Handles the view-log button, which needs exactly one selected row: none or several only show
	 * a tip, and one opens the log list in a new main tab.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("viewlog".equals(evt.getItemKey())) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			logger.info("选中行selectedRows:" + selectedRows.size());
			Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
			logger.info("选中行primaryKeys数组:" + primaryKeys.length);
			if (primaryKeys.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "SettleSchemeList_0",
						"fi-ap-formplugin", new Object[0]));
			} else if (primaryKeys.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "SettleSchemeList_1",
						"fi-ap-formplugin", new Object[0]));
			} else {
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId("ap_settlelog");
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The cast unboxes the key as a Long, so the scheme primary key must be stored as
				// a long; it is passed to the log list as the schemePk parameter.
				long pk = (long) selectedRows.get(0).getPrimaryKeyValue();
				listShowParameter.setCustomParam("schemePk", pk);
				this.getView().showForm(listShowParameter);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The success tip is shown only when every selected scheme is still enabled. Each one is
		// reloaded from cache, and the first with enable "0" ends the method silently. A null
		// selection skips the check and shows the tip.
		if ("settle".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			if (selectedRows != null) {
				Object[] pks = selectedRows.getPrimaryKeyValues();
				for (int i = 0; i < pks.length; i++) {
					DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pks[i],
							"ap_settlescheme", "enable");
					if ("0".equals(obj.getString("enable"))) {
						return;
					}
				}
			}
			this.getView().showSuccessNotification(
					ResManager.loadKDString("结算方案执行成功。", "SettleSchemeList_2", "fi-ap-formplugin", new Object[0]));
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Without a license the always-false condition 1 != 1 empties the list, while the
		// organisation filter below is still added.
		if (hasNoLicense(null)) {
			e.getQFilters().add(new QFilter("1", "!=", "1"));
		}
		List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds("ap", "ap_settlescheme",
				"47150e89000000ac");
		e.getCustomQFilters().add(new QFilter("orgentry.org.id", "in", orgIds));
		super.setFilter(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate op = (AbstractOperate) e.getSource();
		String operateKey = op.getOperateKey();
		if ("new".equals(operateKey)) {
			if (hasNoLicense(null)) {
				e.setCancel(true);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		if (hasNoLicense(e)) {
			e.setCancel(true);
		}
	}

	/**
	 * Returns true when the current user lacks a license and reports why. Product versions "2.0"
	 * and "3.0" use a user-group check, and any other version uses a check by app and business
	 * object. When a pre-open event is given, the message becomes its cancel message, since the
	 * form is not yet shown. Otherwise the message is shown on the current view, which is how
	 * setFilter and beforeDoOperation call it with null.
	 */
	private boolean hasNoLicense(PreOpenFormEventArgs e) {
		String productVersion = LicenseServiceHelper.getProductVersion();
		logger.info("当前许可证号:\t" + productVersion);
		if ("2.0".equals(productVersion) || "3.0".equals(productVersion)) {
			LicenseCheckResult resultv2 = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(),
					groupId_v2);// 判断组权限
			logger.info("resultv2返回结果:\t" + resultv2.getHasLicense());
			if (!resultv2.getHasLicense()) {
				String msg = resultv2.getMsg();
				if (e != null) {
					e.setCancelMessage(msg);
				} else {
					getView().showMessage(msg);
				}
				return true;
			}
		} else {
			LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("+HKZHSKFXOX",
					"ap_settlescheme", RequestContext.get().getCurrUserId());
			logger.info("result返回结果: \t" + result.getHasLicense());
			if (!result.getHasLicense()) {
				if (e != null) {
					e.setCancelMessage(result.getMsg());// 给个提示信息
				} else {
					getView().showMessage(result.getMsg());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Group checked by hasNoLicense for product versions "2.0" and "3.0".
	 */
	private static final Long groupId_v2 = 4L;
}
