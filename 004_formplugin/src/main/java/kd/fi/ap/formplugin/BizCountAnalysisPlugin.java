/*
 * Draws a bar chart counting one kind of finance bill per month for the current organisation, with
 * one bar series per amount group, and shows the average bill amount in the "average" label. The
 * date range comes from startdate and enddate, which are restored from the parent view's page
 * cache or else default to the last three months. Changes to the dates are written back to that
 * cache. drawChart builds the axes, turns the months into "yyyy-MM" categories, and passes the
 * same month list to getData. getData fills a zero-initialised count list per group, and each list
 * then becomes a bar series. The chart is redrawn on new data, on the parent's
 * "refreshFromGridContainer" event and when enddate changes.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 业务笔数金额分析
 */
public class BizCountAnalysisPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        fillDefaultValue();
        this.drawChart();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The parent container raises this event to make the chart re-read the cached dates and
        // redraw.
        if ("refreshFromGridContainer".equals(e.getKey())) {
            fillDefaultValue();
            this.drawChart();
        }
    }

    private void fillDefaultValue(){
        // The cache holds epoch milliseconds as strings, written by putIntoParentPageCache under
        // keys prefixed with this class's simple name.
        String startDateStr = getFromParentPageCache("startdate");
        String endDateStr = getFromParentPageCache("enddate");
        Date defaultStartDate, defaultEndDate;
        // If either date is missing, both get defaults. For a current month M, the end is the last
        // day of M and the start is the first day of M minus two, which gives three months.
        if(StringUtils.isBlank(startDateStr) ||
                StringUtils.isBlank(endDateStr)){
            defaultEndDate = DateUtils.getMaxMonthDate(new Date());
            defaultStartDate = org.apache.commons.lang.time.DateUtils.addMonths(defaultEndDate, -2);
            defaultStartDate = DateUtils.getMinMonthDate(defaultStartDate);
            getModel().setValue("startdate", defaultStartDate);
            getModel().setValue("enddate", defaultEndDate);
        }else{
            // A cached value that isn't numeric makes parseLong throw.
            getModel().setValue("startdate", new Date(Long.parseLong(startDateStr)));
            getModel().setValue("enddate", new Date(Long.parseLong(endDateStr)));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("startdate".equals(key) ||
                "enddate".equals(key)) {
            Date date = (Date) getModel().getValue(key);
            // A cleared date is not cached, so the value cached before stays in place.
            if(date != null) {
                this.putIntoParentPageCache(key, String.valueOf(date.getTime()));
            }
        }
        // Only enddate triggers a redraw; changing startdate alone updates the cache but leaves
        // the chart as it is.
        if("enddate".equals(key)){
            drawChart();
        }
    }

    private void drawChart() {

        HistogramChart customchart = (HistogramChart) getControl("histogramchartap");
        // Old data is cleared before new axes and series are created, so repeated draws don't
        // stack up.
        customchart.clearData();

        //数据的类目（横轴）
        Axis categoryAxis = this.createCategoryAxis(ResManager.loadKDString("月", "BizCountAnalysisPlugin_0",
                "fi-ap-formplugin", new Object[0]), true);
        //数据的值（纵轴）
        this.createValueAxis(ResManager.loadKDString("数目/笔", "BizCountAnalysisPlugin_1",
                "fi-ap-formplugin", new Object[0]), false);

        //数据的类目 月份
        List<Date> startDateOfAnalysisMonths = getStartDateOfAnalysisMonths();
        List<String> categories = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // One label per analysis month, in the same order as the count lists getData returns, so
        // bars line up with their month.
        startDateOfAnalysisMonths.forEach(monthStartDate -> {
            synchronized (format) {
                categories.add(format.format(monthStartDate));
            }
        });
        categoryAxis.setCategorys(categories);

        //计算数据的值
        Map<BizCountGroup, List<Number>> sortedData = getData(startDateOfAnalysisMonths);
        // The LinkedHashMap keeps the groups in the order getDefaultGroups returns them, so series
        // order is stable from draw to draw.
        sortedData.forEach((group, data) -> createBarSeries(group.groupName, data, group.color));

        customchart.setMargin(Position.left, "20px");
        customchart.setMargin(Position.right, "55px");
        customchart.setMargin(Position.top, "50px");
        customchart.refresh();
    }

    //获取数据
    private Map<BizCountGroup, List<Number>> getData(List<Date> startDateOfAnalysisMonths) {
        // The month list is never empty, because both branches of getStartDateOfAnalysisMonths add
        // at least one month.
        Date startDate = startDateOfAnalysisMonths.get(0);
        Date endDate = startDateOfAnalysisMonths.get(startDateOfAnalysisMonths.size()-1);
        endDate = DateUtils.getMaxMonthDate(endDate);
        // Only bills of the request context's organisation, with status "C" and a bizdate from the
        // first day of the first month to the last day of the last month, are counted.
        QFilter[] filters = {
                new QFilter("org", "=", RequestContext.get().getOrgId()),
                new QFilter("bizdate", ">=", DateUtils.getMinMonthDate(startDate)),
                new QFilter("bizdate", "<=", DateUtils.getMaxMonthDate(endDate)),
                new QFilter("billstatus", "=", "C")
        };

        Map<BizCountGroup/*分组*/, List<Number> /*个数*/> summaryResult = new LinkedHashMap<>();

        // try-with-resources closes the DataSet. The descending bizdate sort does not change any
        // count.
        try (DataSet rawDatas = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ap_finapbill", "pricetaxtotal,bizdate", filters, "bizdate desc")) {
            //拼装数据
            List<BizCountGroup> bizCountGroups = getBizCountGroups();
            for (BizCountGroup group : bizCountGroups) {
                // Zeros are set in advance so every group has one slot per month even with no
                // bills. They are Integer values because each count is later cast back to Integer.
                List<Number> initialBillCountList = new ArrayList<>(startDateOfAnalysisMonths.size());
                for (int i = 0; i < startDateOfAnalysisMonths.size(); i++) {
                    initialBillCountList.add(0);
                }
                summaryResult.put(group, initialBillCountList);
            }
            BigDecimal summaryOfAmount = BigDecimal.ZERO;
            int summaryOfBill = 0;
            for (Row finBill : rawDatas) {
                // Every row adds to the bill count and to the total, whichever group or month it
                // falls in.
                summaryOfBill+=1;
                BigDecimal amount = finBill.getBigDecimal("pricetaxtotal");
                summaryOfAmount = summaryOfAmount.add(amount);
                // The bizdate is moved to the start of its month so it can be compared with the
                // month starts built by the same getMinMonthDate.
                Date minMonthDate = DateUtils.getMinMonthDate(finBill.getDate("bizdate"));
                BizCountGroup group = matchAmountGroup(bizCountGroups, amount);
                List<Number> billCountList = summaryResult.get(group);//该分组各月账单数
                //遍历分析月份列表
                for (int i = 0; i < startDateOfAnalysisMonths.size(); i++) {
                    Date date = startDateOfAnalysisMonths.get(i);
                    // The scan stops at the first matching month, so each bill adds exactly one to
                    // one slot.
                    if (date.equals(minMonthDate)) {
                        Integer count = (Integer) billCountList.get(i);
                        count++;
                        // Integer values are immutable, so the incremented count has to be stored
                        // back with set.
                        billCountList.set(i, count);
                        break;
                    }
                }
            }
            //填充均值信息
            if(summaryOfBill>0){
                // Both divisions round half-up to 2 places; e.g. 5 bills totalling 250000 give
                // 50000.00, then 5.00 after dividing by 10000.
                BigDecimal averageAmount = summaryOfAmount
                        .divide(new BigDecimal(summaryOfBill), 2, RoundingMode.HALF_UP)
                        .divide(new BigDecimal(10000), 2, RoundingMode.HALF_UP);
                Label averageLabel = (Label) getControl("average");
                averageLabel.setText(averageAmount.toPlainString());
            }
        }
        return summaryResult;
    }

    //根据金额获取金额所处的分组
    private BizCountGroup matchAmountGroup(List<BizCountGroup> groups, BigDecimal amount) {
        // Groups are tried in list order and the first match wins; null is returned when no group
        // matches.
        for (BizCountGroup group : groups) {
            if (group.match(amount)) {
                return group;
            }
        }
        return null;
    }

    //获取分组
    private List<BizCountGroup> getBizCountGroups() {
        return BizCountGroup.getDefaultGroups();
    }

    //图表X轴的月份
    private List<Date> getStartDateOfAnalysisMonths() {
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        List<Date> startDateOfAnalysisMonths = new ArrayList<>();
        // With a date missing, the three months ending with the current month are used, but they
        // are not written back to the model.
        if(startDate == null || endDate == null){
            Date today = new Date();
            for (int i = -2; i <= 0; i++) {
                Date monthStartDate = DateUtils.getMinMonthDate(org.apache.commons.lang.time.DateUtils.addMonths(today, i));
                startDateOfAnalysisMonths.add(monthStartDate);
            }
        }else{
            Date monthStartDate = DateUtils.getMinMonthDate(startDate);
            Date startDateofLastMonth = DateUtils.getMinMonthDate(endDate);
            // E.g. start mid-January and end early March give January 1, February 1 and March 1.
            // If end is before start, only start's month is kept, because the do-while always adds
            // once.
            do{
                startDateOfAnalysisMonths.add(monthStartDate);
                monthStartDate = org.apache.commons.lang.time.DateUtils.addMonths(monthStartDate, 1);
            }while(startDateofLastMonth.compareTo(monthStartDate)>=0);
        }
        return startDateOfAnalysisMonths;
    }

    private HistogramChart getMainChart() {
        return (HistogramChart) getControl("histogramchartap");
    }

    //创建类别轴 -- 数据的类目
    private Axis createCategoryAxis(String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.category);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.category);
        }
        //类别轴刻度线
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        // Category tick marks are hidden; only the axis line and labels show.
        axisTick.put("show", false);
        axis.setPropValue("axisTick", axisTick);
        //轴线颜色
        setLineColor(axis, "#999999");
        return axis;
    }

    //创建数值轴 -- 数据的值
    private Axis createValueAxis(String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.value);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.value);
        }
        //数值轴刻度
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("show", false);
        axis.setPropValue("axisTick", axisTick);
        //分割线
        Map<String, Object> splitLine = new HashMap<String, Object>();
        Map<String, Object> lineStyle = new HashMap<String, Object>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        //轴线颜色
        setLineColor(axis, "#999999");
        //设置popover
        getMainChart().setShowTooltip(true);
        return axis;
    }

    //创建柱状图
    private void createBarSeries(String name, List<Number> values, String color) {
        BarSeries barSeries = getMainChart().createBarSeries(name);
        barSeries.setBarWidth("8px");//柱状宽度
        barSeries.setColor(color);//柱状颜色
        barSeries.setAnimationDuration(2000);//动画
        // The values turn into the series data in the same order as the month categories.
        barSeries.setData(values.toArray(new Number[]{}));
    }

    //设置轴线颜色
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    //获取不同日期的缓存　给予startdate和enddate两个key
    private String getFromParentPageCache(String key) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // Prefixing the key with the class's simple name keeps these entries apart from other
            // keys in the shared parent cache.
            return pageCache.get(this.getClass().getSimpleName() + "-"+ key);
        }
        // With no parent view, null is returned, so fillDefaultValue falls back to the default
        // range.
        return null;
    }

    //不同日期放在不同缓存里
    private void putIntoParentPageCache(String key, String value) {
        IFormView parentView = this.getView().getParentView();
        // With no parent view, date changes are not persisted anywhere.
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put(this.getClass().getSimpleName() + "-"+key, value);
        }
    }
}
