// Stand-in for the AR/AP module's quotation helper: a bill's exchange rate and quotation from its rate table (rates as the platform's base data service keeps them).
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class QuotationHelper {

    /**
     * Sets an imported bill's quotation ("1" where the rate from its currency to its base currency
     * is quoted indirectly, else "0") and, where its rate table ("exratetable") keeps a rate on the
     * bill's exchange-rate date ("exratedate", else "bizdate"), its exchange rate; a bill without
     * both currencies is left as it is.
     */
    public void getExchangeRate4Import(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        if (currency == null || baseCurrency == null) {
            return;
        }
        Object exrateDate = model.getValue("exratedate");
        Date date = exrateDate instanceof Date ? (Date) exrateDate : (Date) model.getValue("bizdate");
        long sourceId = currency.getLong("id");
        long targetId = baseCurrency.getLong("id");
        String quotation = BaseDataServiceHelper.getRateConversionConfig(sourceId, targetId, date) ? "1" : "0";
        model.setValue("quotation", quotation);
        DynamicObject table = (DynamicObject) model.getValue("exratetable");
        BigDecimal rate = BaseDataHelper.getExchangeRate(table == null ? null : table.getLong("id"), sourceId, targetId,
            quotation, date);
        if (rate != null) {
            model.setValue("exchangerate", rate);
        }
    }
}
