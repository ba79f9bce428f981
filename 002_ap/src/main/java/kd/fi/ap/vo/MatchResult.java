/*
 * Carries one invoice-line matching result: the keys of the invoice and its detail line,
 * descriptive invoice and supplier fields, amounts and their differences as BigDecimal, two
 * free-form maps, and the list of MatchResultItem entries matched against that line. All state is
 * plain get and set; the only computed view is getItemGroup, which buckets the items by bill
 * entity. The collections start as empty non-null instances, but their setters accept any
 * reference, including null.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Being Serializable, an instance serializes only when the values put into extMap and schemeMap
 * and the list items are serializable too.
 */
public class MatchResult implements Serializable {

    private static final long serialVersionUID = 8047017472763090974L;
    //发票单据主键
    private Long invPk;
    //发票明细关联行ID
    private Long invEntryPk;

    //匹配结果关联行ID
    private Long matchResultPk = 0L;
    //组织id
    private Long orgId;
    //发票代码
    private String invoicecode;
    //发票号码
    private String invoiceno;
    //单据编号
    private String billno;
    //发票类型
    private String invoicetype;

    /**
     * Kept independently of the string invoicetype; neither setter updates the other.
     */
    private Long invoicetypeId;
    //业务类型
    private String biztype;
    //单据类型
    private String billtype;
    //供应商
    private String asstactname;
    //购方名称
    private String buyername;
    //供应商类型
    private String asstacttype;
    //供应商Id
    private Long asstactId;
    //币别
    private Long currencyId;
    //匹配方案Id
    private Long matchschemeId;
    //订单号
    private String orderbillno;
    //无税单价
    private BigDecimal price;
    //数量
    private BigDecimal quantity;
    //无税金额
    private BigDecimal amount;
    //税率
    private BigDecimal taxrate;
    //税额
    private BigDecimal tax;
    //折扣率
    private BigDecimal discountrate;
    //折扣金额
    private BigDecimal discountamt;
    //价税合计
    private BigDecimal pricetaxtotal;
    //无关联金额
    private BigDecimal unrelatedamt;
    //未匹配金额
    private BigDecimal unmatchamt;
    //物料ID
    private Long materialId;
    //折扣类型
    private String discountmode;
    //物料版本
    private String materialversion;
    //规格型号
    private String spectype;
    //物料名称
    private String invname;
    //发票单位
    private String invunit;
    //计量单位
    private Long measureunit;
    //基本单位Id
    private Long baseunit;
    //基本单位数量
    private BigDecimal baseqty;
    //税收分类
    private Long taxclass;
    //日志信息
    private String logmsg;
    //金额差异
    private BigDecimal amountdiff;
    //税额差异
    private BigDecimal taxdiff;
    //价税合计差异
    private BigDecimal pricetaxtotaldiff;
    //附加信息
    private Map<String,Object> extMap = new HashMap<>(2);

    //方案信息
    private Map<String,Object> schemeMap = new HashMap<>(2);

    /**
     * Returns the live map, so callers' puts go straight into this result; it starts as an empty
     * HashMap whose initial capacity is 2, and it grows as needed.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    /**
     * Replaces the map outright; passing null makes getExtMap return null afterwards.
     */
    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    /**
     * Returns the live scheme map, which starts empty like extMap.
     */
    public Map<String, Object> getSchemeMap() {
        return schemeMap;
    }

    /**
     * Replaces the map outright, with the same null behaviour as setExtMap.
     */
    public void setSchemeMap(Map<String, Object> schemeMap) {
        this.schemeMap = schemeMap;
    }

    /**
     * 64 is only the initial capacity of the ArrayList; the list starts empty.
     */
    private List<MatchResultItem> items = new ArrayList<>(64);

    /**
     * A fresh result has every scalar field null except matchResultPk, which is 0, and has empty
     * maps and an empty item list.
     */
    public static MatchResult New(){
        return new MatchResult();
    }

    /**
     * Returns the live list, so items added through it appear in later getItemGroup calls.
     */
    public List<MatchResultItem> getItems() {
        return items;
    }

    /**
     * A null list makes getItemGroup throw NullPointerException.
     */
    public void setItems(List<MatchResultItem> items) {
        this.items = items;
    }

    public Long getMatchschemeId() {
        return matchschemeId;
    }

    public void setMatchschemeId(Long matchschemeId) {
        this.matchschemeId = matchschemeId;
    }

    /**
     * Key of the invoice bill; invEntryPk below holds the key of its detail line.
     */
    public Long getInvPk() {
        return invPk;
    }

