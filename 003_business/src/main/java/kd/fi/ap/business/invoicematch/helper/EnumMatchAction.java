/*
 * Handles the events of the invoice match page, one constant per event, each working on the page
 * model and page cache passed in the action parameter. The cache holds the chain data, the current
 * invoice key and one JSON result per invoice row. clearMatched resets chain entries, relations
 * and those results together, so switching rule, match basis or the receipt node starts from an
 * empty match. MODIFY_ENTRY checks an edited match figure and upserts its result item.
 * DELETE_ENTRY removes a row together with everything linked to it through relentry and tidies the
 * results of the affected invoice rows.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.fi.ap.vo.InvoiceMatchConst;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;

/**
 * 收票匹配页面的动作。每条收票行（invpk）的匹配结果以 JSON 保存在页面缓存 matchresultcache_ + invpk 中，
 * 一条链路分录行一个结果项（单据、分录、本次匹配数量与金额、匹配基准、行号）。
 */
public enum EnumMatchAction {

    /**
     * 收票行选择变化：选中的第一行成为当前收票行（页面缓存 currentinvpk），之后加载的链路行属于它
     */
    INV_SEL_CHANGE {
        @Override
        public void action(MatchActionParam param) {
            EntryGrid grid = param.getView().getControl(MatchBillChain.mainChain.getEntryIdentify());
            // A missing grid or an empty selection leaves the cached current invoice unchanged.
            int[] rows = grid == null ? new int[0] : grid.getSelectRows();
            if (rows.length > 0) {
                param.getView().getPageCache().put("currentinvpk",
                        String.valueOf(param.getModel().getValue("invpk", rows[0])));
            }
        }
    },

    /**
     * 选单规则变化：清空已匹配的内容；正向（ORDER）从第一条链路（上游）开始选单，逆向从最后一条链路（下游）开始
     */
    CHOOSE_RULE_CHANGE {
        @Override
        public void action(MatchActionParam param) {
            clearMatched(param.getModel(), param.getView());
            IPageCache pageCache = param.getView().getPageCache();
            MatchBillChain chainData = MatchBillChainHelper.getChainData(pageCache);
            // Any rule value other than ORDER, null included, starts from the last chain.
            boolean order = "ORDER".equals(param.getModel().getValue("chooserule"));
            MatchBillChain.MatchChain chain = order ? chainData.getChains().getFirst() : chainData.getChains().getLast();
            MatchBillChainHelper.setActiveTab(pageCache, chain.getTabIdentify());
        }
    },

    /**
     * 匹配基准变化：清空已匹配的内容
     */
    MATCH_TYPE_CHANGE {
        @Override
        public void action(MatchActionParam param) {
            clearMatched(param.getModel(), param.getView());
        }
    },

    /**
     * 匹配收货节点变化：清空已匹配的内容，匹配收货时恢复收货单链路，否则去掉收货单链路
     */
    MATCH_REC_CHANGE {
        @Override
        public void action(MatchActionParam param) {
            clearMatched(param.getModel(), param.getView());
            IPageCache pageCache = param.getView().getPageCache();
            // Only Boolean.TRUE counts as on; a null value removes the receipt chain.
            if (Boolean.TRUE.equals(param.getModel().getValue("matchrec"))) {
                MatchBillChainHelper.initPageChainData(pageCache);
            } else {
                MatchBillChainHelper.removeChain(pageCache, "im_purreceivebill");
            }
        }
    },

    /**
     * 查看模式：匹配设置与各链路工具栏不可编辑
     */
    VIEW_MODE {
        @Override
        public void action(MatchActionParam param) {
            IFormView view = param.getView();
            view.setEnable(Boolean.FALSE, "chooserule", "matchtype", "matchrec", "invmatch");
            for (MatchBillChain.MatchChain chain : MatchBillChainHelper.getChainData(view.getPageCache()).getChains()) {
                // Toolbars are disabled for the chains present in the cached chain data at the
                // time of the call.
                view.setEnable(Boolean.FALSE, chain.getToolbarIdentify());
            }
        }
    },

