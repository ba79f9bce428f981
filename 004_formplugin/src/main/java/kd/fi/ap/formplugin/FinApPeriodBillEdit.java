/*
 * Drives the edit form for opening payable bills, whose currency and dates come from the org's
 * payable initialisation, loaded by InitHelper under "ap_init". On a new bill, afterCreateNewData
 * builds the helper; if initialisation has a start date and is not finished, it prefills currency,
 * rate and dates, otherwise it hides the toolbar and sets onlyExit. afterBindData and
 * afterCopyData reuse or rebuild the helper, then set date limits or reset dates. fillToolBar then
 * picks the visible buttons from the bill status. The init and onlyExit fields carry state between
 * these events.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 期初应付单编辑界面
 */
public class FinApPeriodBillEdit extends AbstractBillPlugIn {

    /**
     * Initialisation helper for the bill's org, built in createNewModel, afterCopyData or
     * creatInit; bindData, createByInit and checkInit assume it is already set.
     */
    private InitHelper init;

    /**
     * Once true, fillToolBar returns right after hiding every button, so later binds cannot show
     * them again.
     */
    private boolean onlyExit = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        createNewModel();
        getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 期初单据
        if ((Boolean) this.getModel().getValue("isperiod")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (ObjectUtils.isEmpty(org))
                return;

            if (init == null)
                creatInit();
            bindData();
            fillToolBar();
        }
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        // Without a start date no limits are set. Otherwise the business date may not pass the
        // date that DateUtils.getLastDay derives from the start date, which is the same date
        // createByInit writes. The expected due date may not precede the business date as bound.
        if (init.getStartDate() == null)
            return;

        Date startDate = init.getStartDate();
        Date lastDay = DateUtils.getLastDay(startDate, 1);

        DateEdit bizdate = (DateEdit) getControl("bizdate");
        bizdate.setMaxDate(lastDay);

