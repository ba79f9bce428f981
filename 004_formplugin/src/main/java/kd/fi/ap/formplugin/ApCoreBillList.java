/*
 * Customizes a bill list that another form opens through a hyperlink, driven by custom parameters
 * on the form show parameter. The "isopenbyhyperlink" flag gates the hyperlink behaviour. On the
 * first filterContainerInit, setDefaultFilters rebuilds the common filter columns from
 * "commonfiltercolumns" through getOrCreateFilterColumn and setComboItems. Otherwise the columns
 * are cleared when "clearinitfilterflag" is true. setFilter swaps in the caller's query filters,
 * and beforeCreateListColumns switches decimal column summaries from "summarysetting". Clicking
 * sourcebillno opens the source bill read-only in a new tab.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.helper.FilterColumnHelper;
import kd.fi.ap.business.pojo.FilterColumnSetting;

/**
 * @Description 应付单据列表插件
 */
public class ApCoreBillList extends AbstractListPlugin {
    /**
     * True until the first filterContainerInit finishes, so preset filters are applied once; later
     * inits of the filter container keep what the user has changed.
     */
    private boolean isInit = true;

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // May be absent (null); only an explicit TRUE clears the common filters.
        Boolean clearinitfilterflag = (Boolean) this.getView().getFormShowParameter().getCustomParam("clearinitfilterflag");
        // A hyperlink opening wins on the first init even when the clear flag is also set; on
        // later inits such a form falls through to the clear branch.
        if (this.isOpenByHyperlink() && this.isInit) {
            this.setDefaultFilters(args);
        } else if(clearinitfilterflag != null && clearinitfilterflag.booleanValue()){
            args.getFilterContainerInitEvent().getCommonFilterColumns().clear();
        }

