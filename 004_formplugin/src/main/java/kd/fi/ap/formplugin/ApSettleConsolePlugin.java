/*
 * Configures the payable settle console and keeps the captions of its two business-date filter
 * controls in line with the bill types being settled. The base plugin receives the finance bill,
 * opening-balance and settle record entity keys. afterBindData sets a default pair of forms, and
 * tabSelected picks a main and an assistant form id for each settlement tab. setBizDateName loads
 * each form's metadata, and setCaption copies that form's bizdate filter caption onto the bizdate
 * control, the asst_bizdate control or both.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.DateEdit;
import kd.fi.arapcommon.service.settleconsole.SettleConsoleBasePlugin;

/**
 * 应付核销核销台
 *
 */
public class ApSettleConsolePlugin extends SettleConsoleBasePlugin {

    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    protected String getInitEntityName() {
        return "ap_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Uses the same pair as the appaysettle tab, so the captions are right before any tab is
        // clicked.
        setBizDateName("ap_finapbill", "cas_paybill");

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
        String key = evt.getTabKey();
        switch (key) {
            case "appaysettle":  //应付付款协同
                setBizDateName("ap_finapbill", "cas_paybill");
                break;
            case "aparsettle":   //应付应收协同
                setBizDateName("ap_finapbill", "ar_finarbill");
                break;
            case "payrecsettle": //付款收款协同
                setBizDateName("cas_paybill", "cas_recbill");
                break;
            // Here the receipt bill is passed as the main form and the payment bill as the
            // assistant.
            case "aprecsettle": //应付收款协同
                setBizDateName("cas_recbill", "cas_paybill");
                break;
            case "apself":   //应付内部协同
                setBizDateName("ap_finapbill", "ap_finapbill");
                break;
            case "payself":  //付款单内部协同
                setBizDateName("cas_paybill", "cas_paybill");
                break;
            default:
                break;
        }
    }

    protected void setBizDateName(String mainFormId, String astFormId) {

        // When both sides are the same bill type, one metadata lookup sets both captions;
        // otherwise the main and assistant captions each come from their own entity.
        if (mainFormId.equals(astFormId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            setCaption(entityType, true, true);
        } else {
            // 主字段
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
            setCaption(entityType, true, false);

            // 辅字段
            MainEntityType asstEntityType = EntityMetadataCache.getDataEntityType(astFormId);
            setCaption(asstEntityType, false, true);
        }
    }

    protected void setCaption(MainEntityType entityType, boolean isMain, boolean isAsst) {
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
        for (FilterField field : filterFields) {
            // Only the bizdate filter field is used; if the entity has none, no caption changes.
            if (!"bizdate".equals(field.getFullFieldName())) {
                continue;
            }
            String mainFiledCaption = field.getCaption().getLocaleValue();
            DateEdit mainEdit = this.getControl("bizdate");
            if (isMain) {
                mainEdit.setCaption(new LocaleString(mainFiledCaption));
            }

            DateEdit asstEdit = this.getControl("asst_bizdate");
            if (isAsst) {
                asstEdit.setCaption(new LocaleString(mainFiledCaption));
            }

            // Stops at the first bizdate match.
            break;
        }
    }
}
