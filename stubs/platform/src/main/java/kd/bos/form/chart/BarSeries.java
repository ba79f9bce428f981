// Stand-in for the platform's bar series: a series with its bars' width and colour.
package kd.bos.form.chart;

public class BarSeries extends Series {

    private String barWidth;
    private String color;

    public BarSeries(String name) {
        super(name);
    }

    public String getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
