/*
 * List plugin that, when the toolbar item keyed upgrade is clicked, runs
 * BizDescriptionUpgradePlugin's upgrade and shows the message it returns as a success
 * notification.
 */
package kd.fi.ap.formplugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.ap.mservice.upgrade.BizDescriptionUpgradePlugin;

/**
 * 类功能说明：业务描述升级
 */
public class JournalList4Upgrade extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Other item keys get only the base class handling.
        if("upgrade".equals(key)){
            BizDescriptionUpgradePlugin plugin  = new BizDescriptionUpgradePlugin();
            String message = plugin.upgrade();
            this.getView().showSuccessNotification(message);
        }

    }
}
