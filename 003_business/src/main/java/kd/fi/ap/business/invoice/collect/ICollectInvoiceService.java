package kd.fi.ap.business.invoice.collect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 收票服务接口：把发票工作台返回的发票采集到发票台账，并关联到单据
 */
public interface ICollectInvoiceService {

    /**
     * 为给定单据采集发票
     * @param collectParam 采集参数（视图、发票工作台返回数据、回调标识）
     * @param entities 关联发票的单据
     * @return 采集结果：已从页面移除及未入库的发票流水号
     */
    CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities);

    /**
     * 在单据界面上采集发票，单据取自采集参数中的视图
     * @param collectParam 采集参数（视图、发票工作台返回数据、回调标识）
     * @return 采集结果：已从页面移除及未入库的发票流水号
     */
    CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam);
}
