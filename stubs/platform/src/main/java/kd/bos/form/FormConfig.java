// Stand-in for the platform's configuration of a form: how it is shown.
package kd.bos.form;

public class FormConfig {

    private final ShowType showType;

    public FormConfig(ShowType showType) {
        this.showType = showType;
    }

    public Object getShowType() {
        return showType;
    }
}