    public void setInvPk(Long invPk) {
        this.invPk = invPk;
    }

    /**
     * Builds a new map on every call; items with bill entities a, b, a give {a: [first, third], b:
     * [second]}, keeping list order inside each group but not across keys. An empty list gives an
     * empty map, and an item whose bill entity is null makes groupingBy throw
     * NullPointerException.
     */
    public Map<String, List<MatchResultItem>> getItemGroup(){
        return items.stream().collect(Collectors.groupingBy(MatchResultItem::getBillEntity));
    }

    public Long getInvEntryPk() {
        return invEntryPk;
    }

    public void setInvEntryPk(Long invEntryPk) {
        this.invEntryPk = invEntryPk;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getInvname() {
        return invname;
    }

    public void setInvname(String invname) {
        this.invname = invname;
    }

    public String getInvunit() {
        return invunit;
    }

    public void setInvunit(String invunit) {
        this.invunit = invunit;
    }

    public String getAsstacttype() {
        return asstacttype;
    }

    public void setAsstacttype(String asstacttype) {
        this.asstacttype = asstacttype;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getBiztype() {
        return biztype;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public String getAsstactname() {
        return asstactname;
    }

    public void setAsstactname(String asstactname) {
        this.asstactname = asstactname;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    /**
     * Set by callers; nothing here derives amount from price times quantity.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getDiscountrate() {
        return discountrate;
    }

    public void setDiscountrate(BigDecimal discountrate) {
        this.discountrate = discountrate;
    }

    public BigDecimal getDiscountamt() {
        return discountamt;
    }

    public void setDiscountamt(BigDecimal discountamt) {
        this.discountamt = discountamt;
    }

    /**
     * Stored as given and not computed from amount and tax.
     */
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    public BigDecimal getUnrelatedamt() {
        return unrelatedamt;
    }

    public void setUnrelatedamt(BigDecimal unrelatedamt) {
        this.unrelatedamt = unrelatedamt;
    }

    public BigDecimal getUnmatchamt() {
        return unmatchamt;
    }

    public void setUnmatchamt(BigDecimal unmatchamt) {
        this.unmatchamt = unmatchamt;
    }

    public String getDiscountmode() {
        return discountmode;
    }

    public void setDiscountmode(String discountmode) {
        this.discountmode = discountmode;
    }

    public String getMaterialversion() {
        return materialversion;
    }

    public void setMaterialversion(String materialversion) {
        this.materialversion = materialversion;
    }

    public String getSpectype() {
        return spectype;
    }

    public void setSpectype(String spectype) {
        this.spectype = spectype;
    }

    /**
     * Held as an id, whereas invunit holds the unit as a string; the two are not reconciled here.
     */
    public Long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Long measureunit) {
        this.measureunit = measureunit;
    }

    public Long getTaxclass() {
        return taxclass;
    }

    public void setTaxclass(Long taxclass) {
        this.taxclass = taxclass;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    /**
     * Stored as given; no conversion from quantity through baseunit happens here.
     */
    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }

    public String getOrderbillno() {
        return orderbillno;
    }

    public void setOrderbillno(String orderbillno) {
        this.orderbillno = orderbillno;
    }

    public String getLogmsg() {
        return logmsg;
    }

    public void setLogmsg(String logmsg) {
        this.logmsg = logmsg;
    }

    /**
     * Set by callers; this class computes none of the difference fields, taxdiff and
     * pricetaxtotaldiff included.
     */
    public BigDecimal getAmountdiff() {
        return amountdiff;
    }

    public void setAmountdiff(BigDecimal amountdiff) {
        this.amountdiff = amountdiff;
    }

    public BigDecimal getTaxdiff() {
        return taxdiff;
    }

    public void setTaxdiff(BigDecimal taxdiff) {
        this.taxdiff = taxdiff;
    }

    public BigDecimal getPricetaxtotaldiff() {
        return pricetaxtotaldiff;
    }

    public void setPricetaxtotaldiff(BigDecimal pricetaxtotaldiff) {
        this.pricetaxtotaldiff = pricetaxtotaldiff;
    }

    /**
     * An unset value reads as 0 rather than null because of the field default, unless a caller
     * sets null explicitly.
     */
    public Long getMatchResultPk() {
        return matchResultPk;
    }

    public void setMatchResultPk(Long matchResultPk) {
        this.matchResultPk = matchResultPk;
    }

    public Long getInvoicetypeId() {
        return invoicetypeId;
    }

    public void setInvoicetypeId(Long invoicetypeId) {
        this.invoicetypeId = invoicetypeId;
    }
}