        // Reset after either branch so the preset columns are never rebuilt over the user's
        // choices.
        this.isInit = false;
    }

    protected void setDefaultFilters(FilterContainerInitArgs args) {
        // Raw maps converted by FilterColumnHelper.fromMap; when the parameter is absent, the
        // container's preset columns stay untouched.
        List<Map<String, Object>> commonFilterColumns = (List)this.getView().getFormShowParameter().getCustomParam("commonfiltercolumns");
        if (commonFilterColumns == null) {
            return;
        }

        // The container's own list, rebuilt in place at the end so the container sees the new
        // columns.
        List<FilterColumn> presetFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<FilterColumn> newFilterColumns = new ArrayList();
        List<FilterColumnSetting> filterColumnSettings = FilterColumnHelper.fromMap(commonFilterColumns);
        filterColumnSettings.forEach((setting) -> {
            // Reuses a matching preset column for append settings, otherwise builds a new one;
            // every resulting column is made mandatory and given the setting's default values.
            CommonFilterColumn filterColumn = (CommonFilterColumn)this.getOrCreateFilterColumn(setting, presetFilterColumns);
            this.setComboItems(filterColumn, setting);
            filterColumn.setMustInput(true);
            filterColumn.setDefaultValues(setting.getDefaultValues());
            newFilterColumns.add(filterColumn);
        });
        // Columns not produced from a setting are dropped, and the order follows the settings;
        // e.g. presets [org, date, status] with settings [date (append), asstact] leave [date,
        // asstact].
        presetFilterColumns.clear();
        presetFilterColumns.addAll(newFilterColumns);
    }

    /**
     * Pairs names and values by index, so the names list needs at least as many entries as the
     * values list. A value already present only gets its caption replaced; a new value is
     * appended, e.g. items {A} with values [A, B] and names [x, y] gives A captioned x plus a new
     * item B/y.
     */
    private void setComboItems(CommonFilterColumn filterColumn, FilterColumnSetting setting) {
        List<ComboItem> comboItemList = filterColumn.getComboItems();
        List<String> comboItemNames = setting.getComboItemNames();
        List<String> comboItemValus = setting.getComboItemValus();

        for(int i = 0; i < comboItemValus.size(); ++i) {
            boolean existItem = false;

            for (ComboItem comboItem : comboItemList) {
                if (comboItem.getValue().equals(comboItemValus.get(i))) {
                    comboItem.setCaption(new LocaleString(comboItemNames.get(i)));
                    existItem = true;
                    break;
                }
            }

            if (!existItem) {
                comboItemList.add(new ComboItem(new LocaleString(comboItemNames.get(i)), comboItemValus.get(i)));
            }
        }

    }

    /**
     * Existing columns are searched only for append settings, and the first column in list order
     * whose field name starts with the setting's field name wins; e.g. setting "org" matches a
     * preset "org.number".
     */
    private <T extends FilterColumn> T getOrCreateFilterColumn(FilterColumnSetting filterInfo, List<FilterColumn> columns) {
        CommonFilterColumn filterColumn;
        if (filterInfo.isAppend()) {
            for (FilterColumn column : columns) {
                String fieldName = column.getFieldName();
                if (fieldName.equals(filterInfo.getFieldName()) || fieldName.startsWith(filterInfo.getFieldName())) {
                    return (T) column;
                }
            }
        }

        // Reached for non-append settings or when no preset matched; date settings get a date
        // column flagged custom, and the field name also serves as the key.
        FilterColumnSetting.FilterType filterType = filterInfo.getFilterType();
        if (FilterColumnSetting.FilterType.DateFilterColumn == filterType) {
            filterColumn = new CommonDateFilterColumn();
            filterColumn.setCustom(true);
        } else {
            filterColumn = new CommonFilterColumn();
        }

        filterColumn.setFieldName(filterInfo.getFieldName());
        filterColumn.setKey(filterInfo.getFieldName());
        filterColumn.setCaption(new LocaleString(filterInfo.getCaption()));
        return (T) filterColumn;
    }

    /**
     * For hyperlink openings, the event's filters are replaced by the QFilters the caller placed
     * in the list filter parameter.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this.isOpenByHyperlink()) {
            ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            e.setQFilters(qFilters);
        }
    }

    /**
     * Absent or false both mean a normal opening.
     */
    protected boolean isOpenByHyperlink() {
        Boolean isDefaultOpen = (Boolean)this.getView().getFormShowParameter().getCustomParam("isopenbyhyperlink");
        if (isDefaultOpen != null) {
            return isDefaultOpen.booleanValue();
        } else {
            return false;
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (this.isOpenByHyperlink()) {
            // Maps list field keys to a flag: true sets summary to 1, false sets it to 0.
            Map<String, Boolean> summarySetting = (Map)this.getView().getFormShowParameter().getCustomParam("summarysetting");
            if (summarySetting != null) {
                List<IListColumn> listColumns = args.getListColumns();

                // Each key affects only the first column with that list field key, and only if it
                // is a DecimalListColumn; unknown keys are ignored.
                for (Map.Entry<String, Boolean> entry : summarySetting.entrySet()) {
                    for (IListColumn column : listColumns) {
                        if (entry.getKey().equals(column.getListFieldKey()) && column instanceof DecimalListColumn) {
                            DecimalListColumn decimalListColumn = (DecimalListColumn)column;
                            decimalListColumn.setSummary(entry.getValue() ? 1 : 0);
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * billno keeps the default hyperlink handling; sourcebillno cancels it and opens the source
     * bill instead.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillList billList;
        String entityKey;
        Object pk;
        if (fieldName.equals("billno")) {
            super.billListHyperLinkClick(args);
        } else if (fieldName.equals("sourcebillno")) {
            args.setCancel(true);
            billList = (BillList)args.getHyperLinkClickEvent().getSource();
            entityKey = billList.getEntityId();
            pk = billList.getFocusRowPkId();
            // Loads only the two source fields of the focused row; if no record is found, nothing
            // opens.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityKey, "sourcebilltype, sourcebillid");
            if (obj != null) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(obj.getString("sourcebilltype"));
                // The source bill id is read as a long and opened in view status in a new main tab
                // with the right flag set.
                parameter.setPkId(obj.getLong("sourcebillid"));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
            }
        }

    }
}
