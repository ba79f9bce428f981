/*
 * Drives a settlement extension setup form, in which each clickable picker builds a field tree
 * from the entity named in the form's "number" field and opens a modal select-field or condition
 * dialog. The clicked control's key is passed as the close-callback action id, and closedCallBack
 * uses it to choose which grid and which columns receive the result. For the current row, the
 * result is written as the chosen key, its full caption and, for some grids, whether the field
 * lies in the header or an entry. afterBindData, propertyChanged and beforeDeleteRow lock preset
 * rows, clear dependent values and hide parts of the form by bill type. "number" must be filled
 * before any picker opens, and each receive helper resolves the metadata from it again.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.arapcommon.util.EmptyUtils;

public class SettleExtSettingEdit extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

        // These five keys are the ones click() branches on, and each also returns as the action id
        // in closedCallBack, so a new picker needs a branch in both methods.
        this.addClickListeners(new String[]{"frunconditiondesc"});
        this.addClickListeners(new String[]{"e_fieldkey"});

        this.addClickListeners(new String[]{"e_billkey"});
        this.addClickListeners(new String[]{"e_record_billkey"});
        this.addClickListeners(new String[]{"e_record_settlekey"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Copies the saved condition value into the clickable description on every bind. This
        // setValue fires propertyChanged for "frunconditiondesc", which clears frunconditionvalue
        // only when the copied text is blank.
        getModel().setValue("frunconditiondesc", getModel().getValue("frunconditionvalue"));

        String number = (String) getModel().getValue("number");
        if (!StringUtils.isEmpty(number)) {
            // For these two bill numbers the first AP tab page is hidden and "tabpageap1" is
            // activated. The early return also skips the preset-row locking below.
            if ("ap_paidbill".equals(number) || "ar_receivedbill".equals(number)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap"});
                Tab tab = this.getControl("tabap");
                tab.activeTab("tabpageap1");
                return;
            } else if ("ap_finapbill".equals(number) || "ar_finarbill".equals(number) || "ar_baddebtlossbill".equals(number)) {
                // These three bill types hide only the match-field column, and their preset rows
                // are still locked by the loops below.
                this.getView().setVisible(Boolean.FALSE, new String[]{"e_matchfieldkey"});
            }

            int rowCount = getModel().getEntryRowCount("entry_settle_filter");
            for (int i = 0; i < rowCount; i++) {
                // 系统预制的结算过滤单据，不可删除，不可修改
                Boolean sysPreset = (Boolean) getModel().getValue("e_sys_preset", i);
                if (sysPreset) {
                    // Only the match-field cell of a preset filter row is disabled here. Deleting
                    // such a row is refused separately in beforeDeleteRow.
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"e_matchfieldkey"});
                }
            }

            int recordCount = getModel().getEntryRowCount("entry_settle_record");
            for (int i = 0; i < recordCount; i++) {
                // 系统预制的结算过滤字段，不可删除，不可修改
                Boolean sysPreset = (Boolean) getModel().getValue("e_record_syspreset", i);
                if (sysPreset) {
                    // Both key cells of a preset record row are disabled, which pairs with the
                    // delete guard for entry_settle_record in beforeDeleteRow.
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"e_record_billkey", "e_record_settlekey"});
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // 结算条件
        if ("frunconditiondesc".equalsIgnoreCase(key)) {
            // 同步清空
            String desc = (String) this.getView().getModel().getValue("frunconditiondesc");
            // Blanking the description also drops the stored condition, so no old condition stays
            // behind. A non-blank edit leaves the stored value as it is.
            if (StringUtils.isBlank(desc))
                this.getView().getModel().setValue("frunconditionvalue", null);
        } else if ("e_record_settlekey".equalsIgnoreCase(key)) {
            // 结算对象加载前判断单据属性不为空
            int rowIndex = getModel().getEntryCurrentRowIndex("entry_settle_record");
            // The row is taken as the grid's focused row, so the check assumes the edited cell
            // sits on that row.
            Object billKey = getModel().getValue("e_record_billkey", rowIndex);
            // Only a tip is shown, and the settle key just entered is kept.
            if (StringUtils.isBlank(billKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写对应行的单据属性标识！", "SettleExtSettingEdit_0", "fi-ap-formplugin", new Object[0]));
            }
        } else if ("e_record_billkey".equalsIgnoreCase(key)) {
            // 单据属性修改后同步情况，结算对象需要重选
            int rowIndex = getModel().getEntryCurrentRowIndex("entry_settle_record");
            // The settle-key tree in click() is built from this row's bill property, so changing
            // that property always clears the settle key. That setValue fires propertyChanged
            // again for e_record_settlekey.
            getModel().setValue("e_record_settlekey", null, rowIndex);
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        // 系统预制数据不可删除
        if ("entry_settle_filter".equals(e.getEntryProp().getName())) {
            // Every row being deleted, as read from the event, is checked.
            // Deletion is refused if any of them is preset.
            for (int rowIndex : e.getRowIndexs()) {
                Boolean sysPreset = (Boolean) getModel().getValue("e_sys_preset", rowIndex);
                if (sysPreset) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u522a\u9664\u7cfb\u7edf\u9884\u7f6e\u7684\u6570\u636e", "SettleExtSettingEdit_1", "fi-ap-formplugin", new Object[0]));
                    // Cancelling stops the whole delete, so in a multi-row delete nothing is
                    // removed if even one row is preset. The break shows the tip only once.
                    e.setCancel(true);
                    break;
                }
            }
        }

        // 系统预制数据不可删除
        if ("entry_settle_record".equals(e.getEntryProp().getName())) {
            // Same guard as above for the record grid, driven by e_record_syspreset.
            for (int rowIndex : e.getRowIndexs()) {
                Boolean sysPreset = (Boolean) getModel().getValue("e_record_syspreset", rowIndex);
                if (sysPreset) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u522a\u9664\u7cfb\u7edf\u9884\u7f6e\u7684\u6570\u636e", "SettleExtSettingEdit_1", "fi-ap-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        String number = (String) getModel().getValue("number");
        // Every branch below needs the entity named by "number", so a blank number ends the click
        // with a tip before any metadata lookup.
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写编码！", "SettleExtSettingEdit_2", "fi-ap-formplugin", new Object[0]));
            return;
        }
        // The code assumes "number" names a main entity registered in the metadata cache.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);

        if ("frunconditiondesc".equals(key)) {
            // 关联条件设置
            LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("frunconditionvalue");
            // Reads the current condition JSON through the large text control's tag field, so the
            // dialog opens showing the formula already saved.
            String conditionJson = (String) this.getModel().getValue(largeTextEdit.getTagFieldKey());
            // 构造条件树参数
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            // The same tree-building steps (primary key included, serialized to JSON) are repeated
            // for the match-field and record bill-key pickers below.
            parameter.setIncludePKField(true);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            // Passing false for onlyHeadFields lets the condition use entry fields as well as
            // header fields. The control key becomes the callback action id.
            showConditionForm(conditionJson, mainType.getName(), false, fldNodes, key);
        } else if ("e_fieldkey".equals(key)) {
            // 匹配字段设置
            // 构造选择字段树参数
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.setIncludePKField(true);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            showSelectFieldForm(srcBillNode, key);
        } else if ("e_billkey".equals(key)) {
            // 源头单据
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
            showSelectFieldForm(srcBillNode, key);
        } else if ("e_record_billkey".equals(key)) {
            // 单据属性标识
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.setIncludePKField(true);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            showSelectFieldForm(srcBillNode, key);
        } else if ("e_record_settlekey".equals(key)) {
            int rowIndex = getModel().getEntryCurrentRowIndex("entry_settle_record");
            String value = (String) getModel().getValue("e_record_billkey", rowIndex);
            if (StringUtils.isBlank(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写对应行的单据属性标识！", "SettleExtSettingEdit_0", "fi-ap-formplugin", new Object[0]));
                return;
            }
            // 根据body中字段单据属性字段映射到对应单据选择
            IDataEntityProperty targetProperty = mainType.findProperty(value);
            // 根据单据编码判断对应的结算对象 默认为应付结算对象
            String settleRecordType = "ap_settlerecord";
            // Example: number "cas_recbill" selects "ar_settlerecord", while "ap_finapbill", or
            // any number not listed here, keeps "ap_settlerecord".
            if ("ar_finarbill".equals(number) || "cas_recbill".equals(number) || "ar_baddebtlossbill".equals(number) ||
                    "ar_receivedbill".equals(number) || "ar_liquidation".equals(number))
                settleRecordType = "ar_settlerecord";
            MainEntityType settleMainType = EntityMetadataCache.getDataEntityType(settleRecordType);
            HashSet<String> selectedEntity = new HashSet<>();
            // Only the settle-record entity itself is placed in the selected-entity set passed to
            // the tree build.
            selectedEntity.add(settleMainType.getName());
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(settleMainType, selectedEntity, targetProperty);
            parameter.setIncludePKField(true);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            showSelectFieldForm(srcBillNode, key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A blank return value makes every receive helper below write nothing, so a dialog closed
        // without a choice leaves the row unchanged.
        String returnData = (String) closedCallBackEvent.getReturnData();

        LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("frunconditionvalue");

        if ("frunconditiondesc".equals(actionId)) {
            // An empty entry key tells receiveCondition the target fields are on the header.
            receiveCondition(returnData, "", "frunconditionvalue", largeTextEdit.getTagFieldKey(), "frunconditiondesc");
        } else if ("e_fieldkey".equals(actionId)) {
            receiveBillName(returnData, "entry_settle_filter", "e_fieldkey", "e_fieldkeyname");
        } else if ("e_billkey".equals(actionId)) {
            // Source-bill rows store a key that getFieldKey may prefix with its entry, and their
            // place column is set to head, entry, detailentry or planentry.
            receiveBillNameOrField(returnData, "entry_settle_list", "e_billkey", "e_billkeyname");
            receiveListKeyPlace(returnData, "entry_settle_list", "e_billkey", "e_billkey_keyplace");
        } else if ("e_record_billkey".equals(actionId)) {
            // Record bill-key rows store the raw returned key with its caption, and their place
            // column is set to head or entry.
            receiveBillName(returnData, "entry_settle_record", "e_record_billkey", "e_record_billkeyname");
            receiveKeyPlace(returnData, "entry_settle_record", "e_record_billkey", "e_record_keyplace");
        } else if ("e_record_settlekey".equals(actionId)) {
            // 结算对象标识
            int rowIndex = getModel().getEntryCurrentRowIndex("entry_settle_record");
            // The settle key is stored exactly as returned, without a caption column.
            if (!StringUtils.isBlank(returnData))
                getModel().setValue("e_record_settlekey", returnData, rowIndex);
        }
    }


    private boolean isEntryField(MainEntityType mainType, String key) {
        // 直接获取主实体属性对象
        DynamicProperty property = (DynamicProperty) mainType.getProperty(key.split("\\.")[0]);
        if (property != null) {
            return false;
        }
        return true;
    }

    private void receiveKeyPlace(String returnData, String entryKey, String key, String keyName) {
        String number = (String) getModel().getValue("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);

        int row = getModel().getEntryCurrentRowIndex(entryKey);

        if (!StringUtils.isBlank(returnData)) {
            // Writes "entry" or "head" into the place column of the grid's current row, using the
            // same row rule as receiveBillName.
            if (isEntryField(mainType, returnData))  // 单据体
                getModel().setValue(keyName, "entry", row);
            else  // 单据头
                getModel().setValue(keyName, "head", row);
        }
    }

    private void receiveListKeyPlace(String returnData, String entryKey, String key, String keyName) {
        String number = (String) getModel().getValue("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);

        int row = getModel().getEntryCurrentRowIndex(entryKey);

        if (!StringUtils.isBlank(returnData)) {
            if (isEntryField(mainType, returnData)) { // 单据体
                // 应收/应付单单据体有两个 应收/应付单据体、计划匹配单据体
                if ("ar_finarbill".equals(number) || "ap_finapbill".equals(number)) {
                    String filedKey = getFieldKey(mainType, number, returnData);
                    // A "detailentry" or "entry" prefix maps to "detailentry", and "planentity"
                    // maps to "planentry". A key with neither prefix writes nothing and leaves the
                    // old place value.
                    if (filedKey.startsWith("detailentry") || filedKey.startsWith("entry"))
                        getModel().setValue(keyName, "detailentry", row);
                    if (filedKey.startsWith("planentity")) { // 计划匹配单据体
                        getModel().setValue(keyName, "planentry", row);
                    }
                } else {
                    // Other bill types have a single entry, recorded as "entry".
                    getModel().setValue(keyName, "entry", row);
                }
            } else { // 单据头
                getModel().setValue(keyName, "head", row);
            }
        }
    }

    private void receiveBillName(String returnData, String entryKey, String key, String keyName) {
        // 获取当前行数据
        String number = (String) getModel().getValue("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);

        int row = getModel().getEntryCurrentRowIndex(entryKey);

        if (!StringUtils.isBlank(returnData)) {
            // The key and its caption are written as a pair into the current row. The caption is
            // built from the full dotted key against the main type.
            getModel().setValue(key, returnData, row);
            getModel().setValue(keyName, EntityParseHelper.buildPropFullCaption(mainType, returnData), row);
        }
    }

    private void receiveBillNameOrField(String returnData, String entryKey, String key, String keyName) {
        // 获取当前行数据
        String number = (String) getModel().getValue("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);

        int row = getModel().getEntryCurrentRowIndex(entryKey);

        if (!StringUtils.isBlank(returnData)) {
            // 使用这种方式 还要继续区分是否是主实体的属性
            getModel().setValue(key, getFieldKey(mainType, number, returnData), row);
            getModel().setValue(keyName, EntityParseHelper.buildPropFullCaption(mainType, returnData), row);
        }
    }

    /**
     * 例：其它应收单 这个界面选择源头单据是应收退款时
     * 页面返回的字段标识是receivebillid
     * 但是子表的单据类型字段标识是detailentry.receivebillid
     */
    private String getFieldKey(MainEntityType mainType, String number, String returnData) {
        String key = returnData;

        // Only the first segment is looked up. When its property has a parent whose string form
        // differs from "number", the parent is prepended. Example: "receivebillid" under
        // detailentry becomes "detailentry.receivebillid". If the property is not found or its
        // parent matches "number", returnData is returned unchanged.
        String prefixField = returnData.split("\\.")[0];
        IDataEntityProperty property = mainType.findProperty(prefixField);
        if (property != null && EmptyUtils.isNotEmpty(property.getParent())) {
            if (!number.equals(property.getParent().toString()))
                key = String.format("%s.%s", property.getParent(), returnData);
        }

        return key;
    }

    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String tagFidKey, String descFldKey) {
        // 判断控件是在单据头还是单据体
        if (StringUtils.isNotBlank(conditionJson)) {
            // The JSON is parsed only to get its expression description, and nothing is written
            // unless the entry key is blank (header case).
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            if (StringUtils.isBlank(entryEntityKey)) {
                // 单据头
                // 控件赋值
                getModel().setValue(tagFidKey, conditionJson);
                // The raw JSON goes to the tag field and the full description to conditionFldKey.
                // The description field is capped at 255 characters, so a 300-character
                // description is stored as its first 255.
                getModel().setValue(conditionFldKey, condition.getExprDesc());
                // 关联条件说明
                if (condition.getExprDesc().length() > 255)
                    getModel().setValue(descFldKey, condition.getExprDesc().substring(0, 255));
                else
                    getModel().setValue(descFldKey, condition.getExprDesc());
            }
        }
    }

    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The source control key becomes the action id that closedCallBack dispatches on. The tree
        // is passed as JSON under "treenodes".
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        // The head-only flag travels as the string "true" or "false" because custom params are
        // passed here as strings.
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

}
