/*
 * Runs a data upgrade of payable initialization records when the "upgrade" list operation
 * finishes. It first deletes ap_init records whose organization is not among the loaded bos_org
 * records. It then loads records whose period type is empty or zero. Unfinished ones without a
 * start date are deleted; the rest get a period type and matching start and current periods and
 * are saved in one batch. Period lookups go through getPeriodByDate, which finds the bd_period of
 * the given type whose date range contains the date.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApInitList4Upgrade extends AbstractListPlugin {
    /**
     * Loads every field that setInit reads or sets, so the records can be saved without reloading.
     */
    private static String selector = "id, org, standardcurrency, exratetable, periodtype, startperiod, curperiod, startdate, currentdate, isfinishinit";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        AbstractOperate op = (AbstractOperate)e.getSource();
        String key = op.getOperateKey();
        // The match is exact and case-sensitive, unlike the lowercased keys in the list plugin.
        if ("upgrade" .equals(key)) {
            upgrade();
        }
    }

    private void upgrade() {
        // Deleting first keeps records of removed organizations out of the upgrade pass.
        delNotExistOrg();
        doUpgrade();
    }

    /**
     * 删除组织已经不存在的初始化数据
     */
    private void delNotExistOrg() {
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", null);
        List<Object> orgPks = orgMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Filters for records whose org is not in the full list of organization keys loaded from
        // cache.
        QFilter qFilter = new QFilter("org", "not in", orgPks);
        DynamicObject[] inits = BusinessDataServiceHelper.load("ap_init", "id", new QFilter[] {qFilter});
        Map<Object, DynamicObject> initMap = BusinessDataServiceHelper.loadFromCache("ap_init", "id", new QFilter[] {qFilter});
        // The loaded array only decides whether anything is deleted; the keys come from the cached
        // map built with the same filter.
        if (!ObjectUtils.isEmpty(inits)) {
            Object[] pks = initMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ap_init"), pks);
        }
    }

    private void doUpgrade() {
        // A null or zero period type marks a record as not yet upgraded; the load is sorted by
        // isfinishinit.
        QFilter filter = QFilter.isNull("periodtype");
        filter.or(new QFilter("periodtype", "=", 0));
        DynamicObject[] inits = BusinessDataServiceHelper.load("ap_init", selector, new QFilter[]{filter}, "isfinishinit");
        if (inits.length > 0) {
            List<DynamicObject> updateInits = new ArrayList<>();
            List<Object> delPks = new ArrayList<>();
            for (DynamicObject init : inits) {
                // Finished records are always updated; unfinished ones are updated only when they
                // have a start date, otherwise deleted.
                if (init.getBoolean("isfinishinit")) {
                    updateInits.add(this.setInit(init));
                } else {
                    // 未结束初始化的，若未设置开始日期，则删除
                    if (ObjectUtils.isEmpty(init.getDate("startdate"))) {
                        delPks.add(init.getPkValue());
                    } else {
                        updateInits.add(this.setInit(init));
                    }
                }
            }
            // Deletions run before the save, and the success tip and refresh follow even when only
            // deletions happened.
            if (!delPks.isEmpty()) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ap_init"), delPks.toArray());
            }
            if (!updateInits.isEmpty()) {
                SaveServiceHelper.save(updateInits.toArray(new DynamicObject[]{}));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("数据升级成功！", "ApInitList4Upgrade_0", "fi-ap-formplugin", new Object[0]));
            ((ListView)this.getView()).refresh();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据！", "ApInitList4Upgrade_1", "fi-ap-formplugin", new Object[0]));
        }
    }

    /**
     * 设置周期类型及开始、当前会计期间
     */
    private DynamicObject setInit(DynamicObject init) {
        // Fallback order: the record's own period type, then type id 1 from cache, then the first
        // value of the cached bd_period_type map; if all are empty the record is returned
        // unchanged.
        DynamicObject periodtype = init.getDynamicObject("periodtype");
        // 升级时，周期类型即使为空也可以升级，需兼容处理
        if (periodtype == null) {
            // 取默认周期类型
            periodtype = BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_period_type");
            if (periodtype == null) {
                Map<Object, DynamicObject> bdPeriodTypeMap = BusinessDataServiceHelper.loadFromCache("bd_period_type", "id, number", null);
                if (!ObjectUtils.isEmpty(bdPeriodTypeMap)) {
                    // 取第一个
                    DynamicObject[] dys = bdPeriodTypeMap.values().toArray(new DynamicObject[]{});
                    periodtype = dys[0];
                }
            }
        }
        if (!ObjectUtils.isEmpty(periodtype)) {
            init.set("periodtype", periodtype);
            Date startdate = init.getDate("startdate");
            Date currentdate = init.getDate("currentdate");
            // The same period type id drives both the start and current period lookups.
            long pkValue = periodtype.getLong("id");
            DynamicObject periodByDate = this.getPeriodByDate(pkValue, startdate);
            // When no period covers the start date, the existing start period is kept.
            if (periodByDate != null) {
                init.set("startperiod", periodByDate);
            }
            // 若开始日期和当前日期不一样，则设置当前日期的会计期间，未结束初始化情况下，可能存在未选当前期间，
            // 所以要判空，兼容这个数据错误的情况
            if (!ObjectUtils.isEmpty(currentdate) && startdate.getTime() != currentdate.getTime()) {
                // 根据当前日期取会计期间
                DynamicObject curPeriod = this.getPeriodByDate(pkValue, currentdate);
                // The current period follows the current date only when that date exists and
                // differs from the start date; if no period covers it, the lookup returns null and
                // the field is cleared.
                init.set("curperiod", curPeriod);
            } else {
                // Equal dates or a missing current date: a finished record takes the start period
                // as current, an unfinished one has it cleared.
                if (init.getBoolean("isfinishinit")) {
                    // 结束初始化的等于开始会计期间
                    init.set("curperiod", init.getDynamicObject("startperiod"));
                } else {
                    // 未结束初始化的，取消设置当前会计期间
                    init.set("curperiod", null);
                }
            }
        }
        return init;
    }

    /**
     * 根据某个日期获取所在的会计期间
     *
     * @param date 某一日期
     */
    private DynamicObject getPeriodByDate(long periodTypeId, Date date) {
        // The three filters apply together with inclusive bounds, so a date equal to a period's
        // begin or end date still matches that period.
        QFilter[] filters = new QFilter[] {new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date), new QFilter("periodtype", "=", periodTypeId)};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }
}
