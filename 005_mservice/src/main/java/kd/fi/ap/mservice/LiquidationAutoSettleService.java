/*
 * Auto-settles a liquidation document as the assistant side against the payable bills its entries
 * were generated from. The main side is rejected outright. The main bills are loaded from the
 * entries' sourcebillid values, and the scheme is flagged for liquidation settling restricted to
 * BOTP links. The bills are then handed to LiquidationSettleService with the AUTO settle type.
 */
package kd.fi.ap.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class LiquidationAutoSettleService extends AbsAutoSettleService {
    private LiquidationSettleService settleService = new LiquidationSettleService();

    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // A bill that has already produced a liquidation document cannot start settlement as the
        // main side, so this always throws, with the bill number in the message.
        if (isMain) {
            String billNo = obj.getString("billno");
            throw new KDBizException(
                    ResManager.loadKDString("%s:单据已经生成清算单，不能发起结算！", "LiquidationAutoSettleService_0", "fi-ap-mservice",
                            new Object[]{billNo}));
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        // The incoming document is the only assistant bill in the settlement.
        DynamicObject[] assts = new DynamicObject[]{obj};
        DynamicObject[] mains = getMainObjs(obj, scheme);
        this.settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    @Override
    protected void unSettle4Main(DynamicObject[] objs) {
    }

    private DynamicObject[] getMainObjs(DynamicObject asst, SettleSchemeVO scheme) {
        // A set removes duplicate source ids, e.g. entries pointing at bills 5, 5 and 7 load bills
        // {5, 7} once each.
        Set<Long> souBillIdSet = new HashSet<>();
        DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            long sourBillId = entry.getLong("sourcebillid");
            souBillIdSet.add(sourBillId);
        }
        if (souBillIdSet != null && souBillIdSet.size() > 0) {
            QFilter[] filter = {new QFilter("id", QCP.in, souBillIdSet)};
            DynamicObject[] mainBills = FinApBillHandleHelper.load(filter);
            // Scheme flags are set only when source ids exist; a document with no entries throws
            // instead.
            scheme.setLiquidateSettle(true);
            scheme.setOnlyByBotp(true);
            return mainBills;
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("数据错误，找不到清算单与财务应付单的关联关系！", "LiquidationAutoSettleService_1", "fi-ap-mservice", new Object[0]));
        }
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // The settle template is chosen by the factory from the settle relation.
        return SettleServiceFactory.getService(settleRelation);
    }
}
