package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Auto-settlement of a payable made from another payable (an adjust, transfer or retention bill,
 * marked by its flag field) against that source payable. The source is always the main side.
 * Started from the new bill (isMain false), its source bills are found through the header
 * (sourcebilltype, sourcebillid) and the detail rows (e_sourcebillid); started from a source
 * bill (isMain true), its audited new bills of the kind are settled.
 */
abstract class AbstractSrcBillAutoSettleService extends AbsAutoSettleService {

    protected static final String FINAPBILL = "ap_finapbill";

    /**
     * @return 结算关系
     */
    protected abstract String getSettleRelation();

    /**
     * @return 标识由源单生成的单据的字段，如 isadjust
     */
    protected abstract String getFlagField();

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        DynamicObject[] mains;
        DynamicObject[] assts;
        if (isMain) {
            // Started from the source payable: it is the main side and the made-from bills are the
            // assistants. With none, nothing settles.
            mains = new DynamicObject[]{obj};
            assts = loadTargetBills(obj);
            if (assts.length == 0) {
                return;
            }
        } else {
            // Started from the new bill: loadSourceBills throws when no source payable is found.
            mains = loadSourceBills(obj);
            assts = new DynamicObject[]{obj};
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setOnlyByBotp(true);
        // Always an automatic settlement, with the service for this settle relation.
        this.getSettleService(getSettleRelation()).settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    /**
     * The settlements are undone by unsettling their records, not through this service.
     */
    @Override
    protected void unSettle4Main(DynamicObject[] objs) {
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }

    private DynamicObject[] loadSourceBills(DynamicObject bill) {
        Set<Long> sourceIds = new HashSet<>(4);
        // The header counts only when its source type is a payable and the id is set. Row ids
        // below are taken without checking a type, and the set drops duplicates.
        if (FINAPBILL.equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") != 0) {
            sourceIds.add(bill.getLong("sourcebillid"));
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
            if (entry.getLong("e_sourcebillid") != 0) {
                sourceIds.add(entry.getLong("e_sourcebillid"));
            }
        }
        // No query is run for an empty set, which leads straight to the exception.
        DynamicObject[] sources = sourceIds.isEmpty() ? new DynamicObject[0]
                : FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", QCP.in, sourceIds)});
        if (sources.length == 0) {
            throw new KDBizException(ResManager.loadKDString("%s：找不到源财务应付单，不能自动结算。",
                    "AbstractSrcBillAutoSettleService_0", "fi-ap-mservice", bill.getString("billno")));
        }
        return sources;
    }

    private DynamicObject[] loadTargetBills(DynamicObject bill) {
        // Only audited bills with the flag set whose header names this bill as source are found.
        // Rows that point here through e_sourcebillid alone are not searched.
        QFilter filter = new QFilter("sourcebilltype", QCP.equals, FINAPBILL);
        filter.and(new QFilter("sourcebillid", QCP.equals, bill.getLong("id")));
        filter.and(new QFilter(getFlagField(), QCP.equals, Boolean.TRUE));
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        return FinApBillHandleHelper.load(new QFilter[]{filter});
    }
}
