package kd.fi.ap.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.ap.validator.AntiCloseAccountValidator;
import kd.fi.ap.validator.CloseAccountValidator;

/**
 * 关账、反关账操作插件（ap_closeaccount 的 closeaccount、anticloseaccount）。
 * The date chosen on the close-account setting form comes as the option variable "closedate"
 * (yyyy-MM-dd). Its validator checks each org's close-account record against that date; a record
 * that passes then has the books shut up to and including the date, so its current date (the
 * first open day) becomes the day after it, for closing and reopening alike. Closing stores the org's
 * close record (ap_closerecord: org, closedate) that the supplier balance reads; reopening removes the
 * org's records from its first open day on.
 */
public class CloseAccountOp extends AbstractOperationServicePlugIn {

    private static final String CLOSE_ACCOUNT = "closeaccount";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("isfinishinit");
        fieldKeys.add("startdate");
        fieldKeys.add("currentdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Any key other than closeaccount, anticloseaccount included, gets the reopening validator
        // with the same chosen date.
        if (CLOSE_ACCOUNT.equals(getOperateKey())) {
            CloseAccountValidator validator = new CloseAccountValidator();
            validator.setCloseDate(getAimDate());
            e.addValidator(validator);
        } else {
            AntiCloseAccountValidator validator = new AntiCloseAccountValidator();
            validator.setAntiCloseDate(getAimDate());
            e.addValidator(validator);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] closeAccountInfos = e.getDataEntities();
        // No record passed its validator, so nothing is stored or deleted and the date option is
        // not parsed.
        if (closeAccountInfos.length == 0) {
            return;
        }
        // The books stay shut through the chosen date for both operations, so the first open day
        // is always the day after it: closing through day 30 opens day 31.
        Date currentDate = DateUtils.getNextDay(getAimDate(), 1);
        List<Object> orgIds = new ArrayList<>();
        List<DynamicObject> closeRecords = new ArrayList<>();
        for (DynamicObject closeAccountInfo : closeAccountInfos) {
            closeAccountInfo.set("currentdate", currentDate);
            orgIds.add(closeAccountInfo.getDynamicObject("org").getPkValue());
            DynamicObject closeRecord = BusinessDataServiceHelper.newDynamicObject("ap_closerecord");
            closeRecord.set("org", closeAccountInfo.getDynamicObject("org"));
            // Every record gets the same date, parsed again from the option on each call.
            closeRecord.set("closedate", getAimDate());
            closeRecords.add(closeRecord);
        }
        // The close-account records are stored first, then the close records are added or removed.
        SaveServiceHelper.save(closeAccountInfos);
        if (CLOSE_ACCOUNT.equals(getOperateKey())) {
            SaveServiceHelper.save(closeRecords.toArray(new DynamicObject[0]));
        } else {
            // Records dated on or after the new first open day go, including those from later
            // closes; the record dated the chosen day itself stays, because the books remain shut
            // through it.
            DeleteServiceHelper.delete("ap_closerecord",
                    new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("closedate", ">=", currentDate)});
        }
    }

    /** 关账（反关账）到的日期 */
    private Date getAimDate() {
        // A missing or malformed date fails to parse and stops the operation with the prompt.
        // Parsing is lenient, so an out-of-range day or month rolls over instead of failing.
        String closeDate = getOption().getVariableValue("closedate", "");
        try {
            // A new formatter on each call, since SimpleDateFormat keeps state and is not safe to
            // share between threads.
            return new SimpleDateFormat("yyyy-MM-dd").parse(closeDate);
        } catch (ParseException ex) {
            throw new KDBizException(ResManager.loadKDString("请选择关账日期。", "CloseAccountOp_0", "fi-ap-opplugin"));
        }
    }
}