    /**
     * 本次匹配数量、金额变化：超过未匹配数量、金额（按绝对值）时改回未匹配的值并提示；记入所属收票行的匹配结果
     */
    MODIFY_ENTRY {
        @Override
        public void action(MatchActionParam param) {
            PropertyChangedArgs args = (PropertyChangedArgs) param.getEventParam();
            String key = args.getProperty().getName();
            // Only the first change in the change set is handled.
            int row = args.getChangeSet()[0].getRowIndex();
            AbstractFormDataModel model = param.getModel();
            for (MatchBillChain.MatchChain chain : MatchBillChainHelper.getChainData(param.getView().getPageCache()).getChains()) {
                // The changed property is matched against each chain's match amount and quantity
                // keys; a property that belongs to no chain falls through with no effect.
                boolean amt = key.equals(chain.getMatchAmtKey());
                if (!amt && !key.equals(chain.getMatchQtyKey())) {
                    continue;
                }
                BigDecimal value = decimal(model.getValue(key, row));
                BigDecimal unMatched = decimal(model.getValue(amt ? chain.getUnMatchAmtKey() : chain.getUnMatchQtyKey(), row));
                // Example: with unmatched -6 and entered 8, the comparison is 8 > 6, so the value
                // becomes -6 and nothing is recorded; an entered -5 passes.
                if (value.abs().compareTo(unMatched.abs()) > 0) {
                    param.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "第%s行本次匹配值不能超过未匹配值。", "EnumMatchAction_0", "fi-ap-business"), row + 1));
                    model.setValue(key, unMatched, row);
                    return;
                }
                // The result belongs to the invoice row stored on the edited line, not to the
                // current invoice row.
                String invPk = String.valueOf(model.getValue(chain.getEntryIdentifyPrefix() + "invpk", row));
                MatchResult result = getResult(param.getView().getPageCache(), invPk);
                Object entryId = model.getValue(chain.getIdIdentify(), row);
                MatchResultItem item = null;
                for (MatchResultItem existing : result.getItems()) {
                    // Entry ids are compared by their text form; if several items match, the last
                    // one is used.
                    if (chain.getBillEntity().equals(existing.getBillEntity())
                            && String.valueOf(entryId).equals(String.valueOf(existing.getEntryId()))) {
                        item = existing;
                    }
                }
                // An item is created on the first edit of a line and appended to the result.
                if (item == null) {
                    item = new MatchResultItem();
                    item.setBillEntity(chain.getBillEntity());
                    item.setEntryId(entryId);
                    item.setMatchAmt(BigDecimal.ZERO);
                    item.setMatchQty(BigDecimal.ZERO);
                    result.getItems().add(item);
                }
                item.setBillId(model.getValue(chain.getBillIdIdentify(), row));
                item.setInvPk(result.getInvPk());
                item.setSeq(row + 1);
                // Both figures are copied on every edit, whichever one changed, along with the
                // header match basis and the line number.
                item.setMatchType(String.valueOf(model.getValue("matchtype")));
                item.setMatchAmt(decimal(model.getValue(chain.getMatchAmtKey(), row)));
                item.setMatchQty(decimal(model.getValue(chain.getMatchQtyKey(), row)));
                putResult(param.getView().getPageCache(), invPk, result);
                // Only the first chain that owns the key is processed.
                return;
            }
        }
    },

    /**
     * 删除链路分录行：连同经关系分录与它们相连的其他链路行一起删除，并去掉这些行的关系与匹配结果
     */
    DELETE_ENTRY {
        @Override
        public void action(MatchActionParam param) {
            BeforeDeleteRowEventArgs args = (BeforeDeleteRowEventArgs) param.getEventParam();
            AbstractFormDataModel model = param.getModel();
            IPageCache pageCache = param.getView().getPageCache();
            MatchBillChain chainData = MatchBillChainHelper.getChainData(pageCache);
            String entryKey = args.getEntryProp().getName();
            // Rows are identified across chains as entity#entryId.
            Set<String> removed = new HashSet<>();
            for (MatchBillChain.MatchChain chain : chainData.getChains()) {
                if (chain.getEntryIdentify().equals(entryKey)) {
                    for (int row : args.getRowIndexs()) {
                        removed.add(chain.getBillEntity() + "#" + model.getValue(chain.getIdIdentify(), row));
                    }
                }
            }
            // Grows the set to a fixed point: a relation with exactly one end removed adds the
            // other end, and the scan repeats until a pass adds nothing. Example: deleting order
            // row 1 with relations order#1 -> receipt#5 and receipt#5 -> instock#9 adds receipt#5,
            // then instock#9.
            boolean grown = true;
            while (grown) {
                grown = false;
                for (int i = 0; i < model.getEntryRowCount("relentry"); i++) {
                    String src = model.getValue("relsrcentity", i) + "#" + model.getValue("relsrcentryid", i);
                    String tgt = model.getValue("reltgtentity", i) + "#" + model.getValue("reltgtentryid", i);
                    if (removed.contains(src) != removed.contains(tgt)) {
                        removed.add(src);
                        removed.add(tgt);
                        grown = true;
                    }
                }
            }
            // After the closure, both ends of a relation are either removed or kept, so testing
            // the source is enough.
            deleteRows(model, "relentry", i -> removed.contains(model.getValue("relsrcentity", i) + "#" + model.getValue("relsrcentryid", i)));
            for (MatchBillChain.MatchChain chain : chainData.getChains()) {
                List<String> invPks = new ArrayList<>();
                // Invoice keys are collected while the rows are still readable, before the delete.
                deleteRows(model, chain.getEntryIdentify(), i -> {
                    boolean gone = removed.contains(chain.getBillEntity() + "#" + model.getValue(chain.getIdIdentify(), i));
                    if (gone) {
                        invPks.add(String.valueOf(model.getValue(chain.getEntryIdentifyPrefix() + "invpk", i)));
                    }
                    return gone;
                });
                for (String invPk : invPks) {
                    MatchResult result = getResult(pageCache, invPk);
                    // Items are matched with the same entity#entryId key used for rows.
                    result.getItems().removeIf(item -> removed.contains(item.getBillEntity() + "#" + item.getEntryId()));
                    putResult(pageCache, invPk, result);
                }
                param.getView().updateView(chain.getEntryIdentify());
            }
            param.getView().updateView("relentry");
        }
    };

    /**
     * 执行动作
     */
    public abstract void action(MatchActionParam param);

    /**
     * Row predicate for deleteRows, taking a row index.
     */
    private interface RowTest {
        boolean test(int row);
    }

    /**
     * Indexes are gathered first and deleted in one call, so deletion cannot shift indexes that
     * are still being tested.
     */
    private static void deleteRows(AbstractFormDataModel model, String entryKey, RowTest test) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            if (test.test(i)) {
                rows.add(i);
            }
        }
        if (!rows.isEmpty()) {
            model.deleteEntryRows(entryKey, rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 清空各链路分录、关系分录及各收票行的匹配结果
     */
    private static void clearMatched(AbstractFormDataModel model, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        for (MatchBillChain.MatchChain chain : MatchBillChainHelper.getChainData(pageCache).getChains()) {
            model.deleteEntryData(chain.getEntryIdentify());
            view.updateView(chain.getEntryIdentify());
        }
        model.deleteEntryData("relentry");
        view.updateView("relentry");
        // Invoice rows themselves stay; only their cached results are dropped.
        for (int i = 0; i < model.getEntryRowCount(MatchBillChain.mainChain.getEntryIdentify()); i++) {
            pageCache.remove(InvoiceMatchConst.RESULTCACHEPREFIX + model.getValue("invpk", i));
        }
    }

    private static MatchResult getResult(IPageCache pageCache, String invPk) {
        String json = pageCache.get(InvoiceMatchConst.RESULTCACHEPREFIX + invPk);
        // A missing or empty cache value yields a new result tagged with this invoice key.
        MatchResult result = json == null || json.isEmpty() ? null : JSON.parseObject(json, MatchResult.class);
        if (result == null) {
            result = MatchResult.New();
            result.setInvPk(Long.valueOf(invPk));
        }
        return result;
    }

    private static void putResult(IPageCache pageCache, String invPk, MatchResult result) {
        pageCache.put(InvoiceMatchConst.RESULTCACHEPREFIX + invPk, JSON.toJSONString(result));
    }

    private static BigDecimal decimal(Object value) {
        // Null and empty text become zero; other non-BigDecimal values are parsed from their text.
        return value instanceof BigDecimal ? (BigDecimal) value
                : value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
