/*
 * Shows and edits how the fields of a balance entity map to the fields of a journal entity, using
 * the BalJouMapper picked by the "app" field. Each time the grid is rebuilt, initData clears
 * entryentity and loads the journal entity's properties into the shared "journalfield" combo. It
 * then adds one row per eligible balance property, pre-filled with the mapped journal field, the
 * calculation type (relation) and the formula. The grid is rebuilt when new data is created, when
 * "app" changes and when refresh is clicked, so rows the user edited but did not save are lost
 * each time.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.balance.BalJouMapper;
import kd.fi.arapcommon.balance.BalJouMappingInfo;

public class BalJouMapperEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are registered, but click below acts only on refresh.
        addClickListeners("save", "refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form opens with a filled grid, built from whatever "app" value the new data
        // already holds.
        initData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing app changes which mapper and which entities apply, so the whole grid is rebuilt
        // from scratch.
        if("app".equals(key)){
            initData();
        }
    }

    private void initData(){
        // Every call appends one row per balance field, so the entry must be emptied first or rows
        // would pile up.
        getModel().deleteEntryData("entryentity");
        // isAp is true only when app is exactly "ap"; any other value, null included, picks the
        // other mapper.
        BalJouMapper mapper = BalJouMapper.getMapper(isAp());
        List<String> fields = new ArrayList<>();
        // set journal fields
        MainEntityType journalDataEntityType = MetadataServiceHelper.getDataEntityType(mapper.getJournalEntityKey());
        DataEntityPropertyCollection journalProps = journalDataEntityType.getProperties();
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty prop : journalProps)
        {
            LocaleString displayName = prop.getDisplayName();
            // A property with no display name is left out of the combo and also out of fields, so
            // it can't serve as a same-name default.
            if (displayName == null)
                continue;
            // The label pairs the shown name with the key, e.g. display "Amount" for property
            // "amount" gives "Amount(amount)", while the stored combo value stays "amount".
            LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + prop.getName() + ")");
            items.add(new ComboItem(dis, prop.getName()));
            fields.add(prop.getName());
        }
        ComboEdit balanceCombo = (ComboEdit)getControl("journalfield");
        // The items are set before any row is filled, so the journalfield values set below match
        // existing combo entries.
        balanceCombo.setComboItems(items);
        MainEntityType balanceDataEntityType = MetadataServiceHelper.getDataEntityType(mapper.getBalanceEntityKey());
        DataEntityPropertyCollection balanceProps = balanceDataEntityType.getProperties();
        //需要忽略的字段
        List<String> ignoreFields = getBalanceIgnoreFields();
        for (IDataEntityProperty prop : balanceProps)
        {
            String balanceField = prop.getName();
            if(ignoreFields.contains(balanceField)){
                continue;
            }
            LocaleString displayName = prop.getDisplayName();
            if (displayName == null) {
                continue;
            }
            // The returned index points at the new row, so each setValue below writes only to that
            // row.
            int rowIndex = getModel().createNewEntryRow("entryentity");
            getModel().setValue("balancedisplayfield", displayName.getLocaleValue() + "(" + balanceField + ")", rowIndex);
            getModel().setValue("balancefield", balanceField, rowIndex);
            String journalField = mapper.getJournalField(balanceField);
            // A configured mapping always wins. Without one, a balance field "org" maps to the
            // journal's "org" only if the journal has a displayable "org" property, and stays
            // blank otherwise.
            if (ObjectUtils.isEmpty(journalField)) {
                // 无映射时，流水中有同名字段则默认映射到同名字段
                if(fields.contains(balanceField)){
                    getModel().setValue("journalfield", balanceField, rowIndex);
                }
            } else {
                getModel().setValue("journalfield", journalField, rowIndex);
            }
            // set default
            BalJouMappingInfo.CalculateType calculateType = mapper.getCalculateType(balanceField);
            // 未配置计算类型时，金额字段取SUM，其余取DIMENSION
            if (calculateType == null) {
                if (prop instanceof AmountProp) {
                    getModel().setValue("relation", BalJouMappingInfo.CalculateType.SUM.toString(), rowIndex);
                } else {
                    getModel().setValue("relation", BalJouMappingInfo.CalculateType.DIMENSION.toString(), rowIndex);
                }
            } else {
                // The relation column stores the enum constant's string form, for configured and
                // default types alike.
                getModel().setValue("relation", calculateType.toString(), rowIndex);
            }

            // The formula is copied from the mapper for this balance field with no check.
            getModel().setValue("formula", mapper.getFormula(balanceField), rowIndex);
        }
    }

    /**
     * Bookkeeping fields such as id, bill number, status and audit columns are kept out of the
     * mapping grid.
     */
    private List<String> getBalanceIgnoreFields() {
        List<String> ignoreFields = new ArrayList<>();
        ignoreFields.add("id");
        ignoreFields.add("creator");
        ignoreFields.add("billno");
        ignoreFields.add("billstatus");
        ignoreFields.add("modifier");
        ignoreFields.add("auditor");
        ignoreFields.add("modifytime");
        ignoreFields.add("auditdate");
        ignoreFields.add("createtime");
        ignoreFields.add("appname");
        ignoreFields.add("startdate");
        ignoreFields.add("stopdate");
        ignoreFields.add("closeid");
        return ignoreFields;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Refresh reloads the mapper's saved settings and drops any edits in the grid.
        if ("refresh".equals(key)) {
            initData();
        }
    }

    private boolean isAp() {
        // Putting the literal first means a null app gives false, which picks the non-AP mapper,
        // instead of throwing.
        return "ap".equals(this.getModel().getValue("app"));
    }

}
