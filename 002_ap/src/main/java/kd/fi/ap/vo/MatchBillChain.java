/*
 * Holds an ordered, doubly linked sequence of MatchChain entries, each describing one bill entity
 * in a matching flow, plus a shared static mainChain entry for the invoice bill. addChain appends
 * entries and wires each new one to the current tail through setNext and setPrev, so a lookup by
 * bill entity can then step one position up or down. getChain resolves an entity name to its entry
 * and answers mainChain first. getSibling and getSiblingWithOutHide return the neighbouring entry,
 * the first one suppressing hidden neighbours. MatchChain is a fluent configuration object whose
 * identifier getters build field keys by putting entryIdentifyPrefix in front of fixed suffixes.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.enums.EnumDirection;

/**
 * 单据的链关系，比对时会有上下游关系。
 */
public class MatchBillChain implements Serializable {

    private static final long serialVersionUID = 3207403266420969603L;

    /**
     * 主单据配置信息
     */
    public static final MatchChain mainChain = NewChain()
            .setBillEntity("ap_invoice")
            .setEntryEntity("detailentry")
            .setEntryIdentifyPrefix("")
            .setPlugin("kd.fi.ap.business.invoicematch.ApInvoiceMatchBillLoader");

    /**
     * Only stored and exposed through its accessors; no method here reads it.
     */
    private String activeMatchTab;

    /**
     * getChain, contains and the sibling lookups read the chains list, never this map, so entries
     * placed here are not found by those methods.
     */
    private Map<String, MatchChain> chainMap;

    /**
     * The returned entry has every field unset, so setEntryIdentifyPrefix must be called before
     * any identifier getter, because those getters concat onto the prefix.
     */
    public static MatchChain NewChain() {
        return new MatchChain();
    }

    /**
     * Insertion order defines the link order: an entry's next is the one added right after it,
     * which is the DOWN direction in the sibling lookups.
     */
    private LinkedList<MatchChain> chains = new LinkedList<>();

    /**
     * Arguments are processed left to right; the first entry into an empty list gets no prev, and
     * each later one is linked both ways to the current tail, so addChain(a, b) followed by
     * addChain(c) yields a <-> b <-> c.
     */
    public void addChain(MatchChain... chain) {
        for (MatchChain c : chain) {
            if (chains.size() == 0) {
                chains.add(c);
            } else {
                MatchChain prev = chains.getLast();
                prev.setNext(c);
                c.setPrev(prev);
                chains.add(c);
            }
        }
    }

    /**
     * Answers mainChain when the name equals its bill entity, otherwise the first list entry with
     * that entity; when nothing matches it throws KDBizException with the localized configuration
     * message, so it never returns null. A null name throws NullPointerException at the first
     * equals.
     */
    public MatchChain getChain(String billEntity){
        if(billEntity.equals(mainChain.getBillEntity())){
            return mainChain;
        }
        MatchChain chain = null;
        Optional<MatchChain> first = chains.stream().filter(c -> c.getBillEntity().equals(billEntity)).findFirst();
        if(first.isPresent()){
            chain = first.get();
        }else {
            if(!mainChain.getBillEntity().equals(billEntity)) {
                throw new KDBizException(ResManager.loadKDString("匹配链信息配置错误...", "MatchBillChain_0", "fi-ap-common"));
            }
        }
        return chain;
    }

    /**
     * Searches only the list, so the invoice entity reports false unless an entry for it was also
     * added through addChain or setChains.
     */
    public boolean contains(String billEntity){
        Optional<MatchChain> first = chains.stream().filter(c -> c.getBillEntity().equals(billEntity)).findFirst();
        return first.isPresent();
    }

