// Stand-in for the platform's histogram chart: a chart of bar series.
package kd.bos.form.chart;

public class HistogramChart extends Chart {

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }
}
