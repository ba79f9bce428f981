/*
 * Keeps the premium amount and premium rate fields of a data model in step with each other and
 * with the price-tax total. Two flags record which side the user has edited. Once one premium
 * field changes, later edits of the other no longer recalculate it, and nothing in this class sets
 * the flags back.
 */
package kd.fi.ap.formplugin.formservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.arapcommon.util.EmptyUtils;

//加价率和加价额联动的控制类
public class PremiumEditController {
	private IDataModel model;
	//后面计算加价额
	private boolean isNeedRecalculatePremiumAmount=true;
	//后面计算加价率
	private boolean isNeedRecalculatePremiumRate=true;
	
	public PremiumEditController(IDataModel model) {
		this.model=model;
	}
	
	/**
	 * 总金额修改时，加价额和加价率联动
	 * 若加价额有金额，则加价额不变
	 * 若加价额为0时，则加价率不变
	 * 若加价额修改过，则加价率跟随加价额修改
	 * @param amount
	 */
	public void amountChanged(BigDecimal amount) {
		// A zero total clears both fields. Otherwise an empty premium amount is rebuilt from the
		// rate: a total of 200 at rate 5 gives 10. A premium amount that is present keeps its
		// value and the rate is recomputed instead: 15 on 200 gives 7.50.
		if(amount.compareTo(BigDecimal.ZERO)!=0) {
			BigDecimal premiumAmount = (BigDecimal) model.getValue("premiumamt");
			if(EmptyUtils.isEmpty(premiumAmount)) {
				BigDecimal premiumRate = (BigDecimal) model.getValue("premiumrate");
				model.setValue("premiumamt", amount.multiply(premiumRate.divide(new BigDecimal(100))));
			}else {
				// The rate is written as a two-decimal string.
				DecimalFormat df = new DecimalFormat("#.00");
				BigDecimal premiumAmt = (BigDecimal) model.getValue("premiumamt");
				BigDecimal premiumRate = premiumAmt.multiply(new BigDecimal(100).divide(amount , 10,RoundingMode.HALF_UP));
				model.setValue("premiumrate", df.format(premiumRate));
			}
		}else {
			model.setValue("premiumamt", BigDecimal.ZERO);
			model.setValue("premiumrate", BigDecimal.ZERO);
		}
	}
	
	/**
	 * 加价额修改实现加价率联动修改的逻辑
	 * @param premiumAmount
	 */
	public void premiumAmountChanged(BigDecimal premiumAmount) {
		isNeedRecalculatePremiumAmount=false;
		if (isNeedRecalculatePremiumRate) {
			BigDecimal totalAmt = (BigDecimal) model.getValue("pricetaxtotal");
			// Skipped when the total is zero, because the division would throw.
			if(totalAmt.compareTo(BigDecimal.ZERO)!=0) {
				DecimalFormat df = new DecimalFormat("#.00");
				BigDecimal premiumRate = premiumAmount.multiply(new BigDecimal(100).divide(totalAmt, 10,RoundingMode.HALF_UP));
				model.setValue("premiumrate", df.format(premiumRate));
			}
		}
	}
	
	/**
	 * 加价率计算加价额
	 * @param premiumRate
	 */
	public void premiumRateChanged(BigDecimal premiumRate) {
		isNeedRecalculatePremiumRate=false;
		if (isNeedRecalculatePremiumAmount) {
			BigDecimal amount = (BigDecimal) model.getValue("pricetaxtotal");
			model.setValue("premiumamt", amount.multiply(premiumRate.divide(new BigDecimal(100))));
		}
	}
	
}
