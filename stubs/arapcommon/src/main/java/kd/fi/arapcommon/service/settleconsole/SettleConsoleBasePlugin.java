// Stand-in for the AR/AP module's base of the settle console: one tab per settle relation (tab control "tabap"); the toolbar item "bar_settle" settles automatically the audited bills of the org ("org") of the tab's two sides, main bills dated up to "bizdate" and assistant bills up to "asst_bizdate", through the application's settle service of the relation (the platform's dispatch), and "bar_viewrecord" shows the settle records it made.
package kd.fi.arapcommon.service.settleconsole;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * The tabs and their bills: appaysettle payables and payments ("ApPaySettleService"), apself
 * payables on both sides ("apself"), payself payments on both sides ("payself"), payrecsettle
 * payments and receipts ("PayRecSettleService"); on the self relations the bills with a positive
 * open amount are the main side and those with a negative one the assistant side. The other tabs
 * have no automatic settlement. A payable's open amount is its detail rows' "unsettleamt", another
 * bill's its "entry" rows' "e_unsettledamt".
 */
public abstract class SettleConsoleBasePlugin extends AbstractFormPlugin implements TabSelectListener {

    /** The main entity of the application's own bills (e.g. ap_finapbill). */
    protected abstract String getEntityName();

    /** The entity of the application's initial settings (e.g. ap_init). */
    protected abstract String getInitEntityName();

    /** The entity of the settle records the settlement makes. */
    protected abstract String getSettleRecordEntity();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /** The login org when it has started the application, else the first org that has; today as both dates. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject init : QueryServiceHelper.query(getInitEntityName(), "org",
            new QFilter[] {QFilter.isNotNull("startdate")}, "org")) {
            orgIds.add(init.getLong("org"));
        }
        long loginOrgId = RequestContext.get().getOrgId();
        if (!orgIds.isEmpty()) {
            this.getModel().setValue("org", orgIds.contains(loginOrgId) ? loginOrgId : orgIds.get(0));
        }
        this.getModel().setValue("bizdate", new Date());
        this.getModel().setValue("asst_bizdate", new Date());
        this.getPageCache().put("settlerelation", "appaysettle");
    }

    /** Keeps the chosen tab's settle relation. */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        this.getPageCache().put("settlerelation", evt.getTabKey());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_settle".equals(evt.getItemKey())) {
            settle();
        } else if ("bar_viewrecord".equals(evt.getItemKey())) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(getSettleRecordEntity());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String ids = this.getPageCache().get("settlerecordids");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",
                ids == null ? new ArrayList<>() : JSON.parseArray(ids, Object.class)));
            this.getView().showForm(parameter);
        }
    }

    /** Settles the tab's bills and says how many settle records were made. */
    protected void settle() {
        String relation = this.getPageCache().get("settlerelation");
        String[] sides = sides(relation == null ? "appaysettle" : relation);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (sides == null || org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前结算关系不支持自动结算。",
                "SettleConsoleBasePlugin_0", "fi-arapcommon"));
            return;
        }
        List<DynamicObject> mainBills = bills(sides[0], org, (Date) this.getModel().getValue("bizdate"));
        List<DynamicObject> asstBills = bills(sides[1], org, (Date) this.getModel().getValue("asst_bizdate"));
        if (sides[0].equals(sides[1])) {
            mainBills.removeIf(bill -> openAmount(bill).signum() <= 0);
            asstBills.removeIf(bill -> openAmount(bill).signum() >= 0);
        }
        if (mainBills.isEmpty() || asstBills.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可以结算的单据。",
                "SettleConsoleBasePlugin_1", "fi-arapcommon"));
            return;
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setSettleDate(new Date());
        try {
            DispatchServiceHelper.invokeBizService("fi", "ap", sides[2], "settle", mainBills.toArray(new DynamicObject[0]),
                asstBills.toArray(new DynamicObject[0]), scheme, SettleTypeEnum.AUTO.getValue());
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        this.getPageCache().put("settlerecordids", JSON.toJSONString(scheme.getRecordPks()));
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("结算完成，共生成%s条结算记录。",
            "SettleConsoleBasePlugin_2", "fi-arapcommon"), scheme.getRecordPks().size()));
    }

    /** The main entity, the assistant entity and the settle service of the relation; null for none. */
    private String[] sides(String relation) {
        switch (relation) {
            case "appaysettle":
                return new String[] {getEntityName(), "cas_paybill", "ApPaySettleService"};
            case "apself":
                return new String[] {getEntityName(), getEntityName(), "apself"};
            case "payself":
                return new String[] {"cas_paybill", "cas_paybill", "payself"};
            case "payrecsettle":
                return new String[] {"cas_paybill", "cas_recbill", "PayRecSettleService"};
            default:
                return null;
        }
    }

    private static List<DynamicObject> bills(String entity, DynamicObject org, Date upTo) {
        QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("org", "=", org.getPkValue()));
        if (upTo != null) {
            filter.and(new QFilter("bizdate", "<=", upTo));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, null,
            new QFilter[] {filter}, "billno")) {
            if (openAmount(bill).signum() != 0) {
                bills.add(bill);
            }
        }
        return bills;
    }

    private static BigDecimal openAmount(DynamicObject bill) {
        boolean payable = "ap_finapbill".equals(bill.getDataEntityType().getName());
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(payable ? "detailentry" : "entry")) {
            amount = amount.add(row.getBigDecimal(payable ? "unsettleamt" : "e_unsettledamt"));
        }
        return amount;
    }
}
