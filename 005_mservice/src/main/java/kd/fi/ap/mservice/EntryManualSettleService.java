/*
 * Turns rows selected on the manual settlement screen into settlement value objects and passes
 * them, with a scheme marked as manual, to the entry settlement service of one relation. Main rows
 * are read by plain field names and assistant rows by the same names with the asst_ prefix.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 手工结算：手工结算界面选中的主方行（billtype、id、entryid、cursettleamt）与辅方行（asst_ 开头的同名字段）
 * 以本次结算金额交给结算关系的分录结算服务结算；结算金额不能超过分录已存的未结算金额
 */
public class EntryManualSettleService implements IManualSettleService {

    /**
     * The relation's entry settlement service that does the matching and write-back; it is given
     * at construction and never replaced.
     */
    private final AbstractEntrySettleService service;

    /**
     * @param service 结算关系的分录结算服务
     */
    EntryManualSettleService(AbstractEntrySettleService service) {
        this.service = service;
    }

    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        // The scheme marks the run as a manual settle and takes over the screen's cross-currency
        // choice and settle date.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        Date settleDate = manualParam.getSettleDate();
        scheme.setSettleDate(settleDate);
        // The same converter serves both sides, and only the field prefix differs.
        service.settleByVO(toVOs(mainRows, ""), toVOs(asstRows, "asst_"), scheme, SettleTypeEnum.MANUAL.getValue());
    }

    private static List<BillSettleVO> toVOs(DynamicObject[] rows, String prefix) {
        List<BillSettleVO> vos = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Rows with a zero current settle amount are dropped. If every row is zero, an empty
            // list is passed on.
            if (row.getBigDecimal(prefix + "cursettleamt").signum() != 0) {
                vos.add(new BillSettleVO(row.getString(prefix + "billtype"), row.getLong(prefix + "id"),
                        row.getLong(prefix + "entryid"), row.getBigDecimal(prefix + "cursettleamt")));
            }
        }
        return vos;
    }
}
