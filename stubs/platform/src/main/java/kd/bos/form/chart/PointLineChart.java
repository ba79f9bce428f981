// Stand-in for the platform's point-line chart: a chart of line series.
package kd.bos.form.chart;

public class PointLineChart extends Chart {

    public LineSeries createSeries(String name) {
        return add(new LineSeries(name));
    }
}
