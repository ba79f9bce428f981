package kd.fi.ap.formplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {
    private InitHelper init;

    private void controlVisibleForMTO() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"configuredcode"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"tracknumber"});
        DynamicObject billtype = (DynamicObject)this.getModel().getValue("billtypeid");
        // Only the bill type "ApFin_borr_BT_S" narrows visibility. Other bill types keep both
        // fields shown.
        if (EmptyUtils.isNotEmpty(billtype) && "ApFin_borr_BT_S".equals(billtype.getString("number"))) {
            String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
            Long sourceBillId = (Long)this.getModel().getValue("sourcebillid");
            if ("ap_finapbill".equals(sourceBillType) && sourceBillId != 0L) {
                DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "billtypeid.number", new QFilter[]{new QFilter("id", "=", sourceBillId)});
                String srcBillTypeId = bill.getString("billtypeid.number");
                // configuredcode stays visible only for a product-type source bill. tracknumber
                // stays visible for the four listed source types.
                if (!"ApFin_product_BT_S".equals(srcBillTypeId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"configuredcode"});
                }

                if (!"ApFin_pur_BT_S".equals(srcBillTypeId) && !"ApFin_product_BT_S".equals(srcBillTypeId) && !"ApFin_fee_BT_S".equals(srcBillTypeId) && !"ap_finapbill_asset_BT_S".equals(srcBillTypeId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tracknumber"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"configuredcode"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tracknumber"});
            }
        }

    }

    /**
     * Locks both fields on every row first, so any sourced bill stays read-only unless the invoice
     * check below reopens them. Without the first loop, rows would keep whatever state they had
     * before.
     */
    private void controlEnableForMTO(List<RowDataEntity> entries) {
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        if (EmptyUtils.isNotEmpty(sourceBillType)) {
            for(int i = 0; i < entries.size(); ++i) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"configuredcode"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"tracknumber"});
            }

            if ("ap_invoice".equals(sourceBillType)) {
                long billId = (Long)this.getModel().getValue("id");
                Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills("ap_finapbill", billId);
                // Rows reopen only when the upstream lookup returns exactly one entry. Zero or
                // several entries leave every row locked.
                if (findSourceBills.size() == 1) {
                    for(int i = 0; i < entries.size(); ++i) {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"configuredcode"});
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"tracknumber"});
                    }
                }
            }
        }

    }

    /**
     * Sets editability for one row. configuredcode is enabled only when configproperties is "2".
     * tracknumber is enabled only when the material's trace ways for this org include "GZ001".
     */
    public void changeMtoEnable(DynamicObject material, int row) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String configproperty = material.getString("configproperties");
        Long masterid = material.getLong("masterid");
        Set<Long> masterids = new HashSet<>(1);
        masterids.add(masterid);
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);
        if ("2".equals(configproperty)) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"configuredcode"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"configuredcode"});
        }

        // A material missing from the trace-way map gives null here, which disables the field.
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"tracknumber"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"tracknumber"});
        }

    }

    /**
     * planduedate may not be later than duedate. An empty duedate leaves the current limit in
     * place.
     */
    private void setPlanDuedateRange() {
        DateEdit plandutedate = (DateEdit)this.getView().getControl("planduedate");
        Date maxDate = (Date)this.getModel().getValue("duedate");
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }

    }

    private void setWrittenOffBillBizDateRange() {
        DateEdit writtenOffBillBizDate = (DateEdit)this.getView().getControl("bizdate");
        long sourcebillid = (Long)this.getModel().getValue("sourcebillid");
        DynamicObject srcBill = QueryServiceHelper.queryOne("ap_finapbill", "bizdate", new QFilter[]{new QFilter("id", "=", sourcebillid)});
        // If the source bill is not found, no lower bound is set.
        if (srcBill != null) {
            writtenOffBillBizDate.setMinDate(srcBill.getDate("bizdate"));
        }

    }

    private void binddata() {
        if (!ObjectUtils.isEmpty(this.init.getInitId())) {
            Date currentDate = this.init.getCurrentDate();
            // Falls back to the start date when no current date is set.
            if (ObjectUtils.isEmpty(currentDate)) {
                currentDate = this.init.getStartDate();
            }

            if ((Boolean)this.getModel().getValue("iswrittenoff")) {
                this.setWrittenOffBillBizDateRange();
            } else {
                DateEdit bizdate = (DateEdit)this.getControl("bizdate");
                bizdate.setMinDate(currentDate);
            }

            // Uses the bizdate value present at the time of binding. A later edit to bizdate does
            // not move this bound.
            DateEdit date = (DateEdit)this.getControl("premduedate");
            date.setMinDate((Date)this.getModel().getValue("bizdate"));
        }
    }
}
