/*
 * Checks journals, repairs them and rebuilds journals and balances for the organisations chosen in
 * "org", from the chosen date onward, for the app type in "app". The checkjournal, rebuildbalance
 * and rebuildjournal buttons go through click, and the repair toolbar item goes through itemClick.
 * checkJournal fills errorentry with one row per problem found. repair then works through those
 * rows by error type and clears the grid when done. Each check and rebuild first calls
 * requireOrgNotNull, which throws and stops the action when no organisation is selected.
 */
package kd.fi.ap.formplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.journal.CheckJournalService;
import kd.fi.arapcommon.journal.JournalCheckResult;
import kd.fi.arapcommon.journal.JournalRebuildService;
import kd.fi.arapcommon.journal.JournalService;

/**
 * @Description 余额重算表单
 */
public class BalanceRebuildFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // repair is also added as a click listener, but the switch in click has no repair case;
        // the action runs only through the toolbar item.
        addClickListeners("checkjournal", "rebuildbalance", "rebuildjournal", "repair");
        Toolbar control = (Toolbar) getControl("advcontoolbarap");
        // Without this listener, itemClick is never called and repair cannot run.
        control.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("repair".equals(itemKey))
            this.repair();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "checkjournal":
                this.checkJournal();
                break;
            case "rebuildbalance":
                this.rebuildBalance();
                break;
            case "rebuildjournal":
                this.rebuildJournal();
                break;
            default:
                break;
        }
    }

    //重建流水数据
    private void repair() {
        // The rows come from the last checkJournal run; each row's errortype decides what is done
        // with its bill type and number.
        DynamicObjectCollection errorEntry = getModel().getEntryEntity("errorentry");
        JournalService journalService = new JournalService();
        for (DynamicObject errRow : errorEntry) {
            String errType = errRow.getString("errortype");
            String entityKey = errRow.getString("billtype");
            String billno = errRow.getString("billno");
            // No journal: the bill with this number is loaded with only its id, and journals are
            // generated and saved for it.
            if ("NoJournal".equals(errType)) {

                QFilter[] filters = new QFilter[]{
                        new QFilter("billno", "=", billno)
                };
                // load bill
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id", filters);
                journalService.pushAndSaveJournals(bills);

            } else if ("RepetitiveJournals".equals(errType)) {
                QFilter[] filters = new QFilter[]{
                        new QFilter("billno", "=", billno)
                };
                // load bill
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, "id", filters);
                journalService.deleteJournals(bills);
                journalService.pushAndSaveJournals(bills);

            } else if ("NoSourceBill".equals(errType)) {
                // For this error type the billno column holds a journal id and billtype holds the
                // journal entity key. A value that isn't numeric throws NumberFormatException,
                // which stops the remaining rows and leaves the grid as it was.
                long journalId = Long.parseLong(billno);
                QFilter[] filters = new QFilter[]{
                        new QFilter("id", "=", journalId)
                };
                DeleteServiceHelper.delete(entityKey, filters);
            }
        }
        // The grid is cleared only after every row is handled, so seeing any problems still left
        // needs a fresh check.
        clearEntryValue("errorentry");
        this.getView().showSuccessNotification(ResManager.loadKDString("修复成功。",
                "BalanceRebuildFormPlugin_2", "fi-ap-formplugin",new Object[0]));
    }

    private Long[] getOrgIds() {
        // org is a multi-select base-data field, and each element holds the actual organisation
        // under fbasedataid.
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) getModel().getValue("org");
        if (orgCollection.isEmpty()) {
            // An empty selection gives an empty array rather than null, which requireOrgNotNull
            // depends on.
            return new Long[]{};
        }
        Long[] orgIds = new Long[orgCollection.size()];
        for (int i = 0; i < orgCollection.size(); i++) {
            // The cast assumes organisation primary keys are Long values.
            Long orgId = (Long) orgCollection.get(i).getDynamicObject("fbasedataid").getPkValue();
            orgIds[i] = orgId;
        }
        return orgIds;
    }

    //重建流水
    private void rebuildJournal() {
        // The check comes first, so no rebuild service is created without organisations.
        requireOrgNotNull();
        Date date = (Date) getModel().getValue("date");
        String app = (String) getModel().getValue("app");
        Long[] orgIds = getOrgIds();
        // The rebuild window runs from the chosen date to now, and all organisations go to one
        // service, unlike rebuildBalance.
        JournalRebuildService journalRebuildService = new JournalRebuildService(Arrays.asList(orgIds), date, new Date());
        journalRebuildService.rebuild(app);
        this.getView().showSuccessNotification(ResManager.loadKDString("流水重建成功。",
                "BalanceRebuildFormPlugin_3", "fi-ap-formplugin",new Object[0]));
    }

    //重算余额
    private void rebuildBalance() {
        requireOrgNotNull();
        Date date = (Date) getModel().getValue("date");
        String app = (String) getModel().getValue("app");
        Long[] orgIds = getOrgIds();
        // Organisations are rebuilt one by one; if one throws, later ones are skipped and nothing
        // here undoes the ones already done.
        for (Long org : orgIds) {
            BalanceRebuildService service = new BalanceRebuildService(org, date, app);
            service.rebuild();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("余额重算成功！",
                "BalanceRebuildFormPlugin_1", "fi-ap-formplugin",new Object[0]));
    }

    //检验流水结果
    private void checkJournal() {
        requireOrgNotNull();
        Date date = (Date) getModel().getValue("date");
        String app = (String) getModel().getValue("app");
        Long[] orgIds = getOrgIds();
        CheckJournalService checkService = new CheckJournalService(orgIds, date, new Date(), app);
        List<JournalCheckResult> results = checkService.check(app);
        // Old results are cleared even when the new check finds nothing, so an empty grid means no
        // problems.
        clearEntryValue("errorentry");
        if (results.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created in one batch between beginInit and endInit; updateView then pushes
            // the new rows to the client grid.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[]{"billtype", "billno", "errortype", "supplement"});
            // The loop runs backwards, so results [A, B, C] become grid rows C, B, A.
            for (int i = results.size() - 1; i >= 0; i--) {
                String billType = results.get(i).getBillType();
                String billNo = results.get(i).getBillNo();
                String errorType = results.get(i).getErrorType();
                String supplement = results.get(i).getSupplement();
                vs.addRow(new Object[]{billType, billNo, errorType, supplement});
            }
            model.batchCreateNewEntryRow("errorentry", vs);
            model.endInit();
            this.getView().updateView("errorentry");
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("检查流水完成！",
                "BalanceRebuildFormPlugin_0", "fi-ap-formplugin",new Object[0]));
    }

    private void requireOrgNotNull() {
        Long[] orgIds = getOrgIds();
        // Throwing KDBizException ends the action and shows the message to the user.
        if (orgIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空。",
                    "BalanceRebuildFormPlugin_4", "fi-ap-formplugin",new Object[0]));
        }
    }

    private void clearEntryValue(String entryEntity) {
        getModel().deleteEntryData(entryEntity);
    }

}
