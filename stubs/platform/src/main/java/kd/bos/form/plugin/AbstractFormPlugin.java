// Stand-in for the platform's base of form plug-ins: the view and model the screen host hands in.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * The screen host (kd.bos.host.ScreenHost) fires the events in the platform's order: initialize, registerListener,
 * preOpenForm, afterCreateNewData (a new bill), afterCopyData (a copy, bill plug-ins) or loadData and afterLoadData
 * (a stored one), beforeBindData, afterBindData; then, as the scenario acts, the data model's events, beforeFieldPostBack, beforeItemClick/itemClick,
 * click, beforeDoOperation/afterDoOperation, confirmCallBack and closedCallBack.
 */
public abstract class AbstractFormPlugin implements IDataModelListener {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    /** Asks the screen to fold (true) or keep open (false) the collapsible panel of this key. */
    protected void setCollapsible(String key, boolean collapsible) {
        view.updateControlMetadata(key, java.util.Map.of("collapsible", collapsible));
    }

    /** Asks the screen to call click for these controls. */
    public void addClickListeners(String... keys) {
        view.addClickListeners(this, keys);
    }

    /** Asks the screen to call beforeItemClick and itemClick for the items of these toolbars. */
    public void addItemClickListeners(String... toolbarKeys) {
        view.addItemClickListeners(this, toolbarKeys);
    }

    /** The plug-in's name, as close call backs name it: its class name. */
    public String getPluginName() {
        return getClass().getName();
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void loadData(LoadDataEventArgs e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    /** The page is closed and released. */
    public void pageRelease(EventObject e) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    /** A custom event a page's script sent to the form. */
    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    /** Before the screen closes. */
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /** Import events, fired by the host's import on the bill being imported. */
    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }
}
