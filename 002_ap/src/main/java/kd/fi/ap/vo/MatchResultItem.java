/*
 * Holds one row of a matching result as a mutable bean. It carries the matched bill and entry ids,
 * the matched amount and quantity, and material, unit, price, tax and uninvoiced figures. It also
 * carries links to a source bill and an extension map. Callers either set the match fields through
 * the seven-argument constructor or start empty, then fill the rest through setters.
 * getMatchNumber and getMatchKey both choose between matchAmt and matchQty by matchType, so
 * matchType must be set before either is called.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 由匹配算法返回用于前端展示的单行数据
 */
public class MatchResultItem implements Serializable {

    /**
     * Fixed so that serialized items stay readable after compatible edits to the class; changing
     * it makes previously serialized items fail to deserialize.
     */
    private static final long serialVersionUID = 4477919777500922514L;

    /**
     * AMT 按金额匹配,其他按数量匹配
     */
    private String matchType;
    /**
     * Returned by getMatchNumber and getMatchKey only when matchType is exactly "AMT".
     */
    private BigDecimal matchAmt;
    /**
     * Returned by getMatchNumber and getMatchKey for every other matchType, including a lowercase
     * "amt".
     */
    private BigDecimal matchQty;
    /**
     * ap_finapbill,ap_purinbill...
     */
    private String billEntity;

    /**
     * Typed as Object, so any key type can be stored here and in billId. Under Java serialization
     * the stored value must itself be serializable, or writing the item fails.
     */
    private Object entryId;
    private Object billId;
    /**
     * 发票头主键PK
     */
    private Long invPk;
    /**
     * 发票单据体主键PK
     */
    private Long invEntryPk;

    /**
     * 序号
     */
    private int seq;
    /**
     * 订单单据编号
     */
    private String orderbillno;
    private Long orderId;

    private String billno;

    /**
     * 物料id
     */
    private Long materialId;
    /**
     * 物料名称
     */
    private String materialname;

    /**
     * 物料单位
     */
    private Long unitId;
    /**
     * 物料数量
     */
    private BigDecimal qty;

    /**
     * 物料基本单位
     */
    private Long baseunitId;
    /**
     * 物料基本数量
     */
    private BigDecimal baseqty;
    /**
     * 单价
     */
    private BigDecimal price;

    /**
     * 未开票数量
     */
    private BigDecimal uninvoicedqty;
    /**
     * 未开票基本数量
     */
    private BigDecimal uninvoicedbaseqty;
    /**
     * 未开票金额
     */
    private BigDecimal uninvoicedamt;

    /**
     * 无税金额
     */
    private BigDecimal amount;
    /**
     * 税额
     */
    private BigDecimal taxamount;
    /**
     * 含税金额
     */
    private BigDecimal amountandtax;

    /**
     * 税率
     */
    private BigDecimal taxrate;


    private String srcbillentity;
    private Long srcbillid;
    private Long srcbillentryid;
    /**
     * 入库/出库日期
     */
    private Date biztime;

    private BigDecimal curqty;
    private BigDecimal curbaseqty;
    private BigDecimal curamt;
    private BigDecimal curtax;
    private BigDecimal curamtandtax;


    /**
     * 价格差异
     */
    private BigDecimal pricediff;

    /**
     * 其他扩展属性
     */
    private Map<String, Object> extSubMap = new HashMap<>(2);

    /**
     * Leaves every object field null except extSubMap, which already holds an empty map; seq
     * starts at 0.
     */
    public MatchResultItem() {
    }

    /**
     * Sets only the match type, matched amount and quantity, bill entity, entry and bill ids and
     * seq. Material, price, tax, uninvoiced and source-bill fields stay null until their setters
     * run. Example: matchType "AMT", matchAmt 100 and matchQty 5 make getMatchNumber return 100.
     */
    public MatchResultItem(String matchType, BigDecimal matchAmt, BigDecimal matchQty, String billEntity, Object entryId, Object billId, int seq) {
        this.matchType = matchType;
        this.matchAmt = matchAmt;
        this.matchQty = matchQty;
        this.billEntity = billEntity;
        this.entryId = entryId;
        this.billId = billId;
        this.seq = seq;
    }

    /**
     * Returns the stored map itself rather than a copy, so puts through the result change this
     * item directly. After setExtSubMap(null) it returns null.
     */
    public Map<String, Object> getExtSubMap() {
        return extSubMap;
    }

