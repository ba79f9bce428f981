/*
 * Backs the edit page used to transfer payable bills for payment: it narrows lookup lists, keeps
 * each detail row's transfer amounts consistent, and checks typed values before they reach the
 * model. Detail rows ("entry") carry per-line transfer amounts, and plan rows ("planentry") carry
 * a per-bill amount. Editing or deleting plan rows sets srcBillId and then calls
 * allocateAmtToDetail, which spreads every plan amount of that bill over the bill's detail rows
 * and re-derives tax, net and local amounts. The "transpay" operation first runs a custom control
 * service on the distinct source bill ids, and after it succeeds the page hands control back to
 * its parent view and closes.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.formservice.TransferPayEditController;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付单转付页面编辑插件
 */
public class TransferPayEdit extends AbstractBillPlugIn {

	/**
	 * Bill id whose plan amounts are being redistributed. It is read only by allocateAmtToDetail,
	 * so propertyChanged and afterDeleteRow must set it before each call.
	 */
	private long srcBillId;

	/**
	 * Bill ids of plan rows that are about to be deleted. beforeDeleteRow fills it while the rows
	 * still exist, and afterDeleteRow uses it and then empties it. Being a set, it re-splits a
	 * bill only once even when several of its plan rows go together.
	 */
	private Set<Long> deletedBillIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("payeebanknum");
        filterTaxRate();
        filterAsstact();
        filterPayproperty();
    }

    /**
     * Only the supplier counterparty type is narrowed, to records whose bizfunction contains "2"
     * (case-insensitive ilike). setFilter replaces any list filter already set, and other
     * counterparty types open unfiltered.
     */
    private void filterAsstact(){
        ItemClassEdit asstactF7 = this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object asstactType = this.getModel().getValue("asstacttype");
            if("bd_supplier".equals(asstactType.toString())){
                QFilter filter = new QFilter("bizfunction", "ilike","%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * Only pay properties whose isbasedonamt flag equals that of the pay property on the first
     * detail row's source bill are listed. With no detail rows, or when that bill is not found,
     * the list opens with no extra filter.
     */
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            if(entryEntity == null || entryEntity.size() < 1){
                return;
            }
            // Only row 0 is consulted, so detail rows from other bills do not affect the filter.
            Long srcId = Long.valueOf((String) this.getModel().getValue("finbillid",0));
            QFilter idFilter = new QFilter("id", "=", srcId);
            DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "payproperty.isbasedonamt", idFilter.toArray());
            if(bill == null){
                return;
            }
            ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // The filter is appended to the existing list filters rather than replacing them,
            // unlike the setFilter calls in the other lookup filters.
            lfp.getQFilters().add(new QFilter("isbasedonamt", "=",bill.getBoolean("payproperty.isbasedonamt")));
        });
    }

    /**
     * Layout depends on the organisation's plan-settle parameter. When it is on, the three
     * transfer fields stop being mandatory and advconap is locked. When it is off, advconap1 is
     * locked and hidden. org must be set here, because its id is read without a null check.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean planSettle = SystemParameterHelper.isPlanSettle(org.getLong("id"), false);
        if (planSettle) {
            List<String> controlNames = Arrays.asList("transqty", "transpricetaxtotal", "translocalamount");
            for (String controlName : controlNames) {
                FieldEdit control = this.getControl(controlName);
                control.setMustInput(false);
            }
            this.getView().setEnable(Boolean.FALSE, "advconap");

        } else {
            this.getView().setEnable(Boolean.FALSE, "advconap1");
            this.getView().setVisible(Boolean.FALSE, "advconap1");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New data is filled by the controller bean after the parent has created the record, so
        // the controller sees a fully initialised model.
        super.afterCreateNewData(e);
        this.getFormController().fillModel(this.getModel(),this.getView());
    }

    /**
     * The controller is looked up from BeanFactory on each call. Because the method is protected,
     * a subclass can return a different controller.
     */
    protected TransferPayEditController getFormController() {
        return BeanFactory.getBean(TransferPayEditController.class);
    }

    /**
     * Reacts to the first entry of the change set only. transrecamount is worked out before the
     * key is known, from the changed row's transamount and transtax. For example, 100 plus 13
     * gives 113, and it stays zero when transamount is empty. Only the transamount and transtax
     * branches use it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int row = changeData[0].getRowIndex();
        BigDecimal transamount = (BigDecimal)this.getModel().getValue("transamount",row);
        BigDecimal transtax = (BigDecimal)this.getModel().getValue("transtax",row);
        BigDecimal transrecamount = BigDecimal.ZERO;
        if(!ObjectUtils.isEmpty(transamount)){
            transrecamount = transamount.add(transtax);
        }
        // The comparison is by reference, so only the very same object (or two nulls) ends the
        // handler here.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "transamount":
            // A change to either part rewrites that row's price-tax total and then its local
            // amount, through the same conversion rule as setLocalAmt.
            case "transtax":this.getModel().setValue("transpricetaxtotal",transrecamount,row);
                setLocalAmt(this.getModel(),"translocalamount",transrecamount,row);
                break;
            // The rate table and rate date cannot be cleared. A null is replaced by the previous
            // value and the handler stops.
            case "exratetable":
            case "exratedate":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                break;
            case "head_exchangerate":{
                // An empty rate only raises a notification. The field keeps the empty value and no
                // local amounts are recalculated.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "TransferPayEdit_1", "fi-ap-formplugin", new Object[0]));
                    return;
                }
                // Each row's local amount is rebuilt from its stored price-tax total, so every
                // detail row follows the new header rate.
                int entryCount = this.getModel().getEntryRowCount("entry");
                for (int i = 0; i < entryCount; i++) {
                    BigDecimal transPriceTaxtotal = (BigDecimal) this.getModel().getValue("transpricetaxtotal", i);
                    setLocalAmt(this.getModel(), "translocalamount", transPriceTaxtotal, i);
                }
                break;
            }
            case "asstact":{
                  // Clearing the counterparty also clears the payee account, bank, payment
                  // condition and settlement type.
                  if(newValue==null) {
                     this.getModel().setValue("payeebanknum", null);
                     this.getModel().setValue("bebank", null);
                     this.getModel().setValue("paycond", null);
                  this.getModel().setValue("settlementtype", null);
                      break;
                  }
                  DynamicObject asstact = (DynamicObject) newValue;

                  // Account, bank and settlement type come from the map that AsstactHelper builds
                  // for the chosen counterparty. The payment condition is worked out separately
                  // below.
                  Map<Object, Object> map =AsstactHelper.getaccbebankMap((DynamicObject) newValue);
                  this.getModel().setValue("payeebanknum", map.get("account"));
                  this.getModel().setValue("bebank", map.get("bebank"));
                  this.getModel().setValue("settlementtype",map.get("settlementtypeid"));
                  final String supplierEntityName = "bd_supplier";
                  // The payment condition is always looked up in bd_supplier, whatever the
                  // counterparty type is. When no record matches, paycond is cleared.
                  DynamicObject asstactFieldValue = QueryServiceHelper.queryOne(supplierEntityName, "paycond", new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
                  if (asstactFieldValue == null) {
		              this.getModel().setValue("paycond", null);
                      break;
                  }
                  long paycondId = asstactFieldValue.getLong("paycond");
                  // A stored id of 0 means the supplier has no payment condition, so the field is
                  // cleared rather than set to an empty reference.
                  if (paycondId == 0L) {
                      this.getModel().setValue("paycond", null);
                      break;
                  }
                  final String payconditionEntityName = "bd_paycondition";
                  DynamicObject paycondition = QueryServiceHelper.queryOne(payconditionEntityName, "paybill,enable", new QFilter[]{new QFilter("id", "=", paycondId)});
                  if (paycondition == null) {
                      this.getModel().setValue("paycond", null);
                      break;
                  }
                  // The supplier's condition is kept only when the condition record has paybill
                  // set and enable equal to "1". Any other combination clears the field.
                  if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String)paycondition.get("enable"))) {
                      this.getModel().setValue("paycond", paycondId);
                      break;
                  }else{
                      this.getModel().setValue("paycond", null);
                  }
                  break;
                }

              case "payproperty" : {
                  // Pay property cannot be cleared. A null restores the old value and leaves the
                  // quantities untouched.
                  if(newValue == null){
                      FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                      return;
                  }
                  DynamicObject payproperty = (DynamicObject) newValue;
                  // The record is reloaded from cache with just isbasedonamt, because the value
                  // handed in by the change event may not carry that field.
                  payproperty = BusinessDataServiceHelper.loadSingleFromCache(payproperty.getPkValue(),payproperty.getDynamicObjectType().getName(),"isbasedonamt");
                  int entryRowCount = this.getModel().getEntryRowCount("entry");
                  // For amount-based pay properties, each row's quantity is forced to 1, or to -1
                  // when e_pricetaxtotal is not positive (zero also gives -1), and the quantity is
                  // locked. Otherwise each row's quantity is unlocked but keeps its current value.
                  if(payproperty.getBoolean("isbasedonamt")){
                      for(int i = 0; i< entryRowCount; i++){
                          BigDecimal ePriceTaxTotal = (BigDecimal)this.getModel().getValue("e_pricetaxtotal", i);
                          this.getModel().setValue("transqty", ePriceTaxTotal.signum() > 0 ? BigDecimal.ONE : BigDecimal.ONE.negate(),i);
                          this.getView().setEnable(Boolean.FALSE,i,"transqty");
                      }
                  }else {
                      for(int i = 0; i< entryRowCount; i++){
                          this.getView().setEnable(Boolean.TRUE,i,"transqty");
                      }
                  }
                  break;
              } case "p_transpricetaxtotal" : {
                  // The edited plan row's bill id picks which bill gets re-split, so detail rows
                  // of other bills keep their transfer amounts.
                  Object pBillId = this.getModel().getValue("p_billid",row);
                  this.srcBillId = Long.parseLong(String.valueOf(pBillId));
                  allocateAmtToDetail();
                  break;
              }
            default:
                break;
        }
    }

    /**
     * Checks a typed value before it is written to the model. Header fields (row index -1) pass
     * through unchecked. A failed rule cancels the postback through showErrorMessage, so the model
     * keeps its old value.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object newValue = e.getValue();
        int index = e.getRowIndex();
        if (index == -1) {
            return;
        }
        this.getModel().getValue(key, index);
        // A cleared numeric field is judged as zero, so the zero checks below reject it instead of
        // failing on null.
        if (newValue == null && Arrays.asList("transqty", "transamount", "transtax","p_transpricetaxtotal").contains(key)) {
            newValue = BigDecimal.ZERO;
        }
        // 分录未结算金额
        BigDecimal unSettleAmt = (BigDecimal) this.getModel().getValue("unsettleamt", index);
        // 分录价税合计
        BigDecimal ePriceTaxTotal = (BigDecimal)this.getModel().getValue("e_pricetaxtotal",index);
        String errorMessage = null;
        switch (key) {
            case "transqty" :
                //transQty转付数量
                if(ArApHelper.getBigDecimal(newValue).signum() == 0){
                    showErrorMessage(e,key,index,ResManager.loadKDString("转付数量不允许为0。", "TransferPayEdit_11", "fi-ap-formplugin", new Object[0]));
                    break;
                }
                errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
                if (errorMessage != null) {
                    showErrorMessage(e,key,index,errorMessage);
                }

                break;
            case "transamount":
                //转付金额不能为0，本次转付金额必须符号相同，绝对值必须小于本行应付余额
                BigDecimal transTax = (BigDecimal)getModel().getValue("transtax",index);
                // The sign check comes first. The amount plus the row's current tax must then not
                // exceed the unsettled balance in absolute value. For example, with unsettleamt
                // 113 and transtax 13, an amount of 101 gives 114 and is rejected, while 100
                // passes. The message wording depends on the sign of e_pricetaxtotal.
                errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
                if (errorMessage != null) {
                    showErrorMessage(e,key,index,errorMessage);
                    break;
                }
                if (transTax.add(ArApHelper.getBigDecimal(newValue)).abs().compareTo(unSettleAmt.abs()) > 0) {
                    showErrorMessage(e,key,index,ePriceTaxTotal.signum() > 0 ? ResManager.loadKDString("转付应付金额不能大于本行分录应付余额。", "TransferPayEdit_4", "fi-ap-formplugin", new Object[0])
                            : ResManager.loadKDString("转付应付金额不能小于本行分录应付余额。", "TransferPayEdit_5", "fi-ap-formplugin", new Object[0]));
                    break;
                }
                // A zero amount passes the sign check, but it is rejected here when it and the tax
                // add up to exactly zero.
                if (transTax.add(ArApHelper.getBigDecimal(newValue)).compareTo(BigDecimal.ZERO) == 0) {
                    showErrorMessage(e,key,index,ResManager.loadKDString("转付应付金额不能等于0！", "TransferPayEdit_8", "fi-ap-formplugin", new Object[0]));
                }
                break;
            case "transtax":
                //转付金额不能为0，本次转付金额必须符号相同，绝对值必须小于本行应付余额
                BigDecimal transAmount = (BigDecimal)getModel().getValue("transamount",index);
                // Mirrors the transamount branch, with the tax as the typed value and the stored
                // amount as the other part of the total.
                errorMessage = validateTransFields(ArApHelper.getBigDecimal(newValue), ePriceTaxTotal);
                if (errorMessage != null) {
                    showErrorMessage(e,key,index,errorMessage);
                    break;
                }
                if (transAmount.add(ArApHelper.getBigDecimal(newValue)).abs().compareTo(unSettleAmt.abs()) > 0) {
                    showErrorMessage(e,key,index,ePriceTaxTotal.signum() > 0 ? ResManager.loadKDString("转付应付金额不能大于本行分录应付余额。", "TransferPayEdit_4", "fi-ap-formplugin", new Object[0])
                            : ResManager.loadKDString("转付应付金额不能小于本行分录应付余额。", "TransferPayEdit_5", "fi-ap-formplugin", new Object[0]));
                    break;
                }
                if (transAmount.add(ArApHelper.getBigDecimal(newValue)).compareTo(BigDecimal.ZERO) == 0) {
                    showErrorMessage(e,key,index,ResManager.loadKDString("转付应付金额不能等于0！", "TransferPayEdit_8", "fi-ap-formplugin", new Object[0]));
                }
                break;
            case "p_transpricetaxtotal":
                //转付金额不能为0，本次转付金额必须符号相同，绝对值必须小于本行应付余额
                if(ArApHelper.getBigDecimal(newValue).signum() == 0){
                    showErrorMessage(e,key,index,ResManager.loadKDString("转付应付金额不允许为0。", "TransferPayEdit_8", "fi-ap-formplugin", new Object[0]));
                    break;
                }
                BigDecimal pUnPlanLockAmt = (BigDecimal)getModel().getValue("unplanlockamt",index);
                if (pUnPlanLockAmt.signum() != ArApHelper.getBigDecimal(newValue).signum()) {
                    showErrorMessage(e,key,index,pUnPlanLockAmt.signum() > 0 ? ResManager.loadKDString("转付应付金额必须大于0。","TransferPayEdit_12", "fi-ap-formplugin", new Object[0])
                            : ResManager.loadKDString("转付应付金额必须小于0。","TransferPayEdit_13", "fi-ap-formplugin", new Object[0]));
                    break;
                }
                if(pUnPlanLockAmt.abs().compareTo(ArApHelper.getBigDecimal(newValue).abs()) <0){
                    showErrorMessage(e,key,index,pUnPlanLockAmt.signum() > 0 ? ResManager.loadKDString("转付应付金额不能大于本行分录应付余额。", "TransferPayEdit_4", "fi-ap-formplugin", new Object[0])
                            : ResManager.loadKDString("转付应付金额不能小于本行分录应付余额。", "TransferPayEdit_5", "fi-ap-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * Cancelling the event stops the value reaching the model. updateView then redraws that cell,
     * so the user sees the stored value again instead of the rejected input.
     */
    private void showErrorMessage(BeforeFieldPostBackEvent e,String key,int index,String massage){
        this.getView().showErrorNotification(massage);
        e.setCancel(true);
        this.getView().updateView(key,index);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String deleteEntryName = e.getEntryProp().getName();
        if ("planentry".equals(deleteEntryName)) {
            // Every deleted row's bill id is recorded, so each affected bill is re-split after
            // the delete.
            this.deletedBillIds.clear();
            for (int rowIndex : e.getRowIndexs()) {
                // The bill id has to be read now, because the rows no longer exist once
                // afterDeleteRow runs.
                this.deletedBillIds.add(Long.parseLong(String.valueOf(this.getModel().getValue("p_billid", rowIndex))));
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String deleteEntryName = e.getEntryProp().getName();
        if ("planentry".equals(deleteEntryName)) {
            // Each affected bill is re-split from the plan rows that remain. If none are left for
            // a bill, allocateAmtToDetail finds no plan amounts, and that bill's detail transfer
            // amounts stay at zero.
            for (Long billId : this.deletedBillIds) {
                this.srcBillId = billId;
                allocateAmtToDetail();
            }
            this.deletedBillIds.clear();
        }
    }

    /**
     * 分单本次转付金额
     */
    private void allocateAmtToDetail() {
        // Rebuilds the transfer amounts of srcBillId's detail rows from that bill's plan rows.
        // Each plan amount is split over all detail rows of the bill in proportion to their
        // e_pricetaxtotal. The last matching row takes the remainder, so rounding never loses a
        // cent. Each row's total is capped at its unsettled balance. Finally, tax and net amount
        // are derived from the total on every detail row.
        Map<Long, Set<Long>> plan2DetailMap = getPlan2DetailMap();
        Map<Long, BigDecimal> allocateAmtMap = new HashMap<>(32);
        DynamicObjectCollection  planEntity = this.getModel().getEntryEntity("planentry");
        for (DynamicObject planRow : planEntity) {
            if(this.srcBillId == planRow.getLong("p_billid")) {
                // Plan rows of the current bill are keyed by p_entryid. A repeated entry id keeps
                // only the last amount seen.
                allocateAmtMap.put(planRow.getLong("p_entryid"),planRow.getBigDecimal("p_transpricetaxtotal"));
            }
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (DynamicObject detailRow : entry) {
            if(this.srcBillId == detailRow.getLong("finbillid")) {
                // 先清空转付金额
                detailRow.set("transamount",BigDecimal.ZERO);
                detailRow.set("transtax",BigDecimal.ZERO);
                detailRow.set("transpricetaxtotal",BigDecimal.ZERO);
                detailRow.set("translocalamount",BigDecimal.ZERO);
            }
        }
        // With nothing to allocate, the zeroed rows are shown as they are, and the tax and amount
        // split at the end is skipped.
        if(ObjectUtils.isEmpty(plan2DetailMap) || ObjectUtils.isEmpty(allocateAmtMap)){
            this.getView().updateView("entry");
            return ;
        }
        DynamicObjectCollection  detailEntry = this.getModel().getEntryEntity("entry");
        for (Map.Entry<Long, BigDecimal> entrySet : allocateAmtMap.entrySet()) {
            // 计划行分录id
            Long planRowId = entrySet.getKey();
            // 目标分录
            Set<Long> detailRowIds = plan2DetailMap.get(planRowId);
            // 当前行计划表分配金额
            BigDecimal allocateAmt = allocateAmtMap.get(planRowId);
            // A plan row with a zero amount, or with no detail rows in its bill, leaves the detail
            // rows at what earlier plan rows gave them.
            if(ObjectUtils.isEmpty(detailRowIds) || BigDecimal.ZERO.compareTo(allocateAmt) == 0){
                continue;
            }
            //根据目标分录ids汇总分录价税合计
            BigDecimal totalDetailAmt = BigDecimal.ZERO;
            for (DynamicObject detailRow : detailEntry) {
                long finEntryId = detailRow.getLong("finentryid");
                if(!detailRowIds.contains(finEntryId)) {
                    continue;
                }
                totalDetailAmt = totalDetailAmt.add(detailRow.getBigDecimal("e_pricetaxtotal"));
            }
            // The counter reaches zero on the last matching row in entry order, and that row
            // receives the remainder rather than a rounded share.
            int needAllocateRowSize = detailRowIds.size();
            BigDecimal remainAmt = allocateAmt;
            for (DynamicObject detailRow : detailEntry) {
                long finEntryId = detailRow.getLong("finentryid");
                if(!detailRowIds.contains(finEntryId)) {
                    continue;
                }
                needAllocateRowSize--;
                //分录币别精度
                DynamicObject currency = detailRow.getDynamicObject("entrycurrency");
                int precision = currency.getInt("amtprecision");
                BigDecimal disposeAmt;
                // 最后一行不需要按照比例计算了
                if (needAllocateRowSize == 0) {
                    disposeAmt = remainAmt;
                } else {
                    BigDecimal entryAmt = detailRow.getBigDecimal("e_pricetaxtotal");
                    // 读取分录价税合计占比
                    BigDecimal proportion = entryAmt.divide(totalDetailAmt,10, RoundingMode.HALF_UP);
                    // (分配金额*占比)，四舍五入
                    disposeAmt = allocateAmt.multiply(proportion).setScale(precision, RoundingMode.HALF_UP);
                }
                // 校验分录累计转付金额绝对值不能超过本分录应付余额
                // 当前分录累计转付金额
                BigDecimal oldTransTotalAmt = detailRow.getBigDecimal("transpricetaxtotal");
                BigDecimal newTransTotalAmt = disposeAmt.add(oldTransTotalAmt);
                BigDecimal unSettleAmt = detailRow.getBigDecimal("unsettleamt");
                // When the running total would pass the unsettled balance in absolute value, the
                // row is set to exactly the balance. disposeAmt shrinks to what actually fitted,
                // so the overflow stays in remainAmt for later rows. For example, with a balance
                // of 50, nothing before and a share of 60, the row stores 50 and only 50 is taken
                // off the remainder.
                if(newTransTotalAmt.abs().compareTo(unSettleAmt.abs()) > 0){
                    disposeAmt = unSettleAmt.subtract(oldTransTotalAmt);
                    detailRow.set("transpricetaxtotal", unSettleAmt);
                } else {
                    detailRow.set("transpricetaxtotal", newTransTotalAmt);
                }
                BigDecimal e_exchangerate = (BigDecimal) this.getModel().getValue("head_exchangerate");
                String quotation = (String) this.getModel().getValue("quotation");
                DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
                int localprecision = basecurrency.getInt("amtprecision");
                // Quotation "0" multiplies by the rate and anything else divides, the same rule as
                // setLocalAmt. This uses the stored total after the cap, so the local amount
                // matches it.
                BigDecimal storedTransTotalAmt = detailRow.getBigDecimal("transpricetaxtotal");
                if ("0".equals(quotation)) {
                    detailRow.set("translocalamount",storedTransTotalAmt.multiply(e_exchangerate).setScale(localprecision,RoundingMode.HALF_UP));
                } else {
                    detailRow.set("translocalamount",storedTransTotalAmt.divide(e_exchangerate, localprecision, RoundingMode.HALF_UP));
                }
                // Only what this row really absorbed is subtracted, so the last row picks up both
                // rounding differences and any amount capped off earlier rows.
                remainAmt = remainAmt.subtract(disposeAmt);
            }

        }
        // This pass covers every detail row, including rows of other bills, and rebuilds tax and
        // net amount from each stored price-tax total.
        for (DynamicObject detailRow : detailEntry) {
            //分录币别精度
            DynamicObject currency = detailRow.getDynamicObject("entrycurrency");
            int precision = currency.getInt("amtprecision");
            // 根据转付价税合计拆分税额和金额
            BigDecimal newTransTotalAmt = detailRow.getBigDecimal("transpricetaxtotal");
            // The percentage is divided by 100 while keeping the scale of the stored rate. For
            // example, 13.00 becomes 0.13, and a total of 113 then gives tax 113 × 0.13 / 1.13 =
            // 13.00 and an amount of 100.00.
            BigDecimal taxRate = detailRow.getBigDecimal("taxrateid.taxrate").divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
            //税额
            BigDecimal tax = newTransTotalAmt.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
            detailRow.set("transtax", tax);
            detailRow.set("transamount", newTransTotalAmt.subtract(tax));
        }
        this.getView().updateView("entry");
    }

    /**
     * 获取计划行分录id到目标分录id集合的映射MAP
     */
    private Map<Long, Set<Long>> getPlan2DetailMap() {
        // Each plan row's p_entryid maps to the finentryid of every detail row that shares its
        // bill id. The match is by bill only, so plan rows of the same bill map to the same set. A
        // plan row whose bill has no detail rows gets an empty set.
        Map<Long, Set<Long>> result = new HashMap<>(64);
        DynamicObjectCollection  planEntity = this.getModel().getEntryEntity("planentry");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (DynamicObject planRow : planEntity) {
            long billId = planRow.getLong("p_billid");
            Set<Long> detailRowIds = new HashSet<>(64);
            for (DynamicObject detailRow : entry) {
                if(billId == detailRow.getLong("finbillid")) {
                    detailRowIds.add(detailRow.getLong("finentryid"));
                }
            }
            result.put(planRow.getLong("p_entryid"), detailRowIds);
        }
        return result;
    }

    /**
     * Zero is accepted here and left to the callers to reject. A non-zero value must have the sign
     * of the row's price-tax total. When that total is zero, any non-zero value fails with the
     * "must be less than 0" text, because the message is chosen by whether the total is positive.
     */
    private String validateTransFields(BigDecimal newValue, BigDecimal ePriceTaxTotal){
        if(newValue.signum() == 0 || ePriceTaxTotal.signum() == newValue.signum()){
            return null;
        }
        return ePriceTaxTotal.signum() > 0 ? ResManager.loadKDString("转付数量/转付金额/转付税额必须大于0。", "TransferPayEdit_9", "fi-ap-formplugin", new Object[0])
                :  ResManager.loadKDString("转付数量/转付金额/转付税额必须小于0。", "TransferPayEdit_10", "fi-ap-formplugin", new Object[0]);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased before comparison, so the match does not depend on how the
        // control key is cased.
        String key = c.getKey().toLowerCase();
        if ("payeebanknum".equals(key)) {
            this.assacctShowF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only results returned under the action id "assaccount" are handled here. Other callbacks
        // fall through to the parent handling.
        String id = e.getActionId();

        Object returnData = e.getReturnData();
        if ("assaccount".equals(id)) {
            this.closeassaccountF7(returnData);
        }
    }

    private void assacctShowF7() {
        // The current counterparty is passed along with this plugin's name. A null counterparty
        // goes to the helper unchanged.
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("asstact");
        AsstactHelper.assacctShowF7(basedata, this.getView(), this.getPluginName());
    }

    /**
     * Uses only the first selected row. For customers and suppliers, the chosen bank entry is
     * found by its entry primary key inside the record's entry_bank rows, and the loop stops at
     * the first match. Users are resolved through er_payeer, and any other type through
     * bd_accountbanks. An empty selection changes nothing.
     */
    private void closeassaccountF7(Object returnData) {
        String assacttype = this.getModel().getValue("asstacttype").toString();
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        if (!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            if (assacttype.equals("bd_customer") || assacttype.equals("bd_supplier")) {
                DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype,
                        "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");

                for (Iterator iterator = bankEntry.iterator(); iterator.hasNext();) {
                    DynamicObject row = (DynamicObject) iterator.next();

                    if (row.getPkValue().equals(entryKey)) {
                        this.getModel().setValue("payeebanknum", row.getString("bankaccount"));
                        this.getModel().setValue("bebank", row.getLong("bank.id"));
                        return;
                    }
                }
            } else if (assacttype.equals("bos_user")) {
                DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer",
                        "id,payerbank,payeraccount");

                if (!ObjectUtils.isEmpty(payeerInfo)) {
                    this.getModel().setValue("payeebanknum", payeerInfo.getString("payeraccount"));
                    this.getModel().setValue("bebank", payeerInfo.getDynamicObject("payerbank").getPkValue());
                }
            } else {
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks",
                        "id,bankaccountnumber,bank.id,bank.bebank");

                if (!ObjectUtils.isEmpty(account)) {
                    this.getModel().setValue("payeebanknum", account.getString("bankaccountnumber"));
                    this.getModel().setValue("bebank", account.getDynamicObject("bank.bebank").getPkValue());
                }
            }
        }
    }

    /**
     * Converts a settlement-currency amount to the base currency at the base currency's precision.
     * Quotation "0" multiplies by the header rate and any other value divides by it. For example,
     * 113 at rate 7 gives 791.00 in the first case and 16.14 in the second.
     */
    public void setLocalAmt(IDataModel model, String srcAmountflag, BigDecimal srcAmount, int row) {
        BigDecimal e_exchangerate = (BigDecimal) model.getValue("head_exchangerate");
        String quotation = (String) model.getValue("quotation");
        DynamicObject basecurrency = (DynamicObject) model.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        if ("0".equals(quotation)) {
            model.setValue(srcAmountflag, srcAmount.multiply(e_exchangerate).setScale(localprecision, RoundingMode.HALF_UP),row);
        } else {
            model.setValue(srcAmountflag, srcAmount.divide(e_exchangerate, localprecision, RoundingMode.HALF_UP),row);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Before the transpay operation, the distinct source bill ids of the detail rows are
        // passed to the execution-control service under its fixed control code. finbillid is read
        // as a string and parsed, so each row must hold a numeric id.
        if ("transpay".equals(key)) {
            DynamicObjectCollection transferFromInfos = this.getModel().getEntryEntity("entry");
            Set transferFromIds = transferFromInfos.stream().map((info) -> {
                return Long.parseLong(info.getString("finbillid"));
            }).collect(Collectors.toSet());
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{transferFromIds});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful transpay notifies the parent, shows the success message on the parent
        // and closes this page. A failed one leaves the page open for correction.
        if("transpay".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            this.getView().getParentView().returnDataToParent("transpay");
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("财务应付单转付成功!", "TransferPayEdit_0", "fi-ap-formplugin", new Object[0]));
            this.getView().close();

        }
    }

    /**
     * Lists only tax rates in force on the transfer date: already active, and either expiring on
     * or after that date or with no expiry. The date is read once, when listeners are registered,
     * and the lambda keeps that value. A later change to transdate does not move the filter.
     */
    private void filterTaxRate(){
        BasedataEdit taxRateF7 = this.getControl("taxrateid");
        Date bizDate = (Date)this.getModel().getValue("transdate");
        taxRateF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter filter = new QFilter("activedate", "<=", bizDate);
            filter.and(new QFilter("expdate", ">=",bizDate).or("expdate", "is null",null));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);
        });
    }

}
