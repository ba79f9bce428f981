/*
 * Serves the order, receipt and inbound chains of the match page in two steps. showBillSelectView
 * opens a multi-select lookup of bills with status C, narrowed by the invoice's seller and, when
 * set, the current invoice row's material. loadDatas then loads the chosen entry rows under the
 * current invoice row. It walks chain by chain in the requested direction, using BOTP links to
 * find the rows to load next and recording each link in relentry. Chain data, the current invoice
 * key and the active tab live in the page cache. All model writes happen inside one init block,
 * after which every chain entry and relentry are refreshed.
 */
package kd.fi.ap.business.invoicematch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 链路单据加载器：采购订单、收货单、入库单的分录（billentry）行加载到匹配页面该链路的分录（前缀 + entry），每行带单据（前缀 + id）、
 * 分录（前缀 + entryid）、单号、物料、数量（qty）、含税单价（priceandtax）、价税合计（amountandtax）、
 * 未匹配数量（qty - invoicedqty）、未匹配金额（amountandtax - invoicedamt）、所属收票行（前缀 + invpk）与上游分录（前缀 + upentrypk）。
 * 加载选中的行后沿方向逐级加载由它们下推（DOWN）或它们的来源（UP）单据行，并记入关系分录（relentry）；加载的链路成为当前页签。
 */
public class ChainBillLoader implements IMatchBillLoader {

    private final MatchBillLoaderParam param;

    /**
     * Bill entity of the chain this loader serves; it picks both the lookup list and the chain to
     * load into.
     */
    private final String billEntity;

    public ChainBillLoader(String billEntity, MatchBillLoaderParam param) {
        this.billEntity = billEntity;
        this.param = param;
    }