    /**
     * DOWN selects next and any other direction value, null included, selects prev. The result is
     * null when the entity is not in the list, when it sits at that end, or when the neighbour is
     * hidden; a hidden neighbour is not skipped over to the one beyond it.
     */
    public MatchChain getSibling(String billEntity, EnumDirection direction) {
        MatchChain sibling = null;
        Optional<MatchChain> first = chains.stream().filter(chain -> chain.getBillEntity().equals(billEntity)).findFirst();
        if (first.isPresent()) {
            if(direction == EnumDirection.DOWN){
                sibling = first.get().getNext();
            }else {
                sibling = first.get().getPrev();
            }
        }
        return (sibling != null && !sibling.isHide()) ? sibling : null;
    }

    /**
     * Same neighbour selection as getSibling, but a hidden neighbour is still returned.
     */
    public MatchChain getSiblingWithOutHide(String billEntity, EnumDirection direction) {
        MatchChain sibling = null;
        Optional<MatchChain> first = chains.stream().filter(chain -> chain.getBillEntity().equals(billEntity)).findFirst();
        if (first.isPresent()) {
            if(direction == EnumDirection.DOWN){
                sibling = first.get().getNext();
            }else {
                sibling = first.get().getPrev();
            }
        }
        return sibling;
    }

    /**
     * Returns the live list; entries added to it directly bypass the prev/next wiring done by
     * addChain.
     */
    public LinkedList<MatchChain> getChains() {
        return chains;
    }

    /**
     * The replacement list is used as is; its entries keep whatever next and prev links they
     * already carry.
     */
    public void setChains(LinkedList<MatchChain> chains) {
        this.chains = chains;
    }

    public String getActiveMatchTab() {
        return activeMatchTab;
    }

    public void setActiveMatchTab(String activeMatchTab) {
        this.activeMatchTab = activeMatchTab;
    }

    public Map<String, MatchChain> getChainMap() {
        return chainMap;
    }

    public void setChainMap(Map<String, MatchChain> chainMap) {
        this.chainMap = chainMap;
    }

    /**
     * 匹配链对象
     */
    public static class MatchChain implements Serializable {

        private static final long serialVersionUID = 103101893671585019L;
        /**
         * Lookup key for getChain, contains and the sibling methods, and one of the four fields
         * compared by equals.
         */
        private String billEntity;

        private String entryEntity;

        /**
         * Written by addChain together with prev; getSibling follows it for DOWN.
         */
        private MatchChain next;

        private MatchChain prev;

        private String f7Identify;

        private String entryIdentifyPrefix;

        private String plugin;

        /**
         * Read by getSibling, which returns null instead of a hidden neighbour.
         */
        private boolean hide;

        /**
         * Only stored and returned here, as is nextRelType.
         */
        private String prevRelType;

        private String nextRelType;

        /**
         * Stored as given and independent of getMatchQtyKey, which derives its key from the
         * prefix; amtKey works the same way.
         */
        private String qtyKey;

        private String amtKey;

        public String getBillEntity() {
            return billEntity;
        }

        /**
         * Configuration setters return this so calls can be chained, as in mainChain; setNext and
         * setPrev return void.
         */
        public MatchChain setBillEntity(String billEntity) {
            this.billEntity = billEntity;
            return this;
        }

        public String getEntryEntity() {
            return entryEntity;
        }

        public MatchChain setEntryEntity(String entryEntity) {
            this.entryEntity = entryEntity;
            return this;
        }

        public String getF7Identify() {
            return f7Identify;
        }

        /**
         * 前缀+entry标识符
         */
        public String getEntryIdentify() {
            // With the empty prefix used by mainChain this yields "entry"; a prefix of "po" would
            // yield "poentry". The identifier getters below all follow this pattern.
            return entryIdentifyPrefix.concat("entry");
        }

        /**
         * 前缀+工具栏标识符
         */
        public String getToolbarIdentify() {
            return entryIdentifyPrefix.concat("toolbar");
        }

        /**
         * 前缀+单据Tab页标识符
         */
        public String getTabIdentify() {
            return entryIdentifyPrefix.concat("tab");
        }

        public String getMatchQtyKey() {
            return entryIdentifyPrefix.concat("matchqty");
        }

        public String getMatchAmtKey() {
            return entryIdentifyPrefix.concat("matchamt");
        }

