/*
 * Drives the edit form of opening (period) payable bills, tying each bill to the payables
 * initialization of its settlement organization. On a new bill, createNewModel loads an InitHelper
 * for the org and fills currency, rate and date defaults from it. It hides the toolbar when the
 * org has no initialization start date or has already finished initialization. afterBindData later
 * caps the business date and shows buttons by bill status, and afterCopyData repeats the
 * initialization lookup and date reset for copied bills. The init and onlyExit fields carry state
 * between these events, and once onlyExit is set, fillToolBar no longer shows buttons.
 */
package kd.fi.ap.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.field.DateEdit;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 期初应付单编辑器
 */
public class BusApPeriodBillEdit extends AbstractBillPlugIn {

    /**
     * Initialization settings of the bill's organization for "ap_init". Built on create or copy,
     * or lazily in afterBindData when the form opens an existing bill.
     */
    private InitHelper init;

    /**
     * Set once the toolbar has been hidden because the org is uninitialized or already finished;
     * while true, fillToolBar leaves every button as it is.
     */
    private boolean onlyExit = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before billsrctype is set, so even a bill blocked by the initialization checks is
        // still marked as manually created.
        this.createNewModel();
        this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An InitHelper without an init id means the org has no initialization record, so neither
        // the date cap nor the toolbar buttons are applied.
        if (!ObjectUtils.isEmpty(this.init) && ObjectUtils.isEmpty(this.init.getInitId())) {
            return;
        }
        if (!(Boolean) this.getModel().getValue("isPeriod")) {
            return;
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            // init is still null when an existing bill is opened, because only create and copy
            // build it.
            if (this.init == null) {
                this.creatInit();
            }
            this.bindData();
            this.fillToolBar();
        }

    }

    /**
     * 根据单据状态显示工具栏按钮
     */
    private void fillToolBar() {
        if (onlyExit) {
            return;
        }
        // Only the submit and save states make extra buttons visible; any other status leaves the
        // toolbar as configured.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");

        if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit");
        }

        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setEnable(Boolean.TRUE, "bar_submit");
        }
    }

    /**
     * 业务日期最大只能选到初始化开始日期的前一天
     */
    private void bindData() {
        if (this.init.getStartDate() == null) {
            return;
        }
        Date startDate = this.init.getStartDate();
        // The same derived date that createByInit and afterCopyData write into bizdate, so a
        // defaulted bill sits exactly on the cap.
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        DateEdit bizdate = this.getControl("bizdate");
        bizdate.setMaxDate(lastDay);
    }

    /**
     * 创建初始化
     */
    private void creatInit() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The org primary key is cast to long, so org must be non-null here; afterBindData checks
        // this before calling.
        long orgId = (long) org.getPkValue();
        this.init = new InitHelper(orgId, "ap_init");

    }

    /**
     * 新建期初单据，判断组织是否已初始化设置、是否已完成初始化，来设置工具栏状态
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3", "fi-ap-formplugin", new Object[]{}));
            return;
        }
        long orgId = (long) org.getPkValue();
        // Non-period bills skip every initialization check and default.
        if ((Boolean) model.getValue("isPeriod")) {
            this.init = new InitHelper(orgId, "ap_init");
            if (ObjectUtils.isEmpty(this.init.getStartDate())) {
                String msg = ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "BusApPeriodBillEdit_0", "fi-ap-formplugin",
                        new Object[] { org.getLocaleString("name").getLocaleValue() });
                this.getView().showErrorNotification(msg);
                this.getView().setVisible(Boolean.FALSE, "bar_new",
                        "bar_save", "bar_submit", "bar_unsubmit",
                        "bar_submitandnew", "bar_del", "bar_print",
                        "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher",
                        "bar_save4woff");
                // Keeps fillToolBar from making save or submit visible again when the data is
                // bound.
                this.onlyExit = true;
                return;
            }
            // Defaults are filled before the finish check, so a finished org still gets a
            // populated bill while its toolbar is hidden.
            this.createByInit();
            boolean isFinishInit = this.init.isFinishInit();
            if (isFinishInit) {
                String msg = ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！", "BusApPeriodBillEdit_2", "fi-ap-formplugin",
                        new Object[] { org.getLocaleString("name").getLocaleValue() });
                this.getView().showErrorNotification(msg);
                this.getView().setVisible(Boolean.FALSE, "bar_new",
                        "bar_save", "bar_submit", "bar_unsubmit",
                        "bar_submitandnew", "bar_del", "bar_print",
                        "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher",
                        "bar_save4woff");
                this.onlyExit = true;
            }
        }

    }

    /**
     * 根据基本配置信息，初始化默认值
     */
    private void createByInit() {

        DynamicObject cur = this.init.getStandardCurrency();
        this.getModel().setValue("currency", cur.getPkValue());
        this.getModel().setValue("basecurrency", cur.getPkValue());
        // Settlement and base currency are both the standard currency, so the rate is set to 1.
        this.getModel().setValue("exchangerate", 1);
        this.getModel().setValue("exratetable", this.init.getExrateTable().getPkValue());
        Date startDate = this.init.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);
        this.getModel().setValue("bizdate", lastDay);
        this.getModel().setValue("duedate", lastDay);
        this.getModel().setValue("exratedate", lastDay);
        BookDateHelper.setBookDate(this.getModel(), false);
        this.getView().setVisible(Boolean.TRUE, "bar_save");

    }

    /**
     * 期初单据复制之后，重置业务日期和汇率日期，并校验是否已完成初始化
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IBillModel model = (IBillModel) this.getModel();
        if ((Boolean) model.getValue("isPeriod")) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Unlike afterBindData, this path does not check org for null before reading its
            // primary key.
            long orgId = (long) org.getPkValue();
            this.init = new InitHelper(orgId, "ap_init");
            Date startDate = this.init.getStartDate();
            Date lastDay = DateUtils.getLastDay(startDate, 1);
            this.getModel().setValue("bizdate", lastDay);
            this.getModel().setValue("exratedate", lastDay);
            BookDateHelper.setBookDate(this.getModel(), false);
            // A due date carried over by the copy is kept; only an empty one is reset to the
            // derived date.
            if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
                this.getModel().setValue("duedate", lastDay);
            }
            if (this.init.isFinishInit()) {
                this.getView().setVisible(Boolean.FALSE, "bar_new",
                        "bar_save", "bar_submit", "bar_unsubmit",
                        "bar_submitandnew", "bar_del", "bar_print",
                        "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher");
                String msg = ResManager.loadKDString("组织:%s已经初始化完成，不能复制期初单据！", "BusApPeriodBillEdit_4", "fi-ap-formplugin",
                        new Object[] { org.getLocaleString("name").getLocaleValue() });
                this.getView().showErrorNotification(msg);
                this.onlyExit = true;
            }
        }

    }

}
