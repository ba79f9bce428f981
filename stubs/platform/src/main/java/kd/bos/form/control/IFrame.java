// Stand-in for the platform's embedded page control: the address it shows.
package kd.bos.form.control;

public class IFrame extends Control {

    private String src;

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }
}
