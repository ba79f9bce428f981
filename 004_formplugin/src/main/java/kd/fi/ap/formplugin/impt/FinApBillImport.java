/*
 * Adjusts and checks each finance payable bill during import, returning an error message or null
 * for each bill. The import type is read once from the context options and cached; only "new"
 * counts as a new import, and any other value is handled as an update. The method fills in default
 * false flags and checks that each detail row that is not a gift has the price or amount field its
 * tax and total flags require. It removes system-kept fields from the rows and the header, with
 * different lists for new and update imports, then runs the purchaser and department check. A
 * KDBizException thrown at any step becomes the returned message, so later steps are skipped.
 */
package kd.fi.ap.formplugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.impt.BillImportPlugin;

/**
 * 财务应付批量引入
 **/
public class FinApBillImport extends BillImportPlugin {

    /**
     * Empty means not yet read. bizCheck fills it on first use and reuses it for every later bill
     * on this instance.
     */
    private String importType="";

    public FinApBillImport() {
        super(false);
    }

    protected String bizCheck(JSONObject data) {
        String message = null;
        try {
            if (StringUtils.isEmpty(this.importType)) {
                // The "importtype" option must be present. toString on a missing value raises
                // NullPointerException, which the KDBizException catch below does not turn into a
                // message.
                this.importType = this.ctx.getOption().get("importtype").toString();
            }
            boolean isNew = this.isNewImport(this.importType);

            // A flag that is missing or null counts as false. It is written back only when the key
            // is absent, so an explicit null stays in the data.
            boolean includetax =data.get("isincludetax") != null ? (boolean)data.get("isincludetax"):false;
            if(!data.containsKey("isincludetax")){
                data.put("isincludetax",includetax);
            }
            boolean isPriceTotal =data.get("ispricetotal") != null ? (boolean)data.get("ispricetotal"):false;
            if(!data.containsKey("ispricetotal")){
                data.put("ispricetotal",isPriceTotal);
            }
            boolean isPeriod = data.get("isperiod") != null ?  (boolean)data.get("isperiod"):false;
            boolean isfx=data.get("isfx") != null ? (boolean)data.get("isfx"):false;
            boolean isfxpricetaxtotal = data.get("isfxpricetaxtotal") != null ? (boolean)data.get("isfxpricetaxtotal"):false;
            checkIsFx(isfx,isfxpricetaxtotal);

            // detailentry must be present, because the loop reads its size without a null check.
            JSONArray entries = (JSONArray)data.get("detailentry");
            for(int i = 0; i < entries.size(); ++i) {
                JSONObject row = (JSONObject)entries.get(i);
                // A 1-based row number, used in the error messages.
                int seq = i + 1;

                boolean ispresent = row.get("ispresent") != null ? (boolean)row.get("ispresent"):false;
                if(!row.containsKey("ispresent")){
                    row.put("ispresent",false);
                }
                // Gift rows skip the price check. For rows that are not gifts, includetax and
                // ispricetotal pick the required field. For example, true/false requires pricetax,
                // false/false requires price, false/true requires e_amount, and true/true requires
                // e_pricetaxtotal.
                if(!ispresent){
                    if (includetax && !isPriceTotal) {
                        checkEntryNull(row.get("pricetax"), ResManager.loadKDString("含税单价","FinApBillImport_0","fi-ap-formplugin"), seq);
                    }else if(!includetax && !isPriceTotal){
                        checkEntryNull(row.get("price"),ResManager.loadKDString("单价","FinApBillImport_1","fi-ap-formplugin"),seq);
                    }else if(!includetax && isPriceTotal){
                        checkEntryNull(row.get("e_amount"),ResManager.loadKDString("金额","FinApBillImport_2","fi-ap-formplugin"),seq);
                    }else if(includetax && isPriceTotal){
                        checkEntryNull(row.get("e_pricetaxtotal"),ResManager.loadKDString("应付金额","FinApBillImport_3","fi-ap-formplugin"),seq);
                    }
                }

                // e_invoicedamt is removed only for new imports of bills that are not period
                // bills.
                if(!isPeriod && isNew) {
                    this.removeNoAssignField(row, new String[]{"e_invoicedamt"});
                }

                if(isNew) {
                    this.removeNoAssignField(row, new String[]{"isallocate","e_uninvoicedamt", "lockedamt", "unlockamt", "settledamt", "settledamtbase", "unsettleamt", "unsettleamtbase", "verifyquantity", "verifyamount", "actpricetax", "deductiblerate", "curdeductibleamt", "intercostamt", "e_farmproducts"});
                } else {
                    String entry_id = row.getString("entry_id");
                    String e_srcid = row.getString("e_srcid");
                    String e_srcentryid = row.getString("e_srcentryid");

                    // On update, rows without source ids lose only the computed fields. A row with
                    // a source id must also have entry_id, or it is rejected. Such existing
                    // entries also lose material and measureunit, so the import cannot change
                    // them.
                    if (StringUtils.isEmpty(e_srcid) && StringUtils.isEmpty(e_srcentryid)) {
                        this.removeNoAssignField(row, new String[]{"isallocate","verifyquantity", "verifyamount", "lockedamt", "unlockamt", "settledamt", "settledamtbase", "unsettleamt", "actpricetax", "deductiblerate", "curdeductibleamt", "intercostamt", "e_farmproducts"});
                    }else {
                        if (StringUtils.isEmpty(entry_id)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("更新引入新增分录时，源单id、源单分录id必须为空。", "BillImportPlugin_5", "fi-arapcommon"), new Object[0]));
                        } else {
                            this.removeNoAssignField(row, new String[]{"material", "measureunit","isallocate", "e_uninvoicedamt", "lockedamt", "unlockamt", "settledamt", "settledamtbase", "unsettleamt", "unsettleamtbase", "verifyquantity", "verifyamount", "actpricetax", "deductiblerate", "curdeductibleamt", "intercostamt", "e_farmproducts"});
                        }
                    }
                }
            }

