/*
 * Backs the edit form of an AP matching scheme. It seeds a default set of match-field entry rows
 * and lets the user build an applicability condition over ap_invoice fields in a modal condition
 * form. It also opens a schedule form that sets up periodic execution of the scheme. Each modal
 * form is opened with a close-callback action id (applicabilitydesc or newshedule), and
 * closedCallBack routes the result by that id: condition results go through receiveCondition into
 * the model, and schedule results go through newScheduleCloseCallBack. The first three entry rows
 * are locked against editing after create, load and disable, and beforeDoOperation refuses to
 * delete them.
 */
package kd.fi.ap.formplugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.MatchSchemeExecuteTaskParam;

public class ApMatchSchemeEdit extends AbstractBillPlugIn {
    /**
     * Field and control keys. applicability is a large text control: its tag field holds the
     * condition JSON and its own value holds the full description. applicabilitydesc is the
     * clickable description field and also the action id of the condition form's callback.
     */
    public static final String APPLICABILITY = "applicability";
    public static final String APPLICABILITYDESC = "applicabilitydesc";
    public static final String EXCEPLAN = "exceplan";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on these three controls never reach click().
        addClickListeners(APPLICABILITY, APPLICABILITYDESC,EXCEPLAN); // 注册点击事件
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill starts with the default match rows, and the first three of them are locked.
        setMatchField();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (APPLICABILITYDESC.equals(key)) {
            // The ap_invoice property tree is serialized to JSON and sent as the condition form's
            // field tree, so that form offers invoice fields.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("ap_invoice");
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
            String fldNodes = SerializationUtils.toJsonString(srcBillNode);
            LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl(APPLICABILITY);
            // The stored condition JSON is read from the large text's tag field, so the condition
            // form opens showing the current condition.
            String conditionJson = (String) getModel().getValue(largeTextEdit.getTagFieldKey());
            // Passing false for onlyHeadFields lets the form offer entry fields as well. The click
            // key becomes the callback action id that closedCallBack checks.
            showConditionForm(conditionJson, mainType.getName(), false, fldNodes, key);
        }else if(EXCEPLAN.equals(key)){
            showExcePlanPage();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = getModel();
        // Copies the stored description into the clickable field, then applies the default rows
        // and the row locks.
        model.setValue(APPLICABILITYDESC, model.getValue(APPLICABILITY));
        setMatchField();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String key = operate.getOperateKey();
        getModel();

        // Rows 0 to 2 hold the preset org, supplier and material match fields from setMatchField.
        // If the first selected index is one of them, the delete is cancelled and a tip is shown.
        if ("deleteentry".equals(key)){
            EntryGrid control = (EntryGrid)getControl("entry");
            int[] selectRow = control.getSelectRows();
            if (selectRow.length > 0 && (selectRow[0] ==0 ||selectRow[0] ==1 ||selectRow[0] ==2)){
                getView().showTipNotification(ResManager.loadKDString("严格匹配字段不允许删除。", "ApMatchSchemeEdit_0", "fi-ap-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (APPLICABILITYDESC.equals(actionId)) {
            // The condition form returns its condition as a JSON string. receiveCondition ignores
            // a blank string.
            String returnData = (String) closedCallBackEvent.getReturnData();
            setFilterValueByReturnData(returnData, actionId, APPLICABILITY);
        }else if("newshedule".equals(actionId)) {
            // The schedule form returns the schedule record as a DynamicObject.
            DynamicObject scheduleInfo = (DynamicObject) closedCallBackEvent.getReturnData();
            this.newScheduleCloseCallBack(scheduleInfo);
        }
    }
    /**
     * Looks up the large text's tag field and treats the action id as the key of the short
     * description field. The empty entry key selects header-level handling.
     */
    private void setFilterValueByReturnData(String returnData, String actionId, String largeTextNumber) {
        LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl(largeTextNumber);
        this.receiveCondition(returnData, "", largeTextNumber, largeTextEdit.getTagFieldKey(), actionId);
    }


    /**
     * For a non-blank JSON and an empty entry key, it stores the JSON in tagFidKey, the full
     * expression description in conditionFldKey, and at most 255 characters of it in descFldKey.
     * For example, a 300-character description is cut to its first 255 characters in descFldKey,
     * while conditionFldKey keeps all 300. A blank JSON or a non-empty entry key leaves the model
     * unchanged.
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String tagFidKey, String descFldKey) {
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            if (StringUtils.isBlank(entryEntityKey)) {
                this.getModel().setValue(tagFidKey, conditionJson);
                this.getModel().setValue(conditionFldKey, condition.getExprDesc());
                if (condition.getExprDesc().length() > 255) {
                    this.getModel().setValue(descFldKey, condition.getExprDesc().substring(0, 255));
                } else {
                    this.getModel().setValue(descFldKey, condition.getExprDesc());
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // When the user clears the description field, the stored JSON and the full description are
        // cleared too, so no condition is left behind. Only the first change in the change set is
        // checked.
        if (APPLICABILITYDESC.equals(key)) {
            ChangeData[] changeData = e.getChangeSet();
            Object newValue = changeData[0].getNewValue();
            if (StringUtils.isBlank(newValue)) {
                LargeTextEdit largeTextEdit = (LargeTextEdit) getView().getControl(APPLICABILITY);
                String tagFieldKey = largeTextEdit.getTagFieldKey();
                getModel().setValue(tagFieldKey,"");
                getModel().setValue(APPLICABILITY,"");
            }
        }
    }

    /**
     * Opens the condition form as a modal. onlyheadfield is sent as the string "true" or "false",
     * and sourceCtrlKey becomes the callback action id.
     */
    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");            // 单据条件表单
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);               // 实体标识
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put("treenodes", fieldNodes);          // 左侧字段树
        showParameter.setCloseCallBack(
                new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
       // After a disable operation, the three preset rows are locked again, the same way
       // setMatchField locks them.
       if("disable".equals(operateKey)){
           getView().setEnable(Boolean.FALSE, 0, "isforce", "matchfield", "mappingfield");
           getView().setEnable(Boolean.FALSE, 1, "isforce", "matchfield", "mappingfield");
           getView().setEnable(Boolean.FALSE, 2, "isforce", "matchfield", "mappingfield");
       }
    }



    /**
     * Only when the entry is empty, it creates five rows. Each row gets a matchfield and
     * mappingfield pair, is non-forced and is marked preset: org with billentry.entrysettleorg,
     * receivablessupp with supplier, entry.material with billentry.material, entry.measureunit
     * with billentry.unit, and entry.taxrateid with billentry.taxrateid.
     */
    private void setMatchField(){
        IDataModel model = getModel();
        // This row object, built from the entry's own type, is passed as the template for the five
        // new rows.
        DynamicObject entryData = new DynamicObject(model.getEntryEntity("entry").getDynamicObjectType());
        if (ObjectUtils.isEmpty(model.getEntryEntity("entry"))) {
            // 创建新的分录
            model.batchCreateNewEntryRow("entry", entryData, 5);
            model.setValue("matchfield", "org", 0);
            model.setValue("isforce", Boolean.FALSE, 0);
            model.setValue("ispreset", Boolean.TRUE, 0);
            model.setValue("mappingfield", "billentry.entrysettleorg", 0);
            model.setValue("matchfield", "receivablessupp", 1);
            model.setValue("isforce", Boolean.FALSE, 1);
            model.setValue("ispreset", Boolean.TRUE, 1);
            model.setValue("mappingfield", "supplier", 1);
            model.setValue("matchfield", "entry.material", 2);
            model.setValue("isforce", Boolean.FALSE, 2);
            model.setValue("ispreset", Boolean.TRUE, 2);
            model.setValue("mappingfield", "billentry.material", 2);
            model.setValue("matchfield", "entry.measureunit", 3);
            model.setValue("isforce", Boolean.FALSE, 3);
            model.setValue("ispreset", Boolean.TRUE, 3);
            model.setValue("mappingfield", "billentry.unit", 3);
            model.setValue("matchfield", "entry.taxrateid", 4);
            model.setValue("isforce", Boolean.FALSE, 4);
            model.setValue("ispreset", Boolean.TRUE, 4);
            model.setValue("mappingfield", "billentry.taxrateid", 4);

        }
        // The lock runs on every call, including loaded bills whose rows already exist. Rows 3 and
        // 4 stay editable.
        getView().setEnable(Boolean.FALSE, 0, "isforce","matchfield","mappingfield");
        getView().setEnable(Boolean.FALSE, 1, "isforce","matchfield","mappingfield");
        getView().setEnable(Boolean.FALSE, 2, "isforce","matchfield","mappingfield");
    }

    private void showExcePlanPage() {
        IBillModel billmodel = (IBillModel) this.getModel();
        // An unsaved bill has no id yet. One is generated from the entity's table alias and set on
        // the data entity, so the task parameter below can refer to this scheme.
        long id = (Long) billmodel.getValue("id");
        if (StringUtils.isBlank((Long) id) || id == 0L) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sch_schedule");
        String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
        // An existing plan id opens that schedule for editing. Otherwise a new schedule is
        // created, prefilled with the execution task's parameters.
        if (scheduleId != null && scheduleId.trim().length() != 0) {
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
            // The task parameter holds this bill's id and the app key "ap", serialized to JSON for
            // the scheduler.
            MatchSchemeExecuteTaskParam param = new MatchSchemeExecuteTaskParam(Collections.singletonList(id),"ap");
            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(param));
            parameter.setCustomParam("taskclassname", "kd.fi.arapcommon.task.MatchSchemeExecuteTask");
            parameter.setCustomParam("taskname",
                    ResManager.loadKDString("发票匹配方案执行计划",
                            "ApMatchSchemeEdit_1", "fi-ap-formplugin",
                            new Object[0]));
            // The current milliseconds are appended so that each new task number differs, for
            // example ap_matchexec followed by the current milliseconds.
            parameter.setCustomParam("tasknumber", "ap_matchexec" + System.currentTimeMillis());
            DynamicObject executor = (DynamicObject)billmodel.getValue("executor");
            // The executor is passed only when one is set on the bill.
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        }

        // These parameters apply to both the edit and the new-schedule cases. The newshedule
        // action id sends the result to newScheduleCloseCallBack.
        parameter.setCustomParam("taskappnumber", "ap");
        parameter.setCustomParam("taskdefineid", this.getExecClassName("ap"));
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
        StyleCss css1 = new StyleCss();
        css1.setWidth("1000");
        css1.setHeight("700");
        parameter.getOpenStyle().setInlineStyleCss(css1);
        this.getView().showForm(parameter);
    }


    /**
     * Returns the id of the sch_taskdefine record whose class is MatchSchemeExecuteTask for this
     * app, taking the first match when there are several. If there is none, it saves a new
     * definition and returns the new id. So the definition is created once per app and reused
     * afterwards. For example, appId "ap" creates number "ApMatxhSchemeExceTask-ap".
     */
    private String getExecClassName(String appId) {
        QFilter filter = new QFilter("classname", "=", "kd.fi.arapcommon.task.MatchSchemeExecuteTask");
        filter.and("appid", "=", appId);
        DynamicObject[] taskDefines = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        String taskdefineid;
        if (null != taskDefines && taskDefines.length > 0) {
            taskdefineid = taskDefines[0].getString("id");
        } else {
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("appid", appId);
            taskDyn.set("name", ResManager.loadKDString("发票匹配方案调度作业", "ApMatchSchemeEdit_2",
                    "fi-ap-formplugin", new Object[0]));
            taskDyn.set("number", "ApMatxhSchemeExceTask-" + appId);
            taskDyn.set("classname", "kd.fi.arapcommon.task.MatchSchemeExecuteTask");
            DynamicObject[] result = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{taskDyn});
            taskdefineid = result[0].getString("id");
        }

        return taskdefineid;
    }


    /**
     * 新增页面关闭操作回调
     *
     * @param scheduleInfo 执行计划信息
     */
    private void newScheduleCloseCallBack(DynamicObject scheduleInfo) {
        // A null result leaves the plan id and the plan description unchanged.
        if (scheduleInfo != null) {
            String planid = (String)scheduleInfo.get("id");
            this.getModel().setValue("sheduleplanid", planid);
            String txtdesc = (String)scheduleInfo.get("txtdesc");
            // Texts longer than 153 characters are cut to their first 150 characters plus "...".
            // For example, a 200-character text becomes 153 characters, and a 153-character text
            // is kept whole.
            if (StringUtils.isNotEmpty(txtdesc) && txtdesc.length() > 153) {
                txtdesc = txtdesc.substring(0, 150) + "...";
            }

            this.getModel().setValue("exceplan", txtdesc);
        }

    }

}
