package kd.fi.ap.business.invoicematch;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 收票匹配页面的单据加载器：把单据行加载到页面对应链路的分录，或打开选单列表供用户选取单据行
 */
public interface IMatchBillLoader {

    /**
     * 把单据行加载到页面
     */
    void loadDatas();

    /**
     * 打开单据的选单列表，选取结果回到插件的关闭回调
     *
     * @param plugin 收票匹配页面插件
     */
    void showBillSelectView(AbstractFormPlugin plugin);
}
