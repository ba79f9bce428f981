/*
 * Form for inspecting and clearing entries in an application cache. Picking a "biz" value shows
 * "selectkey" and, for "paysecurity", fills the "cachekey" combo with three cache keys. Query
 * copies the cached string into "content". Clear parses that content, so a query must come first.
 * It collects the bill ids to drop and then rewrites the cached list under a distributed lock,
 * after which it queries again.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.util.StringUtils;

public class RedisCachePlugin extends ArApBaseAllocationPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        if ("biz".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"selectkey"});
            initFieldColumn(newValue);
        }
    }

    /**
     * Only "paysecurity" fills the combo; any other value leaves the existing items unchanged.
     */
    public void initFieldColumn(Object bizType) {
        if ("paysecurity".equals(bizType)) {
            ComboEdit fields = (ComboEdit) this.getControl("cachekey");
            List<ComboItem> items = new ArrayList<>(64);
            LocaleString finCaption = new LocaleString(ResManager.loadKDString("财务应付订单总额管控缓存", "RedisCachePlugin_0", "fi-ap-formplugin", new Object[0]));
            String finKey = "fincache";
            ComboItem finItem = new ComboItem(finCaption, finKey);
            LocaleString busCaption = new LocaleString(ResManager.loadKDString("暂估应付订单总额管控缓存", "RedisCachePlugin_1", "fi-ap-formplugin", new Object[0]));
            String busKey = "buscache";
            ComboItem busItem = new ComboItem(busCaption, busKey);
            LocaleString payCaption = new LocaleString(ResManager.loadKDString("付款申请订单总额管控缓存", "RedisCachePlugin_2", "fi-ap-formplugin", new Object[0]));
            String payKey = "applycache";
            ComboItem payItem = new ComboItem(payCaption, payKey);
            items.add(finItem);
            items.add(busItem);
            items.add(payItem);
            fields.setComboItems(items);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("query".equals(itemKey)) {
            this.query();
        } else if ("clear".equals(itemKey)) {
            this.clear();
        }
    }

    private void clear() {
        String clearKey = (String) this.getModel().getValue("clearkey");
        String biz = (String) this.getModel().getValue("biz");
        // Clearing does nothing for any business type other than "paysecurity".
        if ("paysecurity".equals(biz)) {
            String content = (String) this.getModel().getValue("content");
            if (StringUtils.isEmpty(content)) {
                this.getView().showErrorNotification(ResManager.loadKDString("缓存内容为空，请先查询，若查询结果为空，无需清理", "RedisCachePlugin", "fi-ap-formplugin", new Object[0]));
                return;
            }

            // The content is expected to be a JSON array of objects, each carrying a "coreBillId".
            List<Map<String, Object>> coreBillInfos = SerializationUtils.fromJsonStringToList(content, Map.class);
            Set<Long> billIds = new HashSet<>(16);
            // An empty "clearkey" means every bill in the shown content is removed; otherwise only
            // that id is removed, e.g. "1001" gives the set {1001}.
            if (StringUtils.isEmpty(clearKey)) {
                for (Map<String, Object> coreBillInfo : coreBillInfos) {
                    billIds.add((Long) coreBillInfo.get("coreBillId"));
                }
            } else {
                billIds.add(Long.valueOf(clearKey));
            }

            this.removeCache(billIds);
        }

    }

    private void removeCache(Set<Long> billIds) {
        String biz = (String) this.getModel().getValue("biz");
        // The cache region is taken from "biz"; clear only reaches here for "paysecurity", the
        // same region that query reads.
        IAppCache iAppCache = AppCache.get(biz);
        String cacheKey = (String)this.getModel().getValue("cachekey");
        // The lock is scoped to one cache key and one account, e.g. "fincache" plus the account id
        // plus "_lock".
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
        DLock lock = DLock.create(lockKey);
        Throwable primaryError = null;

        try {
            // If another holder has the lock, nothing is removed, no re-query happens and the user
            // gets no message.
            if (lock.tryLock()) {
                try {
                    String value = iAppCache.get(cacheKey, String.class);
                    // The list is re-read from the cache under the lock rather than taken from
                    // "content", so entries added since the last query are kept.
                    List<Map<String, Object>> coreBillInfos = SerializationUtils.fromJsonStringToList(value, Map.class);
                    Iterator<Map<String, Object>> iterator = coreBillInfos.iterator();

                    while(iterator.hasNext()) {
                        Map<String, Object> info = iterator.next();
                        Long coreBillId = (Long)info.get("coreBillId");
                        if (billIds.contains(coreBillId)) {
                            iterator.remove();
                        }
                    }

                    // When every entry is removed, null is stored instead of an empty JSON array.
                    if (coreBillInfos.size() == 0) {
                        iAppCache.put(cacheKey, null);
                    } else {
                        iAppCache.put(cacheKey, SerializationUtils.toJsonString(coreBillInfos));
                    }
                } finally {
                    // Both calls sit in the finally block, so the lock is released and "content"
                    // is refreshed even if rewriting the cache throws.
                    lock.unlock();
                    this.query();
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            // The lock is closed in every case; if an error is already propagating, a failure from
            // close is attached to it as suppressed rather than replacing it.
            if (lock != null) {
                if (primaryError != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    lock.close();
                }
            }

        }

    }

    private void query() {
        String biz = (String) this.getModel().getValue("biz");
        if ("paysecurity".equals(biz)) {
            IAppCache iAppCache = AppCache.get("paysecurity");
            String cacheKey = (String)this.getModel().getValue("cachekey");
            // A missing key yields null, which empties "content" and later makes clear stop with
            // its error notification.
            String value = iAppCache.get(cacheKey, String.class);
            this.getModel().setValue("content", value);
        }

    }
}
