/*
 * Fills in default currency, exchange-rate and date fields on a bill's data model, and keeps the
 * "planentity" plan rows in line with the bill totals. createByInit takes its defaults from an
 * InitHelper. calculatePlan gets plan rows from FinPlanRowService, grows or shrinks the entry to
 * the same row count, and then writes each row's amounts and due date. calculatePlan4Copy
 * recalculates only the local-currency amounts of the rows already there. In both amount paths,
 * every row except the last is converted and rounded, and the last row takes the remainder, so the
 * rows add up exactly to the bill totals.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApBillFormHelper {

    /**
     * Requires init to return a non-null standard currency, because its primary key is read
     * without a null check.
     */
    public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init){

        //单据默认本位币
        DynamicObject cur = init.getStandardCurrency();
        if (ObjectUtils.isEmpty(model.getValue("currency"))) {
            model.setValue("currency", cur.getPkValue());
        }
        // Unlike currency, which keeps any value already on the model, basecurrency is always
        // overwritten with the standard currency.
        model.setValue("basecurrency", cur.getPkValue());

        //设置默认的汇率 汇率表
        if (ObjectUtils.isEmpty(model.getValue("exchangerate"))
                || BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("exchangerate")) == 0)
            model.setValue("exchangerate", 1);

        if (ObjectUtils.isEmpty(model.getValue("exratetable")))
            model.setValue("exratetable", init.getExrateTable().getPkValue());

        // The date adjustment is skipped when the page cache holds "isWebApi" = "true", so a
        // bizdate supplied that way stays as it is.
        if (!"true".equals(pageCache.get("isWebApi"))) {
            // Uses the init current date, or the start date when the current date is empty.
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
            Date bizDate = (Date) model.getValue("bizdate");
            // Only moves bizdate forward. A bizdate later than the current date is kept, and
            // duedate is filled only while it is empty.
            if (currentDate.after(bizDate)) {
                model.setValue("bizdate", currentDate);
                if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }

        Date bookDate = (Date) model.getValue("bizdate");
        // With no bizdate, the book date starts from the system date instead.
        if (ObjectUtils.isEmpty(bookDate)) {
            bookDate = new Date();
        }
        Date currentDate = init.getCurrentDate();
        // The book date is never earlier than the init current date: a bizdate before it is
        // replaced by it.
        bookDate = (currentDate != null && bookDate.before(currentDate)) ? currentDate : bookDate;
        model.setValue("bookdate", bookDate);
    }

    /**
     * Converts each row's planpricetax into the local currency, except the last row. For example,
     * with quotation "1", rate 3, precision 2, a pricetaxtotalbase of 10.00 and rows of 10 each,
     * the first two rows get 3.33 each and the last row gets 10.00 - 6.66 = 3.34.
     */
    public static void calculatePlan4Copy(IDataModel model){
        int currentRowCount = model.getEntryRowCount("planentity");
        // 获取单据本位币金额
        BigDecimal pricetaxtotalbase = (BigDecimal)model.getValue("pricetaxtotalbase");
        DynamicObject basecur = (DynamicObject) model.getValue("basecurrency");
        //本位币精度
        int localpecision = basecur.getInt("amtprecision");
        // 汇率方向
        String quotation = (String) model.getValue("quotation");
        // 汇率
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        BigDecimal planpricetaxloc = BigDecimal.ZERO;

        // With a zero rate, quotation "0" selects the multiply branch, so the rows get zero
        // instead of a division by zero.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0)
            // 汇率为零,将汇率方向置为"0"不能再换本位币
            quotation = "0";

        for (int i = 0; i < currentRowCount; i++) {

            // 计算单据本位币金额: 针对最后一条计划,利用付款计划表中之前行(不包括最后一分录)的金额之和与 pricetaxtotalbase 相减,得到最后一条金额.
            if (i == currentRowCount - 1) {
                // The last row's own planpricetax is not used; its local amount is only the
                // remainder.
                BigDecimal lastRowlocAmt = pricetaxtotalbase.subtract(planpricetaxloc);

                model.setValue("planpricetaxloc", lastRowlocAmt, i);
                model.setValue("unplansettlelocamt", lastRowlocAmt, i);
            } else {
                BigDecimal planpricetax = (BigDecimal) model.getValue("planpricetax", i);
                BigDecimal rowlocpricetax; // 本位币金额

                if ("1".equals(quotation)) {
                    rowlocpricetax = planpricetax.divide(exchangeRate, localpecision, RoundingMode.HALF_UP);
                } else {
                    rowlocpricetax = planpricetax.multiply(exchangeRate).setScale(localpecision, RoundingMode.HALF_UP);
                }
                model.setValue("planpricetaxloc", rowlocpricetax, i);
                model.setValue("unplansettlelocamt", rowlocpricetax, i);

                planpricetaxloc = planpricetaxloc.add(rowlocpricetax);
            }
        }
    }

    public static void calculatePlan(IDataModel model){

        // Does nothing for written-off bills.
        if ((boolean)model.getValue("iswrittenoff")) return;

        List<PlanRow> planRows = calculatePlanRow(model);

        int currentRowCount = model.getEntryRowCount("planentity");
        int diffRowCount = planRows.size() - currentRowCount;
        // Extra rows are appended. Surplus rows are deleted from the tail, so 5 current rows
        // against 3 plan rows deletes indexes 4 and 3.
        if (diffRowCount > 0) {
            model.batchCreateNewEntryRow("planentity", diffRowCount);
        } else if (diffRowCount < 0) {
            int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
            for (int i = 0; i < Math.abs(diffRowCount); i++) {
                deleteRowIndexs[i] = currentRowCount - i - 1;
            }
            model.deleteEntryRows("planentity", deleteRowIndexs);
        }

        updateByPlanList(planRows, model);
    }

    /**
     * 生成付款条款分录
     *
     * @param model
     */
    public static List<PlanRow> calculatePlanRow(IDataModel model) {
        // 生成付款条款分录
        FinPlanRowService planRowService = BeanFactory.getBean(FinPlanRowService.class);
        // An existing termsdate is kept; otherwise the service derives one from the bill, and the
        // value is written back before the plan rows are calculated.
        Date termsDate = (Date) model.getValue("termsdate");
        DynamicObject bill = model.getDataEntity(true);
        if (termsDate == null) {
            termsDate = planRowService.getTermsDate(bill);
        }
        model.setValue("termsdate", termsDate);

        return planRowService.calculatePlanRows(bill, termsDate);
    }

    /**
     * 根据付款计划表重新计算金额
     *
     * @param planRows
     * @param model
     */
    private static void updateByPlanList(List<PlanRow> planRows, IDataModel model) {
        Date planMaxDuedate = null;
        // A settlement type object is reduced to its primary key so that it can be used as the
        // default for each row.
        Object settlementtype = model.getValue("settlementtype");
        if (settlementtype instanceof DynamicObject) {
            settlementtype = ((DynamicObject) settlementtype).getPkValue();
        }
        // 汇率方向
        String quotation = (String) model.getValue("quotation");
        // 汇率
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");

        // Same zero-rate guard as in calculatePlan4Copy: dividing is only allowed when the rate is
        // non-zero.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0)
            // 汇率为零,将汇率方向置为"0"不能再换本位币
            quotation = "0";

        //精度
        int localPrecision = getLocalPrecision(model);

        // 单据价税合计
        BigDecimal priceTaxTotal = (BigDecimal)model.getValue("pricetaxtotal");
        BigDecimal priceTaxTotalBase = (BigDecimal)model.getValue("pricetaxtotalbase");

        for (int i = 0; i < planRows.size(); i++) {
            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt();
            BigDecimal planAmtBase = BigDecimal.ZERO;
            // The last row takes whatever remains of both totals. With pricetaxtotal 100 and
            // earlier rows of 30 and 30, it gets 40, whatever planAmt the service gave it.
            if (i == planRows.size() - 1) {
                planAmt = priceTaxTotal;
                planAmtBase = priceTaxTotalBase;
            } else {
                if ("1".equals(quotation)) {
                    planAmtBase = planAmt.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                } else {
                    planAmtBase = planAmt.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                }
                // Running totals are reduced by the rounded local amounts, so rounding differences
                // end up in the last row.
                priceTaxTotal = priceTaxTotal.subtract(planAmt);
                priceTaxTotalBase = priceTaxTotalBase.subtract(planAmtBase);
            }
            model.setValue( "planpricetax", planAmt, i );
            model.setValue( "unplanlockamt", planAmt, i );
            model.setValue( "unplansettleamt", planAmt, i );
            model.setValue( "planpricetaxloc", planAmtBase, i );
            model.setValue( "unplansettlelocamt", planAmtBase, i );
            model.setValue( "planduedate", palnDuedate, i );
            // A settlement type already set on a row is kept.
            if (EmptyUtils.isEmpty(model.getValue("plansettletype", i))) {
                model.setValue("plansettletype", settlementtype, i);
            }
            // Tracks the latest non-null due date. A leading null is replaced by the first
            // non-null date after it.
            if(planMaxDuedate == null) {
                planMaxDuedate =  palnDuedate;
            }else if(palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate)?palnDuedate:planMaxDuedate;
            }

        }

        // The bill duedate is overwritten only when a paycond is set.
        if(planMaxDuedate != null && !ObjectUtils.isEmpty(model.getValue("paycond"))) {
            model.setValue( "duedate", planMaxDuedate );
        }
    }

    /**
     * 功能：获取本位的精度<br>
     *
     * @param model
     *
     * @return 本位币精度
     */
    public static int getLocalPrecision(IDataModel model) {
        // Falls back to 2 decimal places when no base currency is set.
        int localPrecision = 2;
        DynamicObject  baseCurrency = (DynamicObject)model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }
}
