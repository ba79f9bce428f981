/*
 * Builds a payables aging chart for the current organisation. It runs on new data creation and on
 * a "refreshFromGridContainer" custom event. It queries payable bills with bill status C that are
 * not settled, and puts each bill into one of five due-date groups measured against the current
 * time. It then draws the bill count and the unsettled amount in ten-thousands as two line series
 * on one point-line chart, over a shared category x axis and two value y axes. GroupInfo holds
 * each group's running totals between the query and the drawing.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.AcctAgeGroup;

/**
 * 账龄统计
 */
public class AcctAgeAnalysisPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        drawChart();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only this event key redraws the chart; any other custom event is ignored.
        if ("refreshFromGridContainer".equals(e.getKey()))
            drawChart();
    }

    /**
     * 账龄分析图
     */
    private void drawChart() {
        PointLineChart customchart = getMainChart();
        // drawChart runs on every refresh and adds new axes and series each time, so earlier chart
        // data is cleared first.
        customchart.clearData();
        List<GroupInfo> analysisGroups = getData();
        // All three lists are filled in group order, so category i, count i and amount i always
        // describe the same group.
        List<String> demensions = new ArrayList<>(analysisGroups.size());
        List<Number> countList = new ArrayList<>(analysisGroups.size());
        List<Number> amountList = new ArrayList<>(analysisGroups.size());
        for (GroupInfo group : analysisGroups) {
            demensions.add(group.getName());
            countList.add(group.count);
            amountList.add(group.amount);
        }
        Axis categoryAxis = this.createCategoryAxis(ResManager.loadKDString("分组", "AcctAgeAnalysisPlugin_10", "fi-ap-formplugin"), true);
        categoryAxis.setCategorys(demensions);
        //y轴，笔数
        this.createValueAxis(ResManager.loadKDString("笔", "AcctAgeAnalysisPlugin_1", "fi-ap-formplugin"), false);
        LineSeries countSeries = this.createLineSeries(ResManager.loadKDString("应付笔数", "AcctAgeAnalysisPlugin_2", "fi-ap-formplugin"), countList, "#CC00CC");
        // Series are tied to value axes by creation order: the count axis was created first, so it
        // has index 0.
        countSeries.setYAxisIndex(0);
        //y轴，金额(万元)
        this.createValueAxis(ResManager.loadKDString("万", "AcctAgeAnalysisPlugin_3", "fi-ap-formplugin"), false);
        LineSeries amountSeries = this.createLineSeries(ResManager.loadKDString("应付金额（万）", "AcctAgeAnalysisPlugin_4", "fi-ap-formplugin"), amountList, "#39bdb9");
        // The amount axis was created second, so it has index 1 and uses the 万 unit label.
        amountSeries.setYAxisIndex(1);
        customchart.setMargin(Position.right, "50px");
        customchart.setMargin(Position.top, "60px");
        customchart.refresh();
    }

    /**
     * 根据到期日期分组 统计未结算笔数与金额
     */
    private List<GroupInfo> getData() {
        // The query is limited to the current request's organisation, to bills not in settle
        // status "settled", and to bill status C.
        QFilter[] filters =
            new QFilter[] {new QFilter("org", "=", RequestContext.get().getOrgId()),
                new QFilter("settlestatus", "!=", "settled"),
                new QFilter("billstatus", "=", "C"),
            };
        // The groups are built before the query, so every row is compared with one shared date,
        // and groups with no rows still appear with zero values.
        List<GroupInfo> analysisGroups = this.getAnalysisGroups();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ap_finapbill",
            "unsettleamount,duedate", filters, "duedate desc");) {
            final BigDecimal tenThousand = new BigDecimal(10000);
            dataSet.forEach(row -> {
                // The first group in list order whose match accepts the due date receives the row.
                GroupInfo group = matchGroup(analysisGroups, row.getDate("duedate"));
                // Each row is scaled and rounded before it is summed. For example, 12345.678
                // becomes 1.2345678 and rounds half-up to 1.23, so a group total can differ
                // slightly from rounding the raw sum.
                BigDecimal unsettleAmount = row.getBigDecimal("unsettleamount").divide(tenThousand, 2, RoundingMode.HALF_UP);// 应付余额(万)
                group.addAmount(unsettleAmount);
                group.count++;
            });
        }
        return analysisGroups;
    }

    /**
     * Returns the first group that accepts the date, or null when no group does.
     */
    private GroupInfo matchGroup(List<GroupInfo> groups, Date dueDate) {
        for (GroupInfo group : groups) {
            if (group.match(dueDate))
                return group;
        }
        return null;
    }

    private List<GroupInfo> getAnalysisGroups() {
        return GroupInfo.getDefaultGroups();
    }

    /**
     * 创建类别型的坐标轴
     * 
     * @param name：名称
     * @param isX：是否为X轴
     */
    private Axis createCategoryAxis(final String name, final boolean isX) {
        Axis axis = null;
        if (isX)
            axis = this.getMainChart().createXAxis(name, AxisType.category);
        else
            axis = this.getMainChart().createYAxis(name, AxisType.category);
        // 不显示刻度线
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        // Nested maps follow the chart option structure (axisTick.show and so on) and are passed
        // through as raw properties.
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis, "#999999");

        return axis;
    }

    private Axis createValueAxis(final String name, final boolean isX) {
        Axis axis = null;
        if (isX)
            axis = this.getMainChart().createXAxis(name, AxisType.value);
        else
            axis = this.getMainChart().createYAxis(name, AxisType.value);
        // 不显示刻度线
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        // 虚线
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        // 显示轴线 字色
        setLineColor(axis, "#999999");

        // The tooltip is switched on each time a value axis is created; calling it again is
        // harmless.
        this.getMainChart().setShowTooltip(true);
        return axis;
    }

    /**
     * 创建点线系列
     */
    private LineSeries createLineSeries(final String name, final List<Number> values, String color) {
        LineSeries expireSeries = this.getMainChart().createSeries(name);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);
        // The series takes an array, so the list is copied into a Number[] in the same order as
        // the categories.
        expireSeries.setData(values.toArray(new Number[0]));
        return expireSeries;
    }

    private PointLineChart getMainChart() {
        // This key must match the point-line chart control on the form, or the chart is not found.
        return this.getControl("pointlinechartap");
    }

    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    private static class GroupInfo {
        protected AcctAgeGroup group;
        /**
         * Amount starts at ZERO, so addAmount takes its null branch only if this field is later
         * set to null.
         */
        protected BigDecimal amount = BigDecimal.ZERO;
        protected int count = 0;

        public GroupInfo(AcctAgeGroup group) {
            super();
            this.group = group;
        }

        public void addAmount(BigDecimal amount) {
            // Adds to the running total, or takes the given amount when no total has been set yet.
            this.amount = (this.amount == null) ? amount : this.amount.add(amount);
        }

        public boolean match(Date dueDate) {
            return group.match(dueDate);
        }

        public String getName() {
            return group.getName();
        }

        public static List<GroupInfo> getDefaultGroups() {
            List<GroupInfo> defaultGroups = new ArrayList<>();
            // One Date instance is shared by all five groups, so bucket boundaries do not drift
            // while the groups are built.
            final Date compareDate = new Date();
            // List order matters because matchGroup picks the first group that accepts a date. The
            // groups run from not yet due, through 1–30, 31–90 and 91–180 days, to 181 or more.
            defaultGroups.add(new GroupInfo(new AcctAgeGroup(ResManager.loadKDString("未到期", "AcctAgeAnalysisPlugin_5", "fi-ap-formplugin"), null, 0, compareDate))); // 未到期
            defaultGroups.add(new GroupInfo(new AcctAgeGroup(ResManager.loadKDString("1到30天", "AcctAgeAnalysisPlugin_6", "fi-ap-formplugin"), 1, 30, compareDate)));
            defaultGroups.add(new GroupInfo(new AcctAgeGroup(ResManager.loadKDString("31到90天", "AcctAgeAnalysisPlugin_7", "fi-ap-formplugin"), 31, 90, compareDate)));
            defaultGroups.add(new GroupInfo(new AcctAgeGroup(ResManager.loadKDString("91到180天", "AcctAgeAnalysisPlugin_8", "fi-ap-formplugin"), 91, 180, compareDate)));
            defaultGroups.add(new GroupInfo(new AcctAgeGroup(ResManager.loadKDString("181以上", "AcctAgeAnalysisPlugin_9", "fi-ap-formplugin"), 181, null, compareDate)));
            return defaultGroups;
        }

    }
}
