package kd.fi.ap.piaozone.page;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.fi.ap.vo.VoucherRelation;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * @description:  抽象发票云接口
 */
public abstract class AbstractInvoiceCloud {
    /**
     * Action type put into the page's custom params; it also prefixes the close-callback key, so
     * callbacks compare against this value.
     */
    protected static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";
    protected AbstractFormPlugin plugin;
    /**
     * One parameter object per instance; each build method adds custom params to it, so reusing an
     * instance keeps keys from an earlier build.
     */
    protected final FormShowParameter parameter = new FormShowParameter();

    /**
    * @description 构建上游点击“选择发票”功能
    * @param plugin 插件
    * @param organization 组织
    * @return 当前
    */
    public abstract AbstractInvoiceCloud buildShowSelect(final AbstractFormPlugin plugin,
                                                         final DynamicObject organization);

    /**
    * @description 构建上游点击“查看发票”按钮功能
    * @param formPlugin 插件
    * @param inv 发票单，或费用类单据
    * @param serialNos 查询的发票流水号
    * @param invoiceOrgId 发票主体的组织id
    * @return 当前
    */
    @Deprecated
    public abstract AbstractInvoiceCloud buildShowSelectFirView(final AbstractFormPlugin formPlugin,
                                                                final DynamicObject inv,
                                                                final Collection<String> serialNos,
                                                                final Long invoiceOrgId);

    /**
    * @description 构建发票云提供选择的操作时返回方法的执行逻辑
    * @param operationResult 构建操作结果
    * @param args 操作执行的参数
    */
    @Deprecated
    public abstract void saveAndUpdateInv(final OperationResult operationResult,
                                                final BeginOperationTransactionArgs args);

    /**
     * @description  构建发票云提供删除时返回方法的执行逻辑
     * @param operationResult  构建操作结果
     * @param args  操作执行的参数
     */
    @Deprecated
    public abstract void deleteInvRelation(final OperationResult operationResult,
                                           final BeginOperationTransactionArgs args);
    /**
     * @description 调用发票云提供的gen_voucher接口的执行逻辑
     * @param vocheraRelation  凭证与发票之间的数据关联
     * @param operationResult  构建发票的执行结果
     */
    public abstract void genVoucher(final VoucherRelation vocheraRelation,
                                    final OperationResult operationResult);

    /**
    * @description 调用发票云提供的queryInvStatus接口查询发票的信息
    * @param datas 查询的数据
    * @return 发票信息
    */
    public abstract List<InvoiceVO> queryInvStatus(final DynamicObject[] datas);


    /**
    * @description 打开已构建的发票云页面
    */
    public void showSelectInvoice() {
        // Requires a build method to have run first, since plugin is set only there and is null
        // before.
        this.plugin.getView().showForm(parameter);
    }

    /**
    * @description  构建当前工单的唯一值
    */
    protected Tuple<String, Long> getBillNo() {
        // A fresh id from the ap_invoice sequence on every call, so each call gives a new bill
        // number.
        long billId = ORM.create().genLongId("ap_invoice");
        // item1 is the bill key sent to the cloud, e.g. id 123 gives "ap_invoice_123"; item2 is
        // the bare id.
        return Tuple.create("ap_invoice_" + billId, billId);
    }



}
