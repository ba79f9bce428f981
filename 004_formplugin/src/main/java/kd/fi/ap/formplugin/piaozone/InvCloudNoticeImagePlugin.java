/*
 * Bill form plugin behind the image-notify toolbar item. On click it reads the current bill and
 * loads the invoice cloud configuration for its organization. When the bill has both an image
 * number and a serial number, it runs the save, update and pull-image actions in that order and
 * then tells the user to check back later.
 */
package kd.fi.ap.formplugin.piaozone;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.PullImageAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.SaveAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateAction;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 通知影像/重新通知影像
 *
 */
public class InvCloudNoticeImagePlugin extends AbstractBillPlugIn {

    /** 通知影像/重新通知影像按钮标识 */
    public static final String IMAGE_NOTIFY = "imagenotify";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the toolbar click would never reach itemClick.
        this.addItemClickListeners(IMAGE_NOTIFY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(StringUtils.equals(IMAGE_NOTIFY, key)) {
            DynamicObject inv = this.getModel().getDataEntity();
            // The configuration is keyed by the bill's organization id, so bills of different
            // organizations can use different cloud settings.
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long)inv.getLong("org.id"));
            String serialno = inv.getString("serialno");
            // A bill with no image number only gets a tip, and no action is sent.
            if(EmptyUtils.isEmpty(inv.getString("imageno"))) {
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像编码！", "InvCloudNoticeImagePlugin_0", "fi-ap-formplugin", new Object[0]));
            } else {
                // An empty serial number skips all three actions, and no message is shown.
                if(!serialno.isEmpty()) {
                    String[] serialNos = new String[] {inv.getString("serialno")};
                    // The save action receives the single serial number as a one-element array,
                    // together with the bill's primary key and bill number.
                    SaveAction save = new SaveAction(config, inv.getPkValue(), inv.getString("billno"), serialNos);
                    save.execute();

                    UpdateAction updateAction = new UpdateAction(config, inv.getPkValue(), inv.getString("billno"));
                    updateAction.execute();

                    PullImageAction pullImage = new PullImageAction(inv, config);
                    pullImage.execute();

                    this.getView().showSuccessNotification(ResManager.loadKDString("已通知拉取影像，请稍后查看。", "InvCloudNoticeImagePlugin_1", "fi-ap-formplugin", new Object[0]));
                }
            }
        }
    }
}
