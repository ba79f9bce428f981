/*
 * Carries the inputs a bill loader needs in one object built through New() and chained setters.
 * The chain, view, model and match parameters start null and are stored as given. The entry keys
 * and the direction are never null: they start as an empty array and DOWN, and their setters turn
 * null back into those defaults.
 */
package kd.fi.ap.business.invoicematch.helper;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.InvoiceMatchParam;
import kd.fi.ap.vo.MatchBillChain;

/**
 * 单据加载器参数：当前链路、页面视图与模型、匹配参数、选中的分录主键及沿链路加载的方向，设置方法可链式调用
 */
public class MatchBillLoaderParam {

    private MatchBillChain.MatchChain matchChain;

    private IFormView view;

    private AbstractFormDataModel model;

    private InvoiceMatchParam matchParam;

    private Object[] entryPks = new Object[0];

    private EnumDirection direction = EnumDirection.DOWN;

    public static MatchBillLoaderParam New() {
        return new MatchBillLoaderParam();
    }

    public MatchBillChain.MatchChain getMatchChain() {
        return matchChain;
    }

    public MatchBillLoaderParam setMatchChain(MatchBillChain.MatchChain matchChain) {
        this.matchChain = matchChain;
        return this;
    }

    public IFormView getView() {
        return view;
    }

    public MatchBillLoaderParam setView(IFormView view) {
        this.view = view;
        return this;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public MatchBillLoaderParam setModel(AbstractFormDataModel model) {
        this.model = model;
        return this;
    }

    public InvoiceMatchParam getMatchParam() {
        return matchParam;
    }

    public MatchBillLoaderParam setMatchParam(InvoiceMatchParam matchParam) {
        this.matchParam = matchParam;
        return this;
    }

    /**
     * @return 选单选中的分录主键
     */
    public Object[] getEntryPks() {
        return entryPks;
    }

    public MatchBillLoaderParam setEntryPks(Object[] entryPks) {
        // Callers can iterate getEntryPks without a null check; a passed array is kept as the same
        // instance, not copied.
        this.entryPks = entryPks == null ? new Object[0] : entryPks;
        return this;
    }

    /**
     * @return 沿链路加载的方向：DOWN 加载下游单据，UP 加载上游单据
     */
    public EnumDirection getDirection() {
        return direction;
    }

    public MatchBillLoaderParam setDirection(EnumDirection direction) {
        // Passing null resets the direction to DOWN rather than clearing it.
        this.direction = direction == null ? EnumDirection.DOWN : direction;
        return this;
    }
}
