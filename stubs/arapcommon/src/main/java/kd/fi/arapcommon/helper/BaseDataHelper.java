// Stand-in for the AR/AP module's base data helper: exchange rates read through the platform's base data service.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataHelper {

    /**
     * The rate from the source to the target currency in the table on the date, in the given
     * quotation: "1" (indirect) gives the rate that the amount is divided by, that is the table's
     * rate from the target to the source currency, or one over the direct rate when only that is
     * kept; anything else gives the direct rate. Null when the table keeps neither.
     */
    public static BigDecimal getExchangeRate(Long tableId, Long sourceCurrencyId, Long targetCurrencyId,
                                             String quotation, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal direct = BaseDataServiceHelper.getExchangeRate(tableId, sourceCurrencyId, targetCurrencyId, date);
        if (!"1".equals(quotation)) {
            return direct;
        }
        BigDecimal indirect = BaseDataServiceHelper.getExchangeRate(tableId, targetCurrencyId, sourceCurrencyId, date);
        if (indirect != null) {
            return indirect;
        }
        return direct == null || direct.signum() == 0 ? null : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
    }

    /**
     * The table's rate between the two currencies on the date: "quoteType" true where it is quoted
     * indirectly, "exchangeRate" the rate in that quotation; null when the table keeps none.
     */
    public static Map<String, Object> getExchangeRateMap(long tableId, long sourceCurrencyId, long targetCurrencyId,
                                                         Date date) {
        boolean indirect = BaseDataServiceHelper.getRateConversionConfig(sourceCurrencyId, targetCurrencyId, date);
        BigDecimal rate = getExchangeRate(tableId, sourceCurrencyId, targetCurrencyId, indirect ? "1" : "0", date);
        if (rate == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("quoteType", indirect);
        map.put("exchangeRate", rate);
        return map;
    }
}
