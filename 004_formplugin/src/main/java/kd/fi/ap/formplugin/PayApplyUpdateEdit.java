/*
 * Fills the bank details of payment-application entries. Clicking e_assacct opens a selector
 * through AsstactHelper for the current row's e_asstact. When a callback with action id
 * "assaccount" returns, the selection fills e_assacct and e_bebank according to the row's
 * e_asstacttype. Clearing e_assacct also clears e_bebank on that row. The click handler and the
 * close handler each read the entry grid's current row.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.helper.ApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class PayApplyUpdateEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for e_assacct.
        this.addClickListeners(new String[]{"e_assacct"});
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // Only the first change in the set is read, so the new value and the row index both come
        // from that change.
        Object newValue = changeDatas[0].getNewValue();
        int iRow = changeDatas[0].getRowIndex();
        switch (key) {
            case "e_assacct":
                // 银行账号清空,收款银行也清空
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getModel().setValue("e_bebank", null, iRow);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lowercased before matching, so the control key reaches the e_assacct case
        // whatever its case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "e_assacct":
                this.assacctShowF7();
                break;
            default:
                break;
        }

    }
    private void assacctShowF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject basedata = (DynamicObject)this.getModel().getValue("e_asstact", currrow);
        AsstactHelper.assacctShowF7(basedata, this.getView(), this.getPluginName());
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "assaccount":
                this.closeassaccountF7(returnData);
                break;
            default:
                break;
        }
    }
    /**
     * Applies the first selected row of the return to the current entry row; an empty or null
     * return changes nothing. bd_customer and bd_supplier reload the partner with its bank
     * entries, and the bank row whose key equals the selected entry key gives the account and bank
     * id. bos_user takes the account and bank from the er_payeer record. Any other type takes the
     * account number and the bank's bebank from a bd_accountbanks record.
     */
    private void closeassaccountF7(Object returnData) {
        // The row is read again here rather than carried over from the click, so it is whichever
        // row is current when the selector closes.
        int curentrow = this.getModel().getEntryCurrentRowIndex("entry");
        String assacttype = this.getModel().getValue("e_asstacttype", curentrow).toString();
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection)returnData;
        if (!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            if (!assacttype.equals("bd_customer") && !assacttype.equals("bd_supplier")) {
                if (assacttype.equals("bos_user")) {
                    DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
                    if (!ObjectUtils.isEmpty(payeerInfo)) {
                        this.getModel().setValue("e_assacct", payeerInfo.getString("payeraccount"), curentrow);
                        this.getModel().setValue("e_bebank", payeerInfo.getLong("payerbank.id"), curentrow);
                    }
                } else {
                    DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
                    if (!ObjectUtils.isEmpty(account)) {
                        this.getModel().setValue("e_assacct", account.getString("bankaccountnumber"), curentrow);
                    }
                    // The bank is set only when the account record and its bank.bebank both exist;
                    // otherwise e_bebank keeps its previous value.
                    if (!ObjectUtils.isEmpty(account) && !ObjectUtils.isEmpty(account.getDynamicObject("bank.bebank"))) {
                        this.getModel().setValue("e_bebank", account.getDynamicObject("bank.bebank").getPkValue(), curentrow);
                    }
                }
            } else {
                DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype, "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
                Iterator iterator = bankEntry.iterator();

                while(iterator.hasNext()) {
                    DynamicObject row = (DynamicObject)iterator.next();
                    // The selected entry key is compared with each bank row's primary key. The
                    // loop returns at the first match, and with no match neither field changes.
                    if (row.getPkValue().equals(entryKey)) {
                        String actName = row.getLocaleString("accountname").getLocaleValue();
                        if (!ApHelper.isEmpty(actName)) {
                            actName = cutstomer.getLocaleString("name").getLocaleValue();
                        }
                        // 获取选中的银行账号
                        this.getModel().setValue("e_assacct", row.getString("bankaccount"), curentrow);
                        this.getModel().setValue("e_bebank", row.getLong("bank.id"), curentrow);
                        return;
                    }
                }
            }
        }

    }
}