        public String getUnMatchQtyKey() {
            return entryIdentifyPrefix.concat("unmatchqty");
        }

        public String getUnMatchAmtKey() {
            return entryIdentifyPrefix.concat("unmatchamt");
        }

        /**
         * Only the exact string "AMT" selects the amount key; any other value, including "amt",
         * selects the quantity key, and a null matchType throws NullPointerException.
         */
        public String getMatchKey(String matchType){
            return matchType.equals("AMT")?getMatchAmtKey():getMatchQtyKey();
        }

        public String getUnMatchKey(String matchType){
            return matchType.equals("AMT")?getUnMatchAmtKey():getUnMatchQtyKey();
        }

        /**
         * 前缀+entryid标识符
         */
        public String getIdIdentify() {
            return entryIdentifyPrefix.concat("entryid");
        }

        /**
         * 前缀+id标识符
         */
        public String getBillIdIdentify() {
            return entryIdentifyPrefix.concat("id");
        }

        /**
         * 前缀+addrow标识符
         */
        public String getAddEntryIdentify() {
            return entryIdentifyPrefix.concat("addrow");
        }

        /**
         * 前缀+delrow标识符
         */
        public String getDelEntryIdentify() {
            return entryIdentifyPrefix.concat("delrow");
        }

        /**
         * 前缀+含税单价标识符
         */
        public String getPriceAndTaxKey() {
            return entryIdentifyPrefix.concat("priceandtax");
        }

        /**
         * 前缀+含税金额标识符
         */
        public String getAmountAndTaxKey() {
            return entryIdentifyPrefix.concat("amountandtax");
        }

        public String getQuantityKey() {
            return entryIdentifyPrefix.concat("qty");
        }

        public MatchChain setF7Identify(String f7Identify) {
            this.f7Identify = f7Identify;
            return this;
        }

        public String getEntryIdentifyPrefix() {
            return entryIdentifyPrefix;
        }

        public MatchChain setEntryIdentifyPrefix(String entryIdentifyPrefix) {
            this.entryIdentifyPrefix = entryIdentifyPrefix;
            return this;
        }

        public String getPlugin() {
            return plugin;
        }

        public MatchChain setPlugin(String plugin) {
            this.plugin = plugin;
            return this;
        }

        public boolean isHide() {
            return hide;
        }

        public MatchChain setHide(boolean hide) {
            this.hide = hide;
            return this;
        }

        public String getPrevRelType() {
            return prevRelType;
        }

        public MatchChain setPrevRelType(String prevRelType) {
            this.prevRelType = prevRelType;
            return this;
        }

        public String getNextRelType() {
            return nextRelType;
        }

        public MatchChain setNextRelType(String nextRelType) {
            this.nextRelType = nextRelType;
            return this;
        }

        public String getQtyKey() {
            return qtyKey;
        }

        public MatchChain setQtyKey(String qtyKey) {
            this.qtyKey = qtyKey;
            return this;
        }

        public String getAmtKey() {
            return amtKey;
        }

        public MatchChain setAmtKey(String amtKey) {
            this.amtKey = amtKey;
            return this;
        }

        public MatchChain getNext() {
            return next;
        }

        public void setNext(MatchChain next) {
            this.next = next;
        }

        public MatchChain getPrev() {
            return prev;
        }

        public void setPrev(MatchChain prev) {
            this.prev = prev;
        }

        /**
         * Compares billEntity, entryEntity, entryIdentifyPrefix and plugin only, so two entries
         * with equal configuration are equal even if their links, hide flag, keys or relation
         * types differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MatchChain that = (MatchChain) o;
            return Objects.equals(billEntity, that.billEntity)
                    && Objects.equals(entryEntity, that.entryEntity)
                    && Objects.equals(entryIdentifyPrefix, that.entryIdentifyPrefix)
                    && Objects.equals(plugin, that.plugin);
        }

        /**
         * Hashes the same four fields as equals, keeping the two consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(billEntity, entryEntity, entryIdentifyPrefix, plugin);
        }
    }

}
