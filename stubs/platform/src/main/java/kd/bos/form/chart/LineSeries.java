// Stand-in for the platform's line series of a point-line chart: a series with its points' colour.
package kd.bos.form.chart;

public class LineSeries extends Series {

    private String itemColor;

    public LineSeries(String name) {
        super(name);
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }
}
