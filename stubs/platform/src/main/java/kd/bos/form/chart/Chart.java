// Stand-in for the platform's chart control: its axes, series and margins as the plug-in last drew them, and whether it
// was refreshed (sent to the client) since the data was cleared.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final Map<String, String> margins = new LinkedHashMap<>();
    private boolean showTooltip;
    private boolean refreshed;

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
        refreshed = false;
    }

    /**
     * Only sets the flag that isRefreshed reads; unlike the platform's chart, which sends its
     * drawn data to the client, nothing is sent anywhere here.
     */
    public void refresh() {
        refreshed = true;
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position.name(), margin);
    }

    public Map<String, String> getMargins() {
        return margins;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<Series> getSeries() {
        return series;
    }

    protected <T extends Series> T add(T one) {
        series.add(one);
        return one;
    }
}
