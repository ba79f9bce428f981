/*
 * Supplies the payable-side entity keys to the shared RPA settle log report and handles clicks on
 * its summary panels. The base class reads the map returned by rpaSttleEntityMap. For each panel,
 * click opens the inherited settle record list over ap_settlerecord, using settle relation codes
 * that depend on which panel was clicked.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.fi.arapcommon.form.BaseRPASettleLogList;

/**
 * 应付智能核销核销日志单据报表插件
 *
 */
public class ApRPASettleLogList extends BaseRPASettleLogList {

    /**
     * The base class looks up each key; the values name the payable log, finance bill, payment
     * bill, scheme and settle record entities.
     */
    @Override
    protected Map<String, String> rpaSttleEntityMap() {
        Map<String, String> rpaSettleMap = new HashMap<>(8);
        rpaSettleMap.put("rpaSttleLogEntity", "ap_rpa_settlelog");
        rpaSettleMap.put("finBillEntity", "ap_finapbill");
        rpaSettleMap.put("casBillEntity", "cas_paybill");
        rpaSettleMap.put("schemeBillEntity", "ap_rpa_settlescheme");
        rpaSettleMap.put("settleRecord", "ap_settlerecord");
        return rpaSettleMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control  source = (Control)evt.getSource();
        String key = source.getKey();
        // Stays empty for the settle panels, so those panels pass an empty relation list.
        String settleRelations= "";
        switch (key) {
            case "finnum_panel"://财务单据
            case "finamt_panel":
                settleRelations= "appaysettle,aparsettle,apself,liqsettle,aprecsettle";
                openSettleRecordList(settleRelations,"ap_settlerecord");
                break;
            case "casnum_panel"://付款单
            case "casamt_panel":
                settleRelations= "appaysettle,payself,payrecsettle";
                openSettleRecordList(settleRelations,"ap_settlerecord");
                break;
            case "settlenum_panel"://核销单据
            case "settleamt_panel":
                openSettleRecordList(settleRelations,"ap_settlerecord");
                break;
            case "font_refresh":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
}
