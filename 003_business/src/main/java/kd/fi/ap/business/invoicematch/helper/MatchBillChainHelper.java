/*
 * Keeps the page's bill chains for invoice matching as JSON in the page cache. Reads go through
 * getChainData, which seeds the three default chains when the cache is empty; writes go through
 * save, which rebuilds the lookup map before serializing. Each read parses a new object, so
 * changes last only once they are passed back to save, as removeChain and setActiveTab do.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.fi.ap.enums.MatchRuleType;
import kd.fi.ap.vo.InvoiceMatchConst;
import kd.fi.ap.vo.MatchBillChain;

/**
 * 收票匹配页面的链路数据：采购订单（pm_purorderbill，前缀 order）→ 采购收货单（im_purreceivebill，前缀 rec）→
 * 采购入库单（im_purinbill，前缀 in），由上游到下游；每条链路的分录、工具栏、页签、新增行、删除行标识由前缀生成。
 * 链路映射按匹配规则（order、rec、in）、页签、新增行、删除行标识取链路。链路数据以 JSON 保存在页面缓存中。
 */
public class MatchBillChainHelper {

    private static final String LOADER = "kd.fi.ap.business.invoicematch.ChainBillLoader";

    /**
     * 初始化页面链路数据，当前页签为第一条链路的页签
     */
    public static void initPageChainData(IPageCache pageCache) {
        MatchBillChain chainData = new MatchBillChain();
        chainData.addChain(chain("pm_purorderbill", MatchRuleType.ORDER),
                chain("im_purreceivebill", MatchRuleType.REC),
                chain("im_purinbill", MatchRuleType.IN));
        chainData.setActiveMatchTab(chainData.getChains().getFirst().getTabIdentify());
        save(pageCache, chainData);
    }

    private static MatchBillChain.MatchChain chain(String billEntity, MatchRuleType rule) {
        // Only the bill entity, which also serves as the F7 identifier, and the prefix differ
        // between chains; the prefix is the lower-cased rule name, such as rec for
        // MatchRuleType.REC.
        return MatchBillChain.NewChain()
                .setBillEntity(billEntity)
                .setEntryEntity("billentry")
                .setEntryIdentifyPrefix(rule.name().toLowerCase())
                .setF7Identify(billEntity)
                .setQtyKey("qty")
                .setAmtKey("amountandtax")
                .setPlugin(LOADER);
    }

    /**
     * @return 页面缓存中的链路数据，没有时先初始化
     */
    public static MatchBillChain getChainData(IPageCache pageCache) {
        String json = pageCache.get(InvoiceMatchConst.CHAINMAPCACHE);
        // An empty string counts as missing, so the first read on a page writes the defaults and
        // then parses what it just wrote.
        if (json == null || json.isEmpty()) {
            initPageChainData(pageCache);
            json = pageCache.get(InvoiceMatchConst.CHAINMAPCACHE);
        }
        return JSON.parseObject(json, MatchBillChain.class);
    }

    /**
     * 保存链路数据并重建链路映射
     */
    public static void save(IPageCache pageCache, MatchBillChain chainData) {
        // Each chain is registered under four keys; if two chains produce the same key, the chain
        // later in the list wins.
        Map<String, MatchBillChain.MatchChain> chainMap = new HashMap<>(16);
        for (MatchBillChain.MatchChain chain : chainData.getChains()) {
            chainMap.put(chain.getEntryIdentifyPrefix(), chain);
            chainMap.put(chain.getTabIdentify(), chain);
            chainMap.put(chain.getAddEntryIdentify(), chain);
            chainMap.put(chain.getDelEntryIdentify(), chain);
        }
        chainData.setChainMap(chainMap);
        pageCache.put(InvoiceMatchConst.CHAINMAPCACHE, JSON.toJSONString(chainData));
    }

    /**
     * 去掉单据的链路，其上下游直接相连；去掉的是当前页签时当前页签改为第一条链路的页签
     */
    public static void removeChain(IPageCache pageCache, String billEntity) {
        MatchBillChain chainData = getChainData(pageCache);
        LinkedList<MatchBillChain.MatchChain> chains = new LinkedList<>();
        for (MatchBillChain.MatchChain chain : chainData.getChains()) {
            if (!chain.getBillEntity().equals(billEntity)) {
                // Links are cleared before the survivors go into a new MatchBillChain, so none
                // keeps a reference to the removed chain.
                chain.setNext(null);
                chain.setPrev(null);
                chains.add(chain);
            }
        }
        MatchBillChain newData = new MatchBillChain();
        newData.addChain(chains.toArray(new MatchBillChain.MatchChain[0]));
        String activeTab = chainData.getActiveMatchTab();
        boolean activeKept = chains.stream().anyMatch(chain -> chain.getTabIdentify().equals(activeTab));
        // Example: with the receipt tab active, removing im_purreceivebill makes the order chain's
        // tab active; if no chain survives, the old tab value stays.
        newData.setActiveMatchTab(activeKept || chains.isEmpty() ? activeTab : chains.getFirst().getTabIdentify());
        save(pageCache, newData);
    }

    /**
     * @return 当前页签的链路，没有时为第一条链路
     */
    public static MatchBillChain.MatchChain getActiveChain(IPageCache pageCache) {
        MatchBillChain chainData = getChainData(pageCache);
        // A missing map or an unknown tab, such as an unchecked key stored by setActiveTab, falls
        // back to the first chain.
        MatchBillChain.MatchChain chain = chainData.getChainMap() == null ? null
                : chainData.getChainMap().get(chainData.getActiveMatchTab());
        return chain != null ? chain : chainData.getChains().getFirst();
    }

    /**
     * 设置当前页签
     */
    public static void setActiveTab(IPageCache pageCache, String tabKey) {
        MatchBillChain chainData = getChainData(pageCache);
        chainData.setActiveMatchTab(tabKey);
        save(pageCache, chainData);
    }
}