        DateEdit date = (DateEdit) getControl("premduedate");
        date.setMinDate((Date) this.getModel().getValue("bizdate"));
    }

    /**
     * 获取初始化帮助类实例
     */
    private void creatInit() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (ObjectUtils.isEmpty(org))
            return;

        long orgId = (Long) org.getPkValue();
        init = new InitHelper(orgId, "ap_init");
    }

    /**
     * 新建模型处理
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();

        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org the user is warned and nothing is prefilled: no helper is built and the
        // toolbar is left as is.
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。",
                    "ApFinCoreBillEdit_3", "fi-ap-formplugin", new Object[0]));
            return;
        }

        long orgId = (long) org.getPkValue();
        // 期初单据
        if ((Boolean) model.getValue("isperiod")) {
            init = new InitHelper(orgId, "ap_init");

            // 初始化开关为false不让新增
            if (checkInit(org)) {
                // 按照初始化化处理
                this.createByInit();

                // The pay org defaults to the bill's own org only when it is still empty and that
                // org, reloaded from cache, has fisbankroll set.
                if (EmptyUtils.isEmpty(this.getModel().getValue("payorg"))) {
                    DynamicObject payorg = BusinessDataServiceHelper.loadSingleFromCache(orgId,
                            org.getDynamicObjectType());
                    if (payorg.getBoolean("fisbankroll"))
                        this.getModel().setValue("payorg", payorg);
                }
                fillToolBar();
            } else {
                // 按钮方式处理
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                        "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher",
                        "bar_save4writeoff", "bar_collect"});
                // With these buttons hidden and onlyExit set, the later fillToolBar call from
                // afterBindData keeps the form locked.
                onlyExit = true;
            }
        }
    }

    /**
     * 按照初始化数据新增
     */
    private void createByInit() {
        // 币别,本位币等
        DynamicObject cur = this.init.getStandardCurrency();
        // Document and base currency are both the standard currency, so the rate is fixed at 1.
        this.getModel().setValue("currency", cur.getPkValue());
        this.getModel().setValue("basecurrency", cur.getPkValue());
        this.getModel().setValue("exchangerate", 1);
        this.getModel().setValue("exratetable", this.init.getExrateTable().getPkValue());

        // 填充日期
        Date startDate = this.init.getStartDate();
        // All header dates get this one derived date and plan row 0 copies the header due date, so
        // a new opening bill starts with every date equal.
        Date lastDay = DateUtils.getLastDay(startDate, 1);

        // 取业务日期
        this.getModel().setValue("bizdate", lastDay);
        // 到期日
        this.getModel().setValue("duedate", lastDay);
        // 汇率日期
        this.getModel().setValue("exratedate", lastDay);
        // 前结款日
        this.getModel().setValue("termsdate", lastDay);
        // 预计到期日
        this.getModel().setValue("premduedate", lastDay);
        // 到期日
        this.getModel().setValue("planduedate", this.getModel().getValue("duedate"), 0);

        // 入账日期
        BookDateHelper.setBookDate(this.getModel(), false);
    }

    /**
     * 检查初始化信息
     *
     * @param org 业务组织
     * @return true/false, true:可以新增期初单据,false:未进行初始化设置或已经初始化完成
     */
    private boolean checkInit(DynamicObject org) {
        // Checked in order: no start date means initialisation was never set up, and a finished
        // initialisation forbids new opening bills. Each case shows an error naming the org and
        // returns false.
        if (ObjectUtils.isEmpty(this.init.getStartDate())) {
            // 组织:%s没有进行初始化设置，请维护！
            String msg = ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！",
                    "FinApPeriodBillEdit_0", "fi-ap-formplugin", new Object[]{
                            org.getLocaleString("name").getLocaleValue()
                    });
            this.getView().showErrorNotification(msg);
            return false;
        }

        boolean isFinishInit = init.isFinishInit();
        if (isFinishInit) {
            // 组织：%s已经初始化完成，不能新增期初单据！
            String msg = ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！",
                    "FinApPeriodBillEdit_2", "fi-ap-formplugin", new Object[]{
                            org.getLocaleString("name").getLocaleValue()
                    });
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IBillModel model = (IBillModel) this.getModel();
        // 期初单据
        if ((Boolean) model.getValue("isperiod")) {
            // A copied opening bill gets a helper for its org, and its rate, business and booking
            // dates are reset to the derived date, replacing the copied values.
            DynamicObject org = (DynamicObject) model.getValue("org");
            long orgId = (long) org.getPkValue();
            // 获取初始化帮助类实例
            init = new InitHelper(orgId, "ap_init");

            Date startDate = init.getStartDate();
            Date lastDay = DateUtils.getLastDay(startDate, 1);

            // 汇率日期
            model.setValue("exratedate", lastDay);
            // 取业务日期
            model.setValue("bizdate", lastDay);
            // 入账日期
            BookDateHelper.setBookDate(model, false);

            //应付单到期日为空填为业务日期
            if (EmptyUtils.isEmpty(model.getValue("duedate"))) {
                model.setValue("duedate", lastDay);
            }
            // Every plan row takes the header due date, whether copied or filled with the derived
            // date when empty; a copy with three plan rows gets it on rows 0, 1 and 2.
            int count = model.getEntryRowCount("planentity");
            for (int i = 0; i < count; i++) {
                model.setValue("planduedate", model.getValue("duedate"), i);
            }

            // Copying after initialisation has finished keeps the copied data but hides the
            // editing buttons, names the org and sets onlyExit.
            if (init.isFinishInit()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                        "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher"});

                // 组织:%s已经初始化完成，不能复制期初单据！
                String msg = ResManager.loadKDString("组织:%s已经初始化完成，不能复制期初单据！",
                        "FinApPeriodBillEdit_1", "fi-ap-formplugin",
                        new Object[]{
                                org.getLocaleString("name").getLocaleValue()
                        });

                this.getView().showErrorNotification(msg);
                onlyExit = true;
                return;
            }
        }

    }

    /**
     * 按钮控制
     */
    private void fillToolBar() {
        // Hides every managed button first, then re-shows buttons by status; later setVisible
        // calls override earlier ones, and with onlyExit set nothing is shown again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_save4writeoff",
                "bar_freeze", "bar_unfreeze"});
        if (onlyExit)
            return;
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_new", "bar_track"});
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Saved bills show the editing set. For an opening bill in SUBMIT status, new, submit and
        // unsubmit end visible, while track is hidden again along with audit and more. Audited
        // bills show voucher, unaudit and track, and an audited opening bill also loses new.
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_submitandnew"});
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_unsubmit"});
            if ((Boolean) this.getModel().getValue("isperiod")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_track", "bar_more"});
            }

        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_generatevoucher"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_unaudit"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_track"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_unaudit"});
            if ((Boolean) this.getModel().getValue("isperiod")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
            }
        }
        //已勾销
        if ((Boolean) this.getModel().getValue("iswrittenoff")) {
            // A written-off bill loses submit and unaudit in any status, and opening bills never
            // show assign.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unaudit"});
        }
        if ((Boolean) this.getModel().getValue("isperiod")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_assign"});
        }
    }
}
