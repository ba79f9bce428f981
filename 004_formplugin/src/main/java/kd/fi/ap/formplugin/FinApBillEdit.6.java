package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.formservice.PremiumEditController;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 费用应付单 编辑界面实现类
 */

public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener{
	private InitHelper init;

	private boolean isCopyData = false;

	/**
	 * 复制单据数据
	 * 
	 * @param evt 
	 */
	@Override
	public void afterCopyData(EventObject evt) {
		super.afterCopyData(evt);
		isCopyData = true;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org!=null){
			init = new InitHelper(org.getLong("id"), "ap_init");
			//取标准币
			this.getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
		}
		BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
		Object pkId=billShowParameter.getPkId();
		if(pkId!=null){
			// A copy taken from a premium bill starts with premium rate and amount at zero.
			DynamicObjectCollection finApBills=QueryServiceHelper.query("ap_finapbill","ispremium",
					new QFilter[]{new QFilter("id","=",pkId)});
			if(finApBills.size()>0){
				boolean srcIsPre =	finApBills.get(0).getBoolean("ispremium") ;
				if (srcIsPre ) {
					this.getModel().setValue("premiumrate", 0);
					this.getModel().setValue("premiumamt", BigDecimal.ZERO);
				}
			}
		}
		// Must run after basecurrency is set above, because create4Copy reads its amtprecision to
		// round base-currency amounts.
		create4Copy() ;
		matchSplitSchemeAndSplitPlan();
		Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate()
			: init.getCurrentDate();
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		if (bizDate == null) {
			bizDate = new Date();
		}
		// The business date is the later of the ledger's current date (or its start date when none
		// is set) and the copied date, which falls back to today.
		this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);

		// Rows of inventry are not carried over to a copy.
		getModel().deleteEntryData("inventry");
		BookDateHelper.setBookDate(getModel(), false);
		// A copy always counts as entered by hand, whatever the source type was.
		getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
	}

	private void create4Copy() {
		 BigDecimal exchangerate = (BigDecimal)this.getModel().getValue("exchangerate");
	         IBillModel model = (IBillModel) this.getModel();  
	         BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");  
	         BigDecimal headTotalPrice = (BigDecimal) model.getValue("amount"); 
	         BigDecimal pricetaxtotalbase=(BigDecimal)model.getValue("pricetaxtotalbase");
	         //本币精度
			 DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
			 int basePrecision = baseCurrency.getInt("amtprecision");
	         String quotation  = (String) model.getValue("quotation");
	         // A zero rate forces the multiply branch, so the divide paths below never divide by
	         // zero; every base amount then comes out as zero.
	         if(exchangerate.compareTo(BigDecimal.ZERO)==0)
				{
					quotation = "0";
				}
	         model.setValue("unsettleamount", headTotalPriceTax);
	         model.setValue("unsettleamountbase", pricetaxtotalbase);
	         model.setValue("unverifyamount", headTotalPrice);
	         model.setValue("uninvoicedamt", headTotalPriceTax);
	         model.setValue("duedate", new Date());
	         int count = model.getEntryRowCount("detailentry"); 
	         for (int i = 0; i < count; i++) {  
	        	 BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("e_pricetaxtotal", i); 
	        	 BigDecimal priceTaxTotalBase ;
	         	// Quotation "1" divides by the rate, so 113.00 at rate 7 and precision 2 gives
	         	// 16.14; any other quotation multiplies, giving 791.00.
	         	if("1".equals(quotation))
	     		 {
				  priceTaxTotalBase = entryTotalPriceTax.divide(exchangerate,basePrecision, RoundingMode.HALF_UP);	
	     		 }else {  
		       	 priceTaxTotalBase = entryTotalPriceTax.multiply(exchangerate).setScale(basePrecision, RoundingMode.HALF_UP);
	     		 }
	        	 BigDecimal entryamount = (BigDecimal) model.getValue("e_amount", i);  
	        	 BigDecimal quantity = (BigDecimal)model.getValue("quantity", i);
	        	 BigDecimal baseUnitQty = (BigDecimal) model.getValue("e_baseunitqty", i);
	        	 DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", i);
	        	 // A zero or empty quantity becomes 1 unless the bill is marked ispresent.
	        	 if((quantity.compareTo(BigDecimal.ZERO) == 0||ObjectUtils.isEmpty(quantity))&&!(Boolean)model.getValue("ispresent")) {
	        		 quantity=BigDecimal.valueOf(1L);
	        		 model.setValue("quantity", quantity,i);
	        	 }
	        	 if((baseUnitQty.compareTo(BigDecimal.ZERO) == 0||ObjectUtils.isEmpty(baseUnitQty))&&!(Boolean)model.getValue("ispresent")) {
	        		 // The base quantity is recomputed only when a conversion rate is present;
	        		 // otherwise it keeps its copied value.
	        		 BigDecimal converate = (BigDecimal) model.getValue("e_unitconvertrate", i); 
	        		 if(!ObjectUtils.isEmpty(converate)) {
	        			  baseUnitQty = UnitConvertHelper.getBaseunitqty(quantity, converate, baseUnit);
	        			  model.setValue("e_baseunitqty", baseUnitQty,i);
	        		 }
	        	 }
	            // Open quantities and amounts restart at the row's full values, as if nothing had
	            // been verified, settled, locked or invoiced.
	            model.setValue("unverifyquantity", quantity,i); 
	            model.setValue("e_unverifybaseqty", baseUnitQty,i);
	            model.setValue("unlockamt", entryTotalPriceTax,i);
	            model.setValue("unlockamt", entryTotalPriceTax,i);
	            model.setValue("unsettleamt", entryTotalPriceTax,i);
	            model.setValue("e_uninvoicedamt", entryTotalPriceTax,i);
	            model.setValue("unsettleamtbase", priceTaxTotalBase,i);//汇总结余金额本位币
	            model.setValue("e_unverifyamount", entryamount,i);//分录应结算金额=分录金额
	     
	        }
	        int plancount = model.getEntryRowCount("planentity");
	        // Plan rows are reset the same way, and each due date is set to today before
	        // calculatePlanDuedate recomputes it.
	        for (int i = 0; i < plancount; i++) {
	        	BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("planpricetax", i);  
	        	if("1".equals(quotation))
				{
	        		model.setValue("unplansettlelocamt", entryTotalPriceTax.divide(exchangerate,basePrecision, RoundingMode.HALF_UP),i);
	 			}else {  
	        		model.setValue("unplansettlelocamt", entryTotalPriceTax.multiply(exchangerate).setScale(basePrecision, RoundingMode.HALF_UP),i);
				}
	        	model.setValue("unplansettleamt", entryTotalPriceTax,i); 
	        	model.setValue("unplanlockamt", entryTotalPriceTax,i); 
	        	  model.setValue("planduedate", new Date(),i); 
	            }
	        calculatePlanDuedate();
	}


	 /**
     * 调整金额，精细化到每行
     * @param model
     * @param rowIndex
     * @param orderAmount
     * @param amountlocal
     * @param pricetaxtotal
     * @param pricetaxtotallocal
     */
    protected void assigendEntryAmount(IDataModel model, int rowIndex, BigDecimal orderAmount,BigDecimal amountlocal, BigDecimal pricetaxtotal, BigDecimal pricetaxtotallocal) {
        // 分录
        model.beginInit();
        model.setValue("e_amount", orderAmount, rowIndex);
        model.setValue("e_pricetaxtotal", pricetaxtotal, rowIndex);
        model.endInit();
        this.getView().updateView("e_amount", rowIndex);
        this.getView().updateView("e_pricetaxtotal", rowIndex);
        // The setValue calls from here on raise change events as usual.
        model.setValue("e_unverifyamount", orderAmount, rowIndex);
        model.setValue("e_amountbase", amountlocal, rowIndex);

        model.setValue("unlockamt", pricetaxtotal, rowIndex);
        model.setValue("unsettleamt", pricetaxtotal, rowIndex);
        // A row from an invoice is fully invoiced. Otherwise the uninvoiced amount is the total
        // less what is already invoiced, so 100 with 30 invoiced leaves 70.
        if("ap_invoice".equals(model.getValue("sourcebilltype"))) {
        	model.setValue("e_invoicedamt", pricetaxtotal, rowIndex);
        	model.setValue("e_uninvoicedamt", BigDecimal.ZERO, rowIndex);
        }else{
        	BigDecimal uninvoicedamt = pricetaxtotal.subtract((BigDecimal)model.getValue("e_invoicedamt", rowIndex));
    		model.setValue("e_uninvoicedamt", uninvoicedamt, rowIndex);
        }
		model.setValue("e_pricetaxtotalbase", pricetaxtotallocal, rowIndex);
		model.setValue("unsettleamtbase", pricetaxtotallocal, rowIndex);
	}

	/** 总金额修改事件 */
	private void priceTaxTotalChanged(BigDecimal amount) {
		// Premium bills do not pass amount changes on to the premium controller.
		boolean ispremium = (Boolean) this.getModel().getValue("ispremium");
		if (!ispremium) {
			this.getPremiumEditController().amountChanged(amount);
		}
	}

	/**
	 * 保证金比例触发事件
	 * @param premiumRate
	 */
	private void premiumRateChanged(Object  premiumRate) {
		this.getPremiumEditController().premiumRateChanged((BigDecimal)premiumRate);
	}

	/**
	 * 保证金金额触发事件
	 * @param permissionAmount
	 */
	private void premiumAmountChanged(Object  permissionAmount) {
		this.getPremiumEditController().premiumAmountChanged((BigDecimal) permissionAmount);
	}

    /**
     * 获取保证金控制器
     * @return
     */
    private PremiumEditController getPremiumEditController() {
		// Created on first use and bound to this form's model.
		if(premiumEditController ==null){
			premiumEditController = new PremiumEditController(this.getModel());
		}
		return this.premiumEditController ;
	}

	/**
	 * 保证金控制器
	 */
	private PremiumEditController premiumEditController;

	/**
	 * 换算基本数量
	 * 
	 * @param rowIndex
	 *            开票行
	 */
	private void calculateBaseQty(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
		if (measureUnit == null) {
			return;
		}
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		if (material == null) {
			return;
		}
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
		if (baseUnit == null) {
			// With no base unit on the row, the material's base unit is used and written back to
			// the row.
			baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null) {
				model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
			}
		}
		if (baseUnit == null) {
			return;
		}
		long baseUnitID = (Long) baseUnit.getPkValue();
		long measureUnitID = (Long) measureUnit.getPkValue();
		long materialID = (Long) material.getPkValue();
		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
		BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
		if (convertRate != null) {
			model.setValue("e_unitconvertrate", convertRate, rowIndex);
			if (quantity != null) {
				// Not rounded. Rate 12 times quantity 2.5 gives 30, and this also becomes the
				// unverified base quantity.
				BigDecimal baseQty = convertRate.multiply(quantity);
				model.setValue("e_baseunitqty", baseQty, rowIndex);
				model.setValue("e_unverifybaseqty", baseQty, rowIndex);
			}
		}
	}

	private void calculateQty(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
		if (measureUnit == null) {
			return;
		}
		BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
		if (quantity != null) {
			// Rounds half up to the unit's precision, so with precision 2, 1.235 becomes 1.24.
			model.setValue("quantity", quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP), rowIndex);
		}
	}

	

	
	/**
	 * 拓展基础资料物料过滤条件
	 */
	private void filterMaterialVersion() {
		BasedataEdit materialVersionF7 = (BasedataEdit) this.getControl("e_materialversion");
		// Limits the F7 list to versions of the current detail row's material. With no material on
		// the row, no filter is applied.
		materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int currentRow = getModel().getEntryCurrentRowIndex("detailentry");
			DynamicObject material=(DynamicObject) getModel().getValue("material",currentRow);
			if (!ObjectUtils.isEmpty(material)) {
				long materialId = material.getLong("id");
				QFilter filter = new QFilter("material", "=", materialId);
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
				listFilterParameter.setFilter(filter);
			}
		});
	}

	private void filterConfiguredCode() {
		BasedataEdit billTypeF7 = (BasedataEdit) this.getControl("configuredcode");
		// 按明细当前行的物料过滤
		billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int currentRow = getModel().getEntryCurrentRowIndex("detailentry");
			DynamicObject material = (DynamicObject) getModel().getValue("material",currentRow);
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// With no material on the current row, the list is not filtered.
		if (EmptyUtils.isNotEmpty(material)) {
			long materialId = material.getLong("id");
			QFilter filter = new QFilter("material.id", "=", materialId);
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
		}
	});
	}
}
