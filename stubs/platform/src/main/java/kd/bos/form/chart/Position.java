// Stand-in for the platform's sides of a chart (for its margins).
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
