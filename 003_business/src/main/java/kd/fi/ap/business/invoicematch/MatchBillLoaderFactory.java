package kd.fi.ap.business.invoicematch;

import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.vo.MatchBillChain;

/**
 * 单据加载器工厂：收票单（ap_invoice）用收票单加载器，链路上的其他单据用链路单据加载器
 */
public class MatchBillLoaderFactory {

    /**
     * @param billEntity 单据标识
     * @param param 加载参数
     * @return 该单据的加载器，如打开选单列表
     */
    public static IMatchBillLoader getLoader(String billEntity, MatchBillLoaderParam param) {
        // Only the main chain's bill gets the invoice loader. Any other identifier, including an
        // unknown one, gets a chain loader.
        if (MatchBillChain.mainChain.getBillEntity().equals(billEntity)) {
            return new ApInvoiceMatchBillLoader(param);
        }
        return new ChainBillLoader(billEntity, param);
    }

    /**
     * @param billEntity 选单选中的单据标识
     * @param param 加载参数，含选中的分录主键与加载方向
     * @return 加载选中的分录并沿方向加载上下游单据的加载器
     */
    public static IMatchBillLoader getChainLoaders(String billEntity, MatchBillLoaderParam param) {
        // This is the same as getLoader. The selected keys and the direction travel in param.
        return getLoader(billEntity, param);
    }
}
