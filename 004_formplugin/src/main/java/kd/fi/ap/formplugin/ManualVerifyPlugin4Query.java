/*
 * Runs a manual verification query form: the query button or refresh rebuilds a tree of suppliers,
 * and clicking a supplier node fills the "mainbill" and "asstbill" grids with that supplier's open
 * bill entries. The "verifyrelation" value picks, separately for each grid, which entity is read
 * (AP finance bills, purchase in-bills, purchase receive bills or the entity key from
 * VerifyServiceHelper.getOmInBillKey()) and whether entries with a positive or a negative
 * unverified quantity are wanted. Both filter builders read org, currency, date range, material,
 * core bill number and the verifypresent flag from the form model. The clicked node id is kept in
 * the page cache under "node" so a later refresh refocuses the same supplier. Each grid query is
 * preceded by a row count that throws when the configured entry limit is exceeded.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.ApHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.ManualVerifyPluginHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Registers itself as the tree's node click listener, so node clicks arrive in treeNodeClick; all
 * working state is held in the form model and the page cache, not in fields.
 */
public class ManualVerifyPlugin4Query extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Without these three registrations neither the query button, the toolbar nor the supplier
     * tree would reach the handlers below.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnquery"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Refresh does not query by itself; it clicks the query button, so the work runs through
     * click() and btnQueryClick. Other toolbar items are ignored.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_refresh":
                Button btnQuery = this.getControl("btnquery");
                btnQuery.click();
                break;
            default:
                return;
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before matching, so a control keyed "BtnQuery" still reaches
        // btnQueryClick.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnquery":
                this.btnQueryClick();
                break;
            default:
                return;
        }

    }

    /**
     * Only child nodes load bills: the root node "supplier" is built with a null parent id, so
     * clicking it does nothing. A child node id is a supplier master id as a string.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        if (evt.getParentNodeId() != null && !"".equals(evt.getParentNodeId())) {
            String nodeId = evt.getNodeId().toString();
            // Remembered so that loadTreeView, after a refresh, can put the focus back on this
            // supplier instead of the first one.
            this.getPageCache().put("node", nodeId);
            // All three grids are emptied, but only the two bill grids are refilled below;
            // "entryentity" stays empty after a node click.
            this.getModel().deleteEntryData("mainbill");
            this.getModel().deleteEntryData("asstbill");
            this.getModel().deleteEntryData("entryentity");
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Rows for both grids are created in batch between beginInit and endInit, and the two
            // updateView calls then send the rebuilt grids to the page.
            model.beginInit();
            TableValueSetter mainVS = this.getMainVS(nodeId);
            TableValueSetter asstVS = this.getAsstVS(nodeId);
            model.batchCreateNewEntryRow("mainbill", mainVS);
            model.batchCreateNewEntryRow("asstbill", asstVS);
            model.endInit();
            this.getView().updateView("mainbill");
            this.getView().updateView("asstbill");
        }
    }

    /**
     * Maps the verify relation to the main grid's source: APPURIN or PURSELF read im_purinbill
     * with positive quantities, APPURRETURN im_purinbill negative, APPURRECED im_purreceivebill
     * positive, APOMIN or OMINSELF the getOmInBillKey entity positive, APOMINRETURN that entity
     * negative, and every other value AP finance bills positive. getMainSupplierMap follows the
     * same mapping, so the tree lists the suppliers whose bills this grid can show.
     */
    private TableValueSetter getMainVS(String nodeId) {
        String omInBillKey = VerifyServiceHelper.getOmInBillKey();
        String verifyRelation = (String)this.getModel().getValue("verifyrelation");
        TableValueSetter mainVS = ManualVerifyPluginHelper.getMainBillSetter();
        if (!VerifyRelationEnum.APPURIN.getValue().equals(verifyRelation) && !VerifyRelationEnum.PURSELF.getValue().equals(verifyRelation)) {
            if (VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRelation)) {
                DataSet imPurDS = this.getImPurBills(nodeId, "im_purinbill", false);
                this.processImPurVS(mainVS, imPurDS);
            } else if (VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation)) {
                DataSet imPurDS = this.getImPurBills(nodeId, "im_purreceivebill", true);
                this.processImPurVS(mainVS, imPurDS);
            } else if (!VerifyRelationEnum.APOMIN.getValue().equals(verifyRelation) && !VerifyRelationEnum.OMINSELF.getValue().equals(verifyRelation)) {
                if (VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation)) {
                    DataSet imPurDS = this.getImPurBills(nodeId, omInBillKey, false);
                    this.processImPurVS(mainVS, imPurDS);
                } else {
                    DataSet apFinDS = this.getApFinBills(nodeId, true);
                    this.processApFinVS(mainVS, apFinDS);
                }
            } else {
                DataSet imPurDS = this.getImPurBills(nodeId, omInBillKey, true);
                this.processImPurVS(mainVS, imPurDS);
            }
        } else {
            DataSet imPurDS = this.getImPurBills(nodeId, "im_purinbill", true);
            this.processImPurVS(mainVS, imPurDS);
        }

        return mainVS;
    }

    /**
     * Maps the verify relation to the second grid's source: APPURRETURN, APFINSELF and
     * APOMINRETURN read AP finance bills with negative quantities; APPURIN, APPURRECED and APOMIN
     * read AP finance bills positive; OMINSELF reads the getOmInBillKey entity negative; every
     * other value, PURSELF included, reads im_purinbill negative. getAsstSupplierMap mirrors this
     * mapping for the tree.
     */
    private TableValueSetter getAsstVS(String nodeId) {
        String verifyRelation = (String)this.getModel().getValue("verifyrelation");
        TableValueSetter asstVS = ManualVerifyPluginHelper.getAsstBillSetter();
        if (!VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRelation) && !VerifyRelationEnum.APFINSELF.getValue().equals(verifyRelation) && !VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation)) {
            if (!VerifyRelationEnum.APPURIN.getValue().equals(verifyRelation) && !VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation) && !VerifyRelationEnum.APOMIN.getValue().equals(verifyRelation)) {
                if (VerifyRelationEnum.OMINSELF.getValue().equals(verifyRelation)) {
                    DataSet apFinDS = this.getImPurBills(nodeId, VerifyServiceHelper.getOmInBillKey(), false);
                    this.processImPurVS(asstVS, apFinDS);
                } else {
                    DataSet imPurDS = this.getImPurBills(nodeId, "im_purinbill", false);
                    this.processImPurVS(asstVS, imPurDS);
                }
            } else {
                DataSet apFinDS = this.getApFinBills(nodeId, true);
                this.processApFinVS(asstVS, apFinDS);
            }
        } else {
            DataSet apFinDS = this.getApFinBills(nodeId, false);
            this.processApFinVS(asstVS, apFinDS);
        }

        return asstVS;
    }

    /**
     * Counts first, so an oversized result fails with a message instead of being cut off, then
     * queries entry-level rows ordered by bill number, business date and material, capped at
     * getQueryEntryCount rows.
     */
    private DataSet getApFinBills(String nodeId, boolean positive) {
        QFilter apFinFilter = this.getApFinFilter(nodeId, positive);
        this.checkMaxCount("ap_finapbill", apFinFilter.toArray());
        String selector = "id,billno,bizdate,currency,basecurrency,quotation,exchangerate,detailentry.id,detailentry.corebillno,detailentry.material,detailentry.actprice,detailentry.material.modelnum,detailentry.measureunit,detailentry.e_baseunit,detailentry.e_materialversion,detailentry.e_assistantattr,detailentry.e_unitconvertrate,detailentry.unverifyquantity,detailentry.e_unverifyamount,detailentry.configuredcode,detailentry.tracknumber";
        // With a null node id the filter has no supplier condition and only header ids and the
        // counterparty fields are selected.
        if (nodeId == null) {
            selector = "id,asstacttype,asstact";
        }

        return QueryServiceHelper.queryDataSet("manual_queryfin", "ap_finapbill", selector, apFinFilter.toArray(), "billno,bizdate,detailentry.material", this.getQueryEntryCount());
    }

    /**
     * Builds the supplier filter for the purchase-side entity, adds in-bill-only conditions,
     * checks the row count and then attaches a unit conversion rate to each entry row.
     */
    private DataSet getImPurBills(String nodeId, String entity, boolean positive) {
        QFilter purFilter = this.getPurFinFilter(nodeId, positive);
        if ("im_purinbill".equals(entity)) {
            // For im_purinbill an entry passes if the bill is virtual, or if it is not virtual and
            // its business type domain differs from "6"; three fixed business type ids are
            // excluded as well.
            QFilter isnotVmiDomianFilter = new QFilter("biztype.domain", "<>", "6");
            QFilter virtualBillFilter = new QFilter("isvirtualbill", "=", true);
            QFilter isnotvirtualBillFilter = new QFilter("isvirtualbill", "=", false);
            QFilter vmiFilter = isnotVmiDomianFilter.and(isnotvirtualBillFilter);
            purFilter.and(vmiFilter.or(virtualBillFilter));
            QFilter biztypeFilter = new QFilter("biztype", "not in", new long[]{1442618928659432448L, 1448629546520676352L, 1448630870343681024L});
            purFilter.and(biztypeFilter);
        }

        this.checkMaxCount(entity, purFilter.toArray());
        String selector = "id,billno,biztime,settlecurrency,currency,quotation,exchangerate,billentry.id,billentry.material.id,billentry.material.masterid,billentry.material.masterid.modelnum,billentry.qty,billentry.amount,billentry.unit,billentry.baseunit,billentry.mainbillnumber,billentry.baseqty,billentry.unverifyqty,billentry.actualprice,billentry.mversion,billentry.auxpty,billentry.configuredcode,billentry.tracknumber";
        String orderBy = "billno,biztime,billentry.material";
        DataSet finDataSet = QueryServiceHelper.queryDataSet("manual_querypur", entity, selector, purFilter.toArray(), orderBy, this.getQueryEntryCount());
        // Loads the unit conversions with converttype "1". This query is not limited by
        // getQueryEntryCount.
        DataSet multUnitDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "getmultimeasureunit", "bd_multimeasureunit", "materialid.id,measureunitid.id,denominator,numerator", new QFilter[]{new QFilter("converttype", "=", "1")}, (String)null);
        // A left join on material master id and entry unit keeps entries that have no matching
        // conversion, leaving their unitrate null. The 1.0 factor keeps the quotient from being an
        // integer division; numerator 12 over denominator 1 gives unitrate 12. The select list
        // fixes the column names that processImPurVS reads.
        finDataSet = finDataSet.join(multUnitDataSet, JoinType.LEFT).on("billentry.material.masterid", "materialid.id").on("billentry.unit", "measureunitid.id").select(new String[]{"id", "billno", "biztime", "settlecurrency", "quotation", "exchangerate", "currency", "billentry.id", "billentry.mainbillnumber", "billentry.material.masterid", "billentry.material.masterid.modelnum", "billentry.qty", "billentry.amount", "billentry.unit", "billentry.baseunit", "billentry.baseqty", "billentry.unverifyqty", "billentry.actualprice", "billentry.mversion", "billentry.auxpty", "billentry.configuredcode", "billentry.tracknumber"}, new String[]{"1.0*numerator/denominator unitrate"}).finish();
        return finDataSet;
    }

    /**
     * Feeds only the supplier tree: it loads id and supplier of every matching bill with no
     * supplier condition, sorted by supplier and limited to 10000 bills.
     */
    private DynamicObject[] getImPurBills4Supplier(String entity, boolean positive) {
        QFilter purFilter = this.getPurFinFilter((String)null, positive);
        String selector = "id,supplier";
        String orderBy = "supplier";
        return BusinessDataServiceHelper.load(entity, selector, purFilter.toArray(), orderBy, 10000);
    }

    /**
     * AP-side counterpart for the tree, reading the asstact field of up to 10000 matching AP
     * finance bills.
     */
    private DynamicObject[] getApFinBills4Supplier(boolean positive) {
        QFilter apFinFilter = this.getApFinFilter((String)null, positive);
        String selector = "id,asstacttype,asstact";
        return BusinessDataServiceHelper.load("ap_finapbill", selector, apFinFilter.toArray(), "asstact", 10000);
    }

    /**
     * Turns each joined purchase entry row into one positional 24-value row. The order has to
     * follow the fields of the setter from ManualVerifyPluginHelper, and it matches the order in
     * processApFinVS slot for slot.
     */
    private void processImPurVS(TableValueSetter vs, DataSet dataSet) {
        if (dataSet.hasNext()) {
            Iterator rowIterator = dataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                BigDecimal unverifyQuantity = row.getBigDecimal("billentry.unverifyqty");
                BigDecimal convertrate = row.getBigDecimal("unitrate");
                // Entries without a conversion from the left join count with rate 1, so base
                // quantity equals unverified quantity.
                if (convertrate == null) {
                    convertrate = BigDecimal.ONE;
                }

                BigDecimal price = row.getBigDecimal("billentry.actualprice");
                // The unverified quantity is filled twice, then base quantity is quantity times
                // rate, and the amount is recomputed as price times quantity and also filled
                // twice. For example, price 2.50, quantity 4 and rate 12 give base quantity 48 and
                // amount 10.00.
                Object[] rowData = new Object[]{row.getLong("id"), row.getLong("billentry.id"), row.get("billno"), row.get("billentry.mainbillnumber"), row.get("biztime"), row.get("settlecurrency"), row.get("quotation"), row.get("exchangerate"), row.get("currency"), row.get("billentry.material.masterid"), row.get("billentry.mversion"), row.get("billentry.material.masterid.modelnum"), row.get("billentry.auxpty"), row.get("billentry.configuredcode"), row.get("billentry.tracknumber"), row.get("billentry.unit"), convertrate, row.get("billentry.baseunit"), price, unverifyQuantity, unverifyQuantity, unverifyQuantity.multiply(convertrate), price.multiply(unverifyQuantity), price.multiply(unverifyQuantity)};
                vs.addRow(rowData);
            }
        }

    }

    /**
     * Same layout for AP finance entries. Here the conversion rate comes from the entry itself,
     * and the unverified amount is copied from e_unverifyamount rather than recomputed from price.
     */
    private void processApFinVS(TableValueSetter vs, DataSet dataSet) {
        if (dataSet.hasNext()) {
            Iterator rowIterator = dataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                BigDecimal unverifyQuantity = row.getBigDecimal("detailentry.unverifyquantity");
                BigDecimal convertrate = row.getBigDecimal("detailentry.e_unitconvertrate");
                // The currency slots are swapped relative to purchase rows: this row puts currency
                // where purchase rows put settlecurrency, and basecurrency where purchase rows put
                // currency.
                Object[] rowData = new Object[]{row.getLong("id"), row.getLong("detailentry.id"), row.get("billno"), row.get("detailentry.corebillno"), row.get("bizdate"), row.get("currency"), row.get("quotation"), row.get("exchangerate"), row.get("basecurrency"), row.get("detailentry.material"), row.get("detailentry.e_materialversion"), row.getString("detailentry.material.modelnum"), row.get("detailentry.e_assistantattr"), row.get("detailentry.configuredcode"), row.get("detailentry.tracknumber"), row.get("detailentry.measureunit"), convertrate, row.get("detailentry.e_baseunit"), row.get("detailentry.actprice"), unverifyQuantity, unverifyQuantity, unverifyQuantity.multiply(convertrate), row.get("detailentry.e_unverifyamount"), row.get("detailentry.e_unverifyamount")};
                vs.addRow(rowData);
            }
        }

    }

    /**
     * Builds the AP finance bill filter from the form: org, verify bill type numbers from
     * VerifyServiceHelper, status "C", verify status "10" or "20", and a business date range. A
     * non-null asstactId is parsed as a long, so the node id must be numeric, and is widened
     * through BaseDataHelper.getBaseDataIds over bd_supplier.
     */
    protected QFilter getApFinFilter(String asstactId, boolean positive) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        QFilter filter = new QFilter("org", "=", org.getPkValue());
        filter.and(new QFilter("billtypeid.number", "in", VerifyServiceHelper.getVerifyBillTypeNum()));
        filter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        // An empty currency field means bills in every currency are returned.
        if (currency != null) {
            filter.and(new QFilter("currency", "=", currency.getPkValue()));
        }

        filter.and(new QFilter("verifystatus", "in", new String[]{"10", "20"}));
        if (asstactId != null) {
            filter.and(new QFilter("asstact", "in", BaseDataHelper.getBaseDataIds("bd_supplier", Long.parseLong(asstactId))));
        }

        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        filter.and(new QFilter("bizdate", ">=", startDate));
        // The end date goes through DateUtils.getDataFormat before the <= comparison, while the
        // start date is used as picked.
        filter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
        // Entries with zero unverified quantity fail both branches, so they never appear in either
        // grid.
        if (positive) {
            filter.and(new QFilter("detailentry.unverifyquantity", ">", 0));
        } else {
            filter.and(new QFilter("detailentry.unverifyquantity", "<", 0));
        }

        // A material value that is an empty collection still adds a condition, material > 0; only
        // a null value adds none.
        if (this.getModel().getValue("material") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection)this.getModel().getValue("material");
            if (materialColl.size() > 0) {
                filter.and(new QFilter("detailentry.material", "in", ApHelper.getIdList4MultiBase(materialColl)));
            } else {
                filter.and(new QFilter("detailentry.material", ">", 0));
            }
        }

        String coreBill = (String)this.getModel().getValue("corebillid");
        // Blank or whitespace-only text adds no condition; otherwise the text is used unchanged in
        // a like comparison on the entry core bill number.
        if (coreBill != null && !"".equals(coreBill.trim())) {
            filter.and(new QFilter("detailentry.corebillno", "like", coreBill));
        }

        boolean verifyPresent = (Boolean)this.getModel().getValue("verifypresent");
        if (verifyPresent) {
            filter.and(new QFilter("detailentry.ispresent", "=", true));
        } else {
            filter.and(new QFilter("detailentry.ispresent", "=", false));
        }

        // The same three business type ids that getImPurBills excludes for in-bills.
        filter.and(new QFilter("biztype", "not in", new long[]{1442618928659432448L, 1448629546520676352L, 1448630870343681024L}));
        return filter;
    }

    /**
     * Builds the purchase-side filter. Unlike the AP filter it has no bill type or verify status
     * condition, compares settlecurrency instead of currency, and ties the org to the entry
     * settlement org.
     */
    protected QFilter getPurFinFilter(String asstactId, boolean positive) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (currency != null) {
            filter.and(new QFilter("settlecurrency", "=", currency.getPkValue()));
        }
        // When the "newManualVerify4Query" setting is the text "true", the supplier condition
        // depends on the relation: apomin, ominself and apominreturn filter the header supplier,
        // and all other relations filter the entry invoicesupplier. When the setting has any other
        // value, the header supplier is always used.
        String verifyQuery = StdConfig.get("newManualVerify4Query");
        if("true".equals(verifyQuery)){
            String verifyRelation = (String)this.getModel().getValue("verifyrelation");
            boolean isOmin = ("apomin".equals(verifyRelation) || "ominself".equals(verifyRelation) || "apominreturn".equals(verifyRelation));
            if(isOmin && asstactId != null){
                filter.and(new QFilter("supplier","in", BaseDataHelper.getBaseDataIds("bd_supplier",Long.parseLong( asstactId))));
            }
            if(!isOmin && asstactId != null){
                filter.and(new QFilter("billentry.invoicesupplier","in", BaseDataHelper.getBaseDataIds("bd_supplier",Long.parseLong( asstactId))));
            }
        }else {
            if (asstactId != null) {
                filter.and(new QFilter("supplier", "in", BaseDataHelper.getBaseDataIds("bd_supplier", Long.parseLong(asstactId))));
            }

        }

        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        filter.and(new QFilter("biztime", ">=", startDate));
        filter.and(new QFilter("biztime", "<=", DateUtils.getDataFormat(endDate, false)));
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        filter.and(new QFilter("billentry.entrysettleorg", "=", org.getPkValue()));
        // Picked materials are first reduced to master ids, and then to bd_materialinventoryinfo
        // ids loaded by those master ids, because billentry.material is compared with these
        // inventory info ids rather than with the picked material ids.
        if (this.getModel().getValue("material") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection)this.getModel().getValue("material");
            if (materialColl.size() > 0) {
                List<Long> masterIds = new ArrayList(materialColl.size());
                Iterator materialIterator = materialColl.iterator();

                while(materialIterator.hasNext()) {
                    DynamicObject obj = (DynamicObject)materialIterator.next();
                    masterIds.add(obj.getDynamicObject("fbasedataid").getLong("masterid"));
                }

                Map<Object, DynamicObject> materialInbentoryMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "id", new QFilter[]{new QFilter("masterid", "in", masterIds)});
                List<Long> materialInbentoryIds = (List)materialInbentoryMap.values().stream().map((dynamicObject) -> {
                    return dynamicObject.getLong("id");
                }).collect(Collectors.toList());
                filter.and(new QFilter("billentry.material", "in", materialInbentoryIds));
            } else {
                filter.and(new QFilter("billentry.material", ">", 0));
            }
        }

        // Zero unverified quantities are excluded here too, whichever sign is requested.
        if (positive) {
            filter.and(new QFilter("billentry.unverifyqty", ">", 0));
        } else {
            filter.and(new QFilter("billentry.unverifyqty", "<", 0));
        }

        String coreBill = (String)this.getModel().getValue("corebillid");
        if (coreBill != null && !"".equals(coreBill.trim())) {
            filter.and(new QFilter("billentry.mainbillnumber", "like", coreBill));
        }

        boolean verifyPresent = (Boolean)this.getModel().getValue("verifypresent");
        if (verifyPresent) {
            filter.and(new QFilter("billentry.ispresent", "=", true));
        } else {
            filter.and(new QFilter("billentry.ispresent", "=", false));
        }

        // Entries flagged as logistics bills never match.
        filter.and("billentry.logisticsbill", "=", false);
        return filter;
    }

    /**
     * Collapses the query panel, clears all grids and shows the result panels before rebuilding
     * the tree. The grids are refilled only by the node click that loadTreeView fires at the end.
     */
    private void btnQueryClick() {
        Container queryPanel = (Container)this.getControl("querypanel");
        queryPanel.setCollapse(true);
        this.getModel().deleteEntryData("mainbill");
        this.getModel().deleteEntryData("asstbill");
        this.getModel().deleteEntryData("entryentity");
        this.getView().setVisible(Boolean.TRUE, new String[]{"toolbarpanel", "contentpanel"});
        this.loadTreeView();
    }

    /**
     * Rebuilds the tree from scratch under a single root with id "supplier" and a localized label.
     * Each child node id is a supplier master id.
     */
    private void loadTreeView() {
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode((String)null, "supplier", ResManager.loadKDString("供应商", "ManualVerifyPlugin4Query_0", "fi-ap-formplugin", new Object[0]));
        List<TreeNode> childs = new ArrayList();
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand("supplier");
        DynamicObjectCollection supplierColl = (DynamicObjectCollection)this.getModel().getValue("supplier");
        Iterator supplierIterator;
        DynamicObject supplier;
        // If suppliers were picked on the form, each one becomes a node even if it has no open
        // bills; in this loop the update clause adds the node for the element that the body has
        // just read.
        if (supplierColl != null && supplierColl.size() > 0) {
            for(supplierIterator = supplierColl.iterator(); supplierIterator.hasNext(); childs.add(new TreeNode("supplier", supplier.getDynamicObject("fbasedataid").getString("masterid"), supplier.getDynamicObject("fbasedataid").getLocaleString("name").toString()))) {
                supplier = (DynamicObject)supplierIterator.next();
            }
        } else {
            // Otherwise the children are the union of suppliers found for both grids. Keys are
            // master ids, so a supplier found on both sides yields one node, and the second map's
            // name wins. Node order follows HashMap iteration, not the supplier sort of the loads.
            Map<String, String> mainMap = this.getMainSupplierMap();
            Map<String, String> asstMap = this.getAsstSupplierMap();
            Iterator asstIterator = asstMap.entrySet().iterator();

            while(asstIterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry)asstIterator.next();
                mainMap.put(entry.getKey(), entry.getValue());
            }

            mainMap.entrySet().stream().forEach((entry) -> {
                childs.add(new TreeNode("supplier", entry.getKey(), entry.getValue()));
            });
        }

        root.addChildren(childs);
        // The first child is focused by default, unless the cached "node" id matches a child,
        // which happens after a refresh. A cached id that is no longer listed falls back to the
        // first child.
        if (childs.size() > 0) {
            TreeNode focusNode = childs.get(0);
            if (this.getPageCache().get("node") != null) {
                String nodeId = this.getPageCache().get("node");
                for(Iterator childIterator = childs.iterator(); childIterator.hasNext(); ) {
                    TreeNode node = (TreeNode)childIterator.next();
                    if (nodeId.equals(node.getId())) {
                        focusNode = node;
                        break;
                    }
                }
            }

            treeView.focusNode(focusNode);
            // Fires the click in code so the grids load without a user click. It passes the root
            // id as parent, so the node passes the parent check in treeNodeClick. With no children
            // the grids stay empty as btnQueryClick left them.
            treeView.treeNodeClick("supplier", focusNode.getId());
        }

    }

    /**
     * Collects master id to name for suppliers with matching bills on the main side, choosing
     * entity, quantity sign and supplier field by the same branches as getMainVS. AP bills read
     * asstact and purchase bills read supplier; bills with an empty field are skipped.
     */
    private Map<String, String> getMainSupplierMap() {
        Map<String, String> mainMap = new HashMap();
        String verifyRelation = (String)this.getModel().getValue("verifyrelation");
        DynamicObject[] bills = null;
        String fieldName = null;
        if (!VerifyRelationEnum.APPURIN.getValue().equals(verifyRelation) && !VerifyRelationEnum.PURSELF.getValue().equals(verifyRelation)) {
            if (VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRelation)) {
                bills = this.getImPurBills4Supplier("im_purinbill", false);
                fieldName = "supplier";
            } else if (VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation)) {
                bills = this.getImPurBills4Supplier("im_purreceivebill", true);
                fieldName = "supplier";
            } else if (!VerifyRelationEnum.APOMIN.getValue().equals(verifyRelation) && !VerifyRelationEnum.OMINSELF.getValue().equals(verifyRelation) && !VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation)) {
                bills = this.getApFinBills4Supplier(true);
                fieldName = "asstact";
            } else {
                // Only APOMINRETURN asks for negative quantities in this branch; APOMIN and
                // OMINSELF ask for positive ones, as in getMainVS.
                bills = this.getImPurBills4Supplier(VerifyServiceHelper.getOmInBillKey(), !VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation));
                fieldName = "supplier";
            }
        } else {
            bills = this.getImPurBills4Supplier("im_purinbill", true);
            fieldName = "supplier";
        }

        if (bills != null && bills.length > 0) {
            for(int i = 0; i < bills.length; ++i) {
                DynamicObject bill = bills[i];
                DynamicObject asstact = bill.getDynamicObject(fieldName);
                if (asstact != null) {
                    mainMap.put(asstact.getString("masterid"), asstact.getString("name"));
                }
            }
        }

        return mainMap;
    }

    /**
     * Same collection for the second grid, following the branches of getAsstVS, so the tree also
     * lists suppliers whose bills appear only in that grid.
     */
    private Map<String, String> getAsstSupplierMap() {
        Map<String, String> asstMap = new HashMap();
        String verifyRelation = (String)this.getModel().getValue("verifyrelation");
        DynamicObject[] bills = null;
        String fieldName = null;
        if (!VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRelation) && !VerifyRelationEnum.APFINSELF.getValue().equals(verifyRelation) && !VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation)) {
            if (!VerifyRelationEnum.APPURIN.getValue().equals(verifyRelation) && !VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation) && !VerifyRelationEnum.APOMIN.getValue().equals(verifyRelation)) {
                if (VerifyRelationEnum.OMINSELF.getValue().equals(verifyRelation)) {
                    bills = this.getImPurBills4Supplier(VerifyServiceHelper.getOmInBillKey(), false);
                    fieldName = "supplier";
                } else {
                    bills = this.getImPurBills4Supplier("im_purinbill", false);
                    fieldName = "supplier";
                }
            } else {
                bills = this.getApFinBills4Supplier(true);
                fieldName = "asstact";
            }
        } else {
            bills = this.getApFinBills4Supplier(false);
            fieldName = "asstact";
        }

        if (bills != null && bills.length > 0) {
            for(int i = 0; i < bills.length; ++i) {
                DynamicObject bill = bills[i];
                DynamicObject asstact = bill.getDynamicObject(fieldName);
                if (asstact != null) {
                    asstMap.put(asstact.getString("masterid"), asstact.getString("name"));
                }
            }
        }

        return asstMap;
    }

    /**
     * Runs a separate count over the same filter before the real query. A total equal to the limit
     * still passes; with the default limit 50000, a count of 50001 throws
     * ManaulSettleQueryException carrying the entity's display name and the limit. The message
     * argument order matches the %1$s and %2$s placeholders.
     */
    private void checkMaxCount(String entityKey, QFilter[] filter) {
        int totalCnt = QueryServiceHelper.queryDataSet("checkMaxCount", entityKey, "id", filter, (String)null).count("id", false);
        int queryEntryCount = this.getQueryEntryCount();
        if (totalCnt > queryEntryCount) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
            ErrorCode ec = new ErrorCode("MANUALVERIFY_QUERY", ResManager.loadKDString("[%1$s]查询的单据分录数量超过了设置的最大值%2$s。", "ManualVerifyPlugin4Query_1", "fi-ap-formplugin", new Object[0]));
            throw new ManaulSettleQueryException(ec, new Object[]{dataEntityType.getDisplayName(), queryEntryCount});
        }
    }

    /**
     * Reads the "queryEntryCount" setting on every call and falls back to 50000 when it is empty.
     * A value that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    private int getQueryEntryCount() {
        int queryEntryCount = 50000;
        String queryEntryCountConfig = StdConfig.get("queryEntryCount");
        if (!ObjectUtils.isEmpty(queryEntryCountConfig)) {
            queryEntryCount = Integer.parseInt(queryEntryCountConfig);
        }

        return queryEntryCount;
    }
}
