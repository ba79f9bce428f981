// Stand-in for the platform's bar chart: a chart of bar series.
package kd.bos.form.chart;

public class BarChart extends Chart {

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }
}
