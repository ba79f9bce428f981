/*
 * Fills default values on a newly created payable bill model from an InitHelper: currency, base
 * currency, exchange rate and rate table, then business, due and booking dates. Most fields keep a
 * value already present, but the base currency and booking date are always written, and so is the
 * business date outside web API creation.
 */
package kd.fi.ap.formplugin.formservice.bus;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class BusApBillFormHelper {
    /**
     * 创建单据的初始化
     */
    public static void createByInit(IDataModel model, IPageCache pageCache, InitHelper init) {
        // 设置币别信息（含本位币）
        DynamicObject cur = init.getStandardCurrency();
        // Currency keeps any existing value, while basecurrency below is always replaced by the
        // standard currency.
        if (ObjectUtils.isEmpty(model.getValue("currency"))) {
            model.setValue("currency", cur.getPkValue());
        }
        model.setValue("basecurrency", cur.getPkValue());
        // 设置汇率
        if (ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
            model.setValue("exchangerate", 1);
        }
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))){
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }
        // 非webapi方式的新增单据，才需要设置如下默认值
        if (!"true".equals(pageCache.get("isWebApi"))) {
            // Runs only when isWebApi in the page cache is not "true"; a missing current date
            // falls back to the start date.
            Date currentDate = init.getCurrentDate();
            if (ObjectUtils.isEmpty(currentDate)) {
                currentDate = init.getStartDate();
            }

            // Takes the later of today and the current date, e.g. a current date before today
            // yields today; duedate is filled only when empty.
            if (new Date().after(currentDate)) {
                model.setValue("bizdate", new Date());
                // 只有到期日为空的时候才将到期日设置为当前日期
                if (EmptyUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", new Date());
                }
            } else {
                model.setValue("bizdate", currentDate);
                // 只有到期日为空的时候才将到期日设置为当期日期
                if (EmptyUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }

        // 账务日期在创建时也赋予默认值
        Date bookDate = (Date) model.getValue("bizdate");
        if (ObjectUtils.isEmpty(bookDate)) {
            bookDate = new Date();
        }

        Date currentDate = init.getCurrentDate();
        // A booking date earlier than the current date is raised to it; a null current date leaves
        // it as is.
        bookDate = (currentDate != null && bookDate.before(currentDate)) ? currentDate : bookDate;


        model.setValue("bookdate", bookDate);

    }
}