            // Plan entries are optional, and each one loses its locked and settled amounts.
            JSONArray planEntries = (JSONArray)data.get("planentity");
            if(planEntries != null) {
                for(int i = 0; i < planEntries.size(); ++i) {
                    JSONObject row = (JSONObject)planEntries.get(i);
                    this.removeNoAssignField(row, new String[]{"planlockedamt", "plansettledamt", "plansettledlocamt"});
                }
            }

            // Defaulted after the row loop. The isPeriod flag used above was already read as false
            // when the key was missing.
            if (!data.containsKey("isperiod"))data.put("isperiod", Boolean.FALSE);
            if (isNew) {
                String billStatus = data.getString("billstatus");
                // A new import may not bring bills with status B or C. An empty or missing status
                // passes.
                if (!StringUtils.isEmpty(billStatus) && ("B".equals(billStatus) || "C".equals(billStatus))){
                    throw new KDBizException(ResManager.loadKDString("单据状态为已提交或已审核的单据不允许引入。", "FinArBillImportValidator_0", "fi-ar-opplugin"));
                }

                this.removeNoAssignField(data, new String[]{"verifystatus", "settlestatus", "settleamount", "settleamountbase", "istanspay", "isvoucher", "imageno", "isarchive", "iswrittenoff", "hadwrittenoff", "relationpay", "bookdate", "isrefinv", "isinvoicematch","sourcebillid","sourcebillno","sourcebilltype"});
                // The inventry and subentryentity entries are dropped entirely on new imports.
                data.remove("inventry");
                data.remove("subentryentity");
            } else {
                this.removeNoAssignField(data, new String[]{"billstatus", "ispremium", "verifystatus", "settlestatus", "istanspay", "isvoucher", "imageno", "isarchive", "iswrittenoff", "hadwrittenoff", "relationpay", "bookdate", "isrefinv", "isinvoicematch", "currency", "pricetaxtotal", "amount", "tax", "pricetaxtotalbase", "amountbase", "uninvoicedamt", "unsettleamount", "unsettleamountbase", "unverifyamount", "settleamount", "settleamountbase", "adjustamount", "adjustlocalamt","isincludetax"});
            }

            // Reached only when every earlier check passed. Its message, or null, becomes the
            // result.
            message = this.checkOperatorAndgroup(data, "purchaser", "purdept");
        } catch (KDBizException e) {
            message = e.getMessage();
        }
        return message;
    }

    private void removeNoAssignField(JSONObject data, String[] fields) {
        for(int i = 0; i < fields.length; ++i) {
            data.remove(fields[i]);
        }
    }

    /**
     * Only the exact string "new" returns true. null or any other value means update.
     */
    protected boolean isNewImport(String importType) {
        if ("new".equals(importType)) {
            return true;
        }
        return false;
    }
}
