// Stand-in for the platform's kinds of chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}
