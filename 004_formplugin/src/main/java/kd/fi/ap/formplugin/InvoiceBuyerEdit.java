/*
 * Runs the child dialog that edits an invoice's buyer header. When the dialog's data is created,
 * it copies in every field that the parent form also has. Clicking the buyer name or bank text
 * opens the matching basedata F7. A picked buyer org or bank then fills the related fields through
 * propertyChanged. OK sends a map built from the model back to the parent and closes the dialog.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.business.helper.InvoiceCardHelper;
import kd.fi.ap.helper.OrgHelper;

/**
 * 发票购方抬头信息
 *
 */
public class InvoiceBuyerEdit extends AbstractBillPlugIn {

    private static final String btnok = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form must be opened from a parent view, because that view's model supplies the
        // starting values.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            // Only properties that exist in both models are copied. All other fields keep their
            // defaults.
            if (parentModel.getProperty(propName) != null) {
                Object propValue = parentModel.getValue(propName);
                // Basedata values are passed as their primary key, so the field is set by id
                // rather than by the parent's object.
                if (propValue instanceof DynamicObject) {
                    model.setValue(propName, ((DynamicObject) propValue).getPkValue());
                } else {
                    model.setValue(propName, propValue);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These text fields get click listeners so that click() can forward a click on them to the
        // hidden basedata F7s.
        this.addClickListeners("buyerbank", "buyername");
        this.addClickListeners(btnok);
        initF7();
    }

    private void initF7() {
        fillOrg();
    }

    private void fillOrg() {
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("buyer");
        // Each time the buyer F7 opens, its list is filtered to orgs whose orgpattern is in
        // OrgHelper.getOrgPattern().
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("orgpattern", "in", OrgHelper.getOrgPattern());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased before it is compared with the lowercase case labels.
        String key = c.getKey().toLowerCase();
        BasedataEdit control = null;
        switch (key) {
            case "buyername":
                // Choosing an org in this F7 changes "buyer", and propertyChanged then fills the
                // other buyer fields.
                control = (BasedataEdit) getControl("buyer");
                control.click();
                break;
            case "buyerbank":
                control = (BasedataEdit) getControl("buyerbankf7");
                control.click();
                break;
            case btnok:
                btnOk();
                break;
        }
    }

    private void btnOk() {
        // The data is returned before the view closes, so the parent receives the map in its close
        // callback.
        Map<String, Object> resultMap = InvoiceCardHelper.initBuyerParamMap(this.getModel());
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    /**
     * 属性修改事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read. That is enough for these header fields, which are
        // not entry fields.
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case "buyer":
                buyerOrgChanged(newValue);
                break;
            case "buyername":
                // Clearing the name also clears the buyer org. The resulting "buyer" change
                // carries null, and buyerOrgChanged ignores it.
                if ("".equals(newValue)) {
                    this.getModel().setValue("buyer", null);
                }
                break;
            case "buyerbankf7":
                buyerbankf7Changed(newValue);
                break;
            default:
                break;
        }
    }

    private void buyerOrgChanged(Object newValue) {
        DynamicObject org = (DynamicObject) newValue;
        // A null org means the buyer was cleared; the buyer info filled earlier is left as it is.
        if (org != null) {
            InvoiceCardHelper.fillBuyerInfo(this.getModel(), org);
        }
    }

    private void buyerbankf7Changed(Object newValue) {
        DynamicObject bank = (DynamicObject) newValue;
        if (bank != null) {
            // The text field shows the chosen bank's name. Clearing the F7 leaves this text
            // unchanged.
            this.getModel().setValue("buyerbank", bank.get("name"));
        }
    }
}
