/*
 * Carries the settings of one matching scheme as a mutable bean. These are its key, creating and
 * using organizations as DynamicObject records, code and name, strategy and applicability texts,
 * and time-order, rule and type codes. It also holds four tolerance values, a many-to-many flag
 * and a list of MatchSchemeEntryVO entries. No validation or conversion happens: each getter
 * returns exactly what its setter stored, and unset fields read as null, or false for ismultiple.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MatchSchemeVO implements Serializable {

    private static final long serialVersionUID = -8333148419362640110L;
    private Long schemePK;
    private DynamicObject createOrg;
    /**
     * 代码
     **/
    private String number;
    /**
     * 名称
     **/
    private String name;
    /**
     * 使用组织
     **/
    private DynamicObject useOrg;
    /**
     * 控制策略
     **/
    private String ctrlstrategy;
    /**
     * 适用
     **/
    private String applicability;
    /**
     * 备注
     **/
    private String remark;
    /**
     * 业务类型
     **/
    private String biztype;
    /**
     * 时间顺序  B后到先匹配   F  先到后匹配
     **/
    private String timeorder;
    /**
     * 匹配模式
     **/
    private String matchmode;
    /**
     * 匹配规则 O:单据行  B:单据
     **/
    private String matchrule;
    /**
     * 匹配类型 AMT:  按金额匹配   QTY:按数量匹配
     **/
    private String matchtype;
    /**
     * 价格容差 %
     **/
    private BigDecimal pricetolerance;
    /**
     * 税率容差  %
     **/
    private BigDecimal taxtolerance;
    /**
     * 金额容差
     **/
    private BigDecimal amttolerance;
    /**
     * 价税容差
     **/
    private BigDecimal pricetaxtolerance;
    /**
     * 是否多对多关联
     **/
    private boolean ismultiple;

    /**
     * Null until set; the getter hands back this same list, so entries added through it change the
     * scheme, and callers iterating it should allow for null.
     */
    private List<MatchSchemeEntryVO> matchSchemeEntrys;

    /**
     * Exposes the serialization constant; it does not vary per instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public Long getSchemePK() {
        return schemePK;
    }

    public void setSchemePK(Long schemePK) {
        this.schemePK = schemePK;
    }

    public DynamicObject getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(DynamicObject createOrg) {
        this.createOrg = createOrg;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getUseOrg() {
        return useOrg;
    }

    /**
     * Keeps the DynamicObject reference, so later edits to that record show through getUseOrg; the
     * same holds for createOrg.
     */
    public void setUseOrg(DynamicObject useOrg) {
        this.useOrg = useOrg;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public String getApplicability() {
        return applicability;
    }

    public void setApplicability(String applicability) {
        this.applicability = applicability;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBiztype() {
        return biztype;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public String getTimeorder() {
        return timeorder;
    }

    /**
     * Stored unchecked; a string other than the two codes documented on the field is kept just the
     * same.
     */
    public void setTimeorder(String timeorder) {
        this.timeorder = timeorder;
    }

    public String getMatchmode() {
        return matchmode;
    }

    public void setMatchmode(String matchmode) {
        this.matchmode = matchmode;
    }

    public String getMatchrule() {
        return matchrule;
    }

    public void setMatchrule(String matchrule) {
        this.matchrule = matchrule;
    }

    public String getMatchtype() {
        return matchtype;
    }

    /**
     * Stored unchecked. MatchResultItem tests its own matchType against the exact literal "AMT",
     * so a lowercase or padded code there counts as quantity.
     */
    public void setMatchtype(String matchtype) {
        this.matchtype = matchtype;
    }

    public BigDecimal getPricetolerance() {
        return pricetolerance;
    }

    /**
     * Stored with no scale or range check, and the percent unit noted on the field is not applied
     * here; a value of 5 stays 5 rather than 0.05.
     */
    public void setPricetolerance(BigDecimal pricetolerance) {
        this.pricetolerance = pricetolerance;
    }

    public BigDecimal getTaxtolerance() {
        return taxtolerance;
    }

    public void setTaxtolerance(BigDecimal taxtolerance) {
        this.taxtolerance = taxtolerance;
    }

    public BigDecimal getAmttolerance() {
        return amttolerance;
    }

    /**
     * No unit is documented for this tolerance, unlike the price and tax ones; the value is stored
     * as given.
     */
    public void setAmttolerance(BigDecimal amttolerance) {
        this.amttolerance = amttolerance;
    }

    public BigDecimal getPricetaxtolerance() {
        return pricetaxtolerance;
    }

    public void setPricetaxtolerance(BigDecimal pricetaxtolerance) {
        this.pricetaxtolerance = pricetaxtolerance;
    }

    public boolean isIsmultiple() {
        return ismultiple;
    }

    /**
     * Primitive boolean, so a scheme that never had this set reads as false.
     */
    public void setIsmultiple(boolean ismultiple) {
        this.ismultiple = ismultiple;
    }

    public List<MatchSchemeEntryVO> getMatchSchemeEntrys() {
        return matchSchemeEntrys;
    }

    public void setMatchSchemeEntrys(List<MatchSchemeEntryVO> matchSchemeEntrys) {
        this.matchSchemeEntrys = matchSchemeEntrys;
    }
}