    /**
     * 打开已审核单据的选单列表：供应商为收票单的销售方，明细匹配时物料为当前收票行的物料；选取结果以 matchbillselect 回到插件
     */
    @Override
    public void showBillSelectView(AbstractFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billEntity);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only bills whose status is C are listed.
        QFilter filter = new QFilter("billstatus", "=", "C");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(param.getMatchParam().getInvoicePk(), "ap_invoice");
        if (invoice != null && invoice.getDynamicObject("asstact") != null) {
            filter.and(new QFilter("supplier", "=", invoice.getDynamicObject("asstact").getPkValue()));
        }
        // With no invoice rows the row is -1 and no material filter is added.
        int row = currentInvoiceRow(param.getModel(), param.getView());
        Object material = row < 0 ? null : param.getModel().getValue("material", row);
        // Only a basedata value counts, so bill-mode invoice rows, which carry no material, add no
        // filter.
        if (material instanceof DynamicObject) {
            filter.and(new QFilter("billentry.material", "=", ((DynamicObject) material).getPkValue()));
        }
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "matchbillselect"));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void loadDatas() {
        IFormView view = param.getView();
        AbstractFormDataModel model = param.getModel();
        MatchBillChain chainData = MatchBillChainHelper.getChainData(view.getPageCache());
        MatchBillChain.MatchChain chain = chainData.getChain(billEntity);
        int invRow = currentInvoiceRow(model, view);
        // With no invoice row, the loaded rows are tied to invoice key 0.
        Long invPk = invRow < 0 ? 0L : toLong(model.getValue("invpk", invRow));
        Set<Long> entryIds = new HashSet<>();
        // Null keys are skipped and the rest are parsed from their text, so a non-numeric key
        // throws NumberFormatException; repeats collapse in the set.
        for (Object pk : param.getEntryPks()) {
            if (pk != null) {
                entryIds.add(Long.valueOf(pk.toString()));
            }
        }
        model.beginInit();
        // The first chain gets no upstream map, so its rows keep an upstream entry of 0.
        Map<Long, Long> loaded = loadRows(model, chain, entryIds, invPk, new LinkedLinks());
        EnumDirection direction = param.getDirection();
        MatchBillChain.MatchChain current = chain;
        MatchBillChain.MatchChain next = chainData.getSibling(current.getBillEntity(), direction);
        // The walk stops at the end of the chain in this direction, or as soon as a level yields
        // no rows.
        while (next != null && !loaded.isEmpty()) {
            Long[] rowIds = loaded.keySet().toArray(new Long[0]);
            // Keys are the rows just loaded on the current chain, and values are the linked rows
            // of the next chain: downstream targets for DOWN, upstream sources for UP.
            Map<Long, Set<Long>> linkMap = direction == EnumDirection.DOWN
                    ? BOTPHelper.loadTargetRowIdsMap(current.getBillEntity(), current.getEntryEntity(), rowIds, next.getBillEntity())
                    : BOTPHelper.loadSourceRowIdsMap(current.getBillEntity(), current.getEntryEntity(), rowIds, next.getBillEntity());
            LinkedLinks links = new LinkedLinks();
            for (Map.Entry<Long, Set<Long>> link : linkMap.entrySet()) {
                for (Long linkedRow : link.getValue()) {
                    // links is keyed by the next-chain row and lists every current row that leads
                    // to it.
                    links.put(linkedRow, link.getKey());
                    // The relation's source is always the current chain, so on an upward walk the
                    // source is the downstream row.
                    addRelation(model, current, link.getKey(), next, linkedRow, direction, invPk);
                }
            }
            // Downward, each new row records the current row as its upstream; upward, new rows get
            // 0 here and setUpEntries writes the link on the current chain instead.
            Map<Long, Long> nextLoaded = loadRows(model, next, links.keySet(), invPk,
                    direction == EnumDirection.DOWN ? links : new LinkedLinks());
            if (direction == EnumDirection.UP) {
                setUpEntries(model, current, links);
            }
            loaded = nextLoaded;
            current = next;
            next = chainData.getSibling(current.getBillEntity(), direction);
        }
        model.endInit();
        // Several chains may have changed, so every chain entry is refreshed, not just the one
        // selected.
        for (MatchBillChain.MatchChain updated : chainData.getChains()) {
            view.updateView(updated.getEntryIdentify());
        }
        view.updateView("relentry");
        // The active tab is the chain the user picked, not the last one reached.
        MatchBillChainHelper.setActiveTab(view.getPageCache(), chain.getTabIdentify());
    }

    /**
     * 加载分录行到链路分录，同一收票行已有的分录不重复加载
     *
     * @param upEntries 分录 -> 上游分录
     * @return 加载到页面的分录（含已有的）-> 单据
     */
    private Map<Long, Long> loadRows(AbstractFormDataModel model, MatchBillChain.MatchChain chain, Set<Long> entryIds,
                                     Long invPk, LinkedLinks upEntries) {
        Map<Long, Long> loaded = new LinkedHashMap<>();
        if (entryIds.isEmpty()) {
            return loaded;
        }
        String entryKey = chain.getEntryIdentify();
        String prefix = chain.getEntryIdentifyPrefix();
        Set<Long> existing = new HashSet<>();
        // Duplicates are judged per invoice row: an entry already loaded under another invpk is
        // loaded again here.
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            if (invPk.equals(toLong(model.getValue(prefix + "invpk", i)))) {
                existing.add(toLong(model.getValue(chain.getIdIdentify(), i)));
            }
        }
        // Loaded bills carry all their entries, so the check below keeps only the requested ones.
        DynamicObject[] bills = BusinessDataServiceHelper.load(chain.getBillEntity(), null,
                new QFilter[]{new QFilter(chain.getEntryEntity() + ".id", "in", entryIds)}, "billno");
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(chain.getEntryEntity())) {
                long entryId = entry.getLong("id");
                if (!entryIds.contains(entryId)) {
                    continue;
                }
                // Entries already on the page are still returned, so the walk continues through
                // them.
                loaded.put(entryId, bill.getLong("id"));
                if (existing.contains(entryId)) {
                    continue;
                }
                int row = model.createNewEntryRow(entryKey);
                model.setValue(chain.getBillIdIdentify(), bill.getLong("id"), row);
                model.setValue(chain.getIdIdentify(), entryId, row);
                model.setValue(prefix + "billno", bill.getString("billno"), row);
                DynamicObject material = entry.getDynamicObject("material");
                model.setValue(prefix + "material", material == null ? null : material.getPkValue(), row);
                model.setValue(chain.getQuantityKey(), entry.getBigDecimal("qty"), row);
                model.setValue(chain.getPriceAndTaxKey(), entry.getBigDecimal("priceandtax"), row);
                model.setValue(chain.getAmountAndTaxKey(), entry.getBigDecimal("amountandtax"), row);
                // Example: qty 10 with an invoiced quantity of 4 leaves 6 unmatched; the amount
                // works the same way with amountandtax and invoicedamt.
                model.setValue(chain.getUnMatchQtyKey(), entry.getBigDecimal("qty").subtract(entry.getBigDecimal("invoicedqty")), row);
                model.setValue(chain.getUnMatchAmtKey(),
                        entry.getBigDecimal("amountandtax").subtract(entry.getBigDecimal("invoicedamt")), row);
                model.setValue(prefix + "invpk", invPk, row);
                Long upEntry = upEntries.get(entryId);
                // A row with no known upstream stores 0.
                model.setValue(prefix + "upentrypk", upEntry == null ? 0L : upEntry, row);
            }
        }
        return loaded;
    }

    /**
     * 向上加载时，已加载的下游分录记上它们的来源分录
     */
    private void setUpEntries(AbstractFormDataModel model, MatchBillChain.MatchChain chain, LinkedLinks links) {
        // Inverts the links into current row -> upstream row; when a row leads to several upstream
        // rows, the first one seen wins. Example: upstream 7 linked from rows 3 and 4 gives 3 -> 7
        // and 4 -> 7.
        Map<Long, Long> upOfRow = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Long>> link : links.all().entrySet()) {
            for (Long row : link.getValue()) {
                upOfRow.putIfAbsent(row, link.getKey());
            }
        }
        // Every row of the chain is checked, whichever invoice row it belongs to.
        for (int i = 0; i < model.getEntryRowCount(chain.getEntryIdentify()); i++) {
            Long up = upOfRow.get(toLong(model.getValue(chain.getIdIdentify(), i)));
            if (up != null) {
                model.setValue(chain.getEntryIdentifyPrefix() + "upentrypk", up, i);
            }
        }
    }

    private static void addRelation(AbstractFormDataModel model, MatchBillChain.MatchChain src, Long srcEntryId,
                                    MatchBillChain.MatchChain tgt, Long tgtEntryId, EnumDirection direction, Long invPk) {
        int row = model.createNewEntryRow("relentry");
        model.setValue("relsrcentity", src.getBillEntity(), row);
        model.setValue("relsrcentryid", srcEntryId, row);
        model.setValue("reltgtentity", tgt.getBillEntity(), row);
        model.setValue("reltgtentryid", tgtEntryId, row);
        model.setValue("reldirection", direction.name(), row);
        model.setValue("relinvpk", invPk, row);
    }

    /**
     * @return 当前收票行：页面缓存 currentinvpk 对应的行，没有时为第一行；没有收票行时为 -1
     */
    static int currentInvoiceRow(AbstractFormDataModel model, IFormView view) {
        String current = view.getPageCache().get("currentinvpk");
        int count = model.getEntryRowCount(MatchBillChain.mainChain.getEntryIdentify());
        // Keys are compared as text, and a missing cache value skips the search.
        for (int i = 0; current != null && i < count; i++) {
            if (current.equals(String.valueOf(model.getValue("invpk", i)))) {
                return i;
            }
        }
        // Falls back to the first row even when a cached key no longer matches any row.
        return count > 0 ? 0 : -1;
    }

    /**
     * @return 主键值转为 Long，空值为 0
     */
    static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Non-empty text that is not a number throws NumberFormatException.
        return value == null || value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
    }

    /**
     * 分录 -> 与它相连的分录（一对多）
     */
    private static final class LinkedLinks {
        /**
         * Insertion order is kept, and keySet and all return the live map rather than copies.
         */
        private final Map<Long, List<Long>> links = new LinkedHashMap<>();

        void put(Long row, Long linkedRow) {
            links.computeIfAbsent(row, k -> new ArrayList<>(2)).add(linkedRow);
        }

        Long get(Long row) {
            List<Long> linked = links.get(row);
            // Where several rows are linked, only the first is returned.
            return linked == null || linked.isEmpty() ? null : linked.get(0);
        }

        Set<Long> keySet() {
            return links.keySet();
        }

        Map<Long, List<Long>> all() {
            return links;
        }
    }
}