    /**
     * Replaces the map by reference and drops the initial empty one; later changes the caller
     * makes to the passed map show through this item.
     */
    public void setExtSubMap(Map<String, Object> extSubMap) {
        this.extSubMap = extSubMap;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    public Long getInvPk() {
        return invPk;
    }

    public void setInvPk(Long invPk) {
        this.invPk = invPk;
    }

    public Long getInvEntryPk() {
        return invEntryPk;
    }

    public void setInvEntryPk(Long invEntryPk) {
        this.invEntryPk = invEntryPk;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    public void setMatchAmt(BigDecimal matchAmt) {
        this.matchAmt = matchAmt;
    }

    public BigDecimal getMatchQty() {
        return matchQty;
    }

    public void setMatchQty(BigDecimal matchQty) {
        this.matchQty = matchQty;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    /**
     * 获取单据关联核销类型对应的匹配数据
     * @return 匹配数据
     */
    public BigDecimal getMatchNumber() {
        // Compares matchType with the literal "AMT", case-sensitively. "AMT" yields matchAmt and
        // any other non-null value yields matchQty. Example: matchType "QTY", matchAmt 100,
        // matchQty 5 gives 5. A null matchType throws NullPointerException. The chosen field is
        // returned as is, so it may itself be null.
        return this.matchType.equals("AMT") ? this.matchAmt : this.matchQty;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Applies exactly the same selection as getMatchNumber, so both return the same value for any
     * state. Keeping them equal means changing the rule in both.
     */
    public BigDecimal getMatchKey() {
        return matchType.equals("AMT") ? matchAmt : matchQty;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialname() {
        return materialname;
    }

    public void setMaterialname(String materialname) {
        this.materialname = materialname;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getBaseunitId() {
        return baseunitId;
    }

    public void setBaseunitId(Long baseunitId) {
        this.baseunitId = baseunitId;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getUninvoicedqty() {
        return uninvoicedqty;
    }

    public void setUninvoicedqty(BigDecimal uninvoicedqty) {
        this.uninvoicedqty = uninvoicedqty;
    }

    public BigDecimal getUninvoicedbaseqty() {
        return uninvoicedbaseqty;
    }

    public void setUninvoicedbaseqty(BigDecimal uninvoicedbaseqty) {
        this.uninvoicedbaseqty = uninvoicedbaseqty;
    }

    public BigDecimal getUninvoicedamt() {
        return uninvoicedamt;
    }

    public void setUninvoicedamt(BigDecimal uninvoicedamt) {
        this.uninvoicedamt = uninvoicedamt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(BigDecimal taxamount) {
        this.taxamount = taxamount;
    }

    public BigDecimal getAmountandtax() {
        return amountandtax;
    }

    public void setAmountandtax(BigDecimal amountandtax) {
        this.amountandtax = amountandtax;
    }

    public String getSrcbillentity() {
        return srcbillentity;
    }

    public void setSrcbillentity(String srcbillentity) {
        this.srcbillentity = srcbillentity;
    }

    public Long getSrcbillid() {
        return srcbillid;
    }

    public void setSrcbillid(Long srcbillid) {
        this.srcbillid = srcbillid;
    }

    public Long getSrcbillentryid() {
        return srcbillentryid;
    }

    public void setSrcbillentryid(Long srcbillentryid) {
        this.srcbillentryid = srcbillentryid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getBiztime() {
        return biztime;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date object show through
     * getBiztime.
     */
    public void setBiztime(Date biztime) {
        this.biztime = biztime;
    }

    public BigDecimal getCurqty() {
        return curqty;
    }

    public void setCurqty(BigDecimal curqty) {
        this.curqty = curqty;
    }

    public BigDecimal getCurbaseqty() {
        return curbaseqty;
    }

    public void setCurbaseqty(BigDecimal curbaseqty) {
        this.curbaseqty = curbaseqty;
    }

    public BigDecimal getCuramt() {
        return curamt;
    }

    public void setCuramt(BigDecimal curamt) {
        this.curamt = curamt;
    }

    public BigDecimal getCurtax() {
        return curtax;
    }

    public void setCurtax(BigDecimal curtax) {
        this.curtax = curtax;
    }

    public BigDecimal getCuramtandtax() {
        return curamtandtax;
    }

    public void setCuramtandtax(BigDecimal curamtandtax) {
        this.curamtandtax = curamtandtax;
    }

    public String getOrderbillno() {
        return orderbillno;
    }

    public void setOrderbillno(String orderbillno) {
        this.orderbillno = orderbillno;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public BigDecimal getPricediff() {
        return pricediff;
    }

    public void setPricediff(BigDecimal pricediff) {
        // Stored as given; nothing here derives it from price or keeps it in step with the other
        // amounts.
        this.pricediff = pricediff;
    }
}
