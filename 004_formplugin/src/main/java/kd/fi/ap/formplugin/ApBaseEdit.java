/*
 * Base bill plugin for payables that fills the exchange rate table from the organization's AP
 * initialization settings. It does this after an import and when a bill opens as a new push-down
 * from an upstream bill. init holds the InitHelper last built by either handler and is shared
 * between them.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.arapcommon.helper.InitHelper;

public class ApBaseEdit extends AbstractBillPlugIn {


    protected InitHelper init;
	
    /**
     * 是否由上游单据下推产生：有源单类型且没有主键
     * @return 是否下推新增
     */
    public boolean isBotpNew(){
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // Entities without a sourcebilltype property never count as push-down.
        if (dataEntityType.findProperty("sourcebilltype") != null) {
            Object sourceBillType = this.getModel().getValue("sourcebilltype");
            // 有源单类型则为上游下推形成的
            if(!ObjectUtils.isEmpty(sourceBillType) && ObjectUtils.isEmpty(billShowParameter.getPkId())) {
                return true;
            }
        }
        return false;
    }
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		
		if(!ObjectUtils.isEmpty(org)) {
			init = new InitHelper(org.getLong("id"), "ap_init");
		}
		
		if(init == null) {
			// Reached when the org is empty and no earlier import set init; an empty org
			// yields an empty name here.
			String msg = ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "ApBaseEdit_0", "fi-ap-formplugin", new Object[]{ObjectUtils.isEmpty(org) ? "" : org.getLocaleString("name").getLocaleValue()});
			this.getView().showErrorNotification(msg);
		}else {
			// An exchange rate table given in the import data is kept; only a missing one is
			// filled from init.
			if(e.getSourceData().get("exratetable") == null) {
				this.getModel().setValue("exratetable",init.getExrateTable().getPkValue());
			}
		}
		super.afterImportData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
		if(this.isBotpNew()) {
			DynamicObject org;
			MainEntityType billtype = this.getModel().getDataEntityType();
			// The organization field is named by the entity's main-org property. Nothing is done
			// when no main org is defined, and an exchange rate table already on the bill is left
			// alone.
			if(StringUtils.isNotEmpty(billtype.getMainOrg())) {
				org = (DynamicObject) this.getModel().getValue(billtype.getMainOrg());
                if(!ObjectUtils.isEmpty(org)) {
                    init = new InitHelper(org.getLong("id"), "ap_init");
                    DynamicObject exchangeTable = (DynamicObject) this.getModel().getValue("exratetable");
                    if(ObjectUtils.isEmpty(exchangeTable) && init != null && !ObjectUtils.isEmpty(init.getExrateTable())) {
                        this.getModel().setValue("exratetable", init.getExrateTable().getPkValue());
                    }
                }
				
			}
		}
	}
}
