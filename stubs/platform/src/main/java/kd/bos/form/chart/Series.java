// Stand-in for the platform's chart series: its name, values, axis and animation.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Series {

    private final String name;
    private List<Number> data = new ArrayList<>();
    private int yAxisIndex;
    private int animationDuration;

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Number> getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = new ArrayList<>(Arrays.asList(data));
    }

    public int getYAxisIndex() {
        return yAxisIndex;
    }

    public void setYAxisIndex(int yAxisIndex) {
        this.yAxisIndex = yAxisIndex;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }
}
