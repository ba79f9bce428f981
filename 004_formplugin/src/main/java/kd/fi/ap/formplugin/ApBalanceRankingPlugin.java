/*
 * Draws a horizontal bar chart of the counterparties with the largest unsettled payable balances
 * in the current organization. The due date and the business date range live in the form model and
 * are copied into the parent view's page cache. fillDefaultValue reads them back when the form is
 * created or when the parent sends a refresh event, and drawChart runs after it. drawChart reads
 * the three dates and asks getData for at most five name-to-amount pairs, largest first. It then
 * builds the category axis, the value axis and the bar series on the barchartap control and
 * refreshes it.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 应付款余额排名
 */
public class ApBalanceRankingPlugin extends AbstractFormPlugin {
	
	/**
	 * Caps how many counterparties getData puts into its result. Rows whose counterparty record
	 * cannot be loaded are skipped and do not use up a slot.
	 */
	private static final int MAX_SHOW_COUNT = 5;      //展示的往来户数量

	@Override
	public void afterCreateNewData(EventObject e) {
		// The dates must be in the model before drawChart reads them, so this call comes first.
		fillDefaultValue();
		drawChart();
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		// A refresh from the hosting container reloads the cached dates and redraws, the same as
		// on creation.
		if ("refreshFromGridContainer".equals(e.getKey())) {
			fillDefaultValue();
			drawChart();
		}
	}
	
	/**
	 * Cached values are epoch milliseconds stored as strings by putIntoParentPageCache, so
	 * "1700000000000" is turned back into that instant by Long.parseLong. A missing due date falls
	 * back to now. The range comes from the cache only when both ends are present; otherwise both
	 * ends are replaced together with the DateUtils defaults based on now.
	 */
	private void fillDefaultValue() {
		String dueDateStr = getFromParentPageCache("duedate");
		String startDateStr = getFromParentPageCache("startdate");
		String endDateStr = getFromParentPageCache("enddate");
		
		if(!StringUtils.isBlank(dueDateStr)) {
			getModel().setValue("duedate", new Date(Long.parseLong(dueDateStr)));
		} else {
			getModel().setValue("duedate", new Date());
		}
		
		if(StringUtils.isEmpty(startDateStr) || StringUtils.isEmpty(endDateStr)) {
			getModel().setValue("startdate", DateUtils.getLastMonthDate(new Date()));
			getModel().setValue("enddate", DateUtils.getDataFormat(new Date(), false));
		} else {
			getModel().setValue("startdate", new Date(Long.parseLong(startDateStr)));
			getModel().setValue("enddate", new Date(Long.parseLong(endDateStr)));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
        
        // 到期日期改变事件
        if ("duedate".equals(key)) {
        	// Only a non-null date is cached, so clearing the field keeps the previous cached
        	// value. The chart is still redrawn, and getData then drops the due-date filter.
        	Date date = (Date) getModel().getValue(key);
        	if (date != null) {
        		putIntoParentPageCache(key, String.valueOf(date.getTime()));
        	}
            drawChart();
        }
        
        // 日期区间改变事件
        if ("startdate".equals(key) || "enddate".equals(key)) {
        	Date date = (Date) getModel().getValue(key);
        	if (date != null) {
        		putIntoParentPageCache(key, String.valueOf(date.getTime()));
        	}
        }
        
        // A start date change is only cached. The chart is redrawn when the end date changes.
        if("enddate".equals(key)) {
        	drawChart();
        }
	}

	private void drawChart(){
		BarChart customchart = getMainChart();
		// Earlier axes and series are cleared first because each draw creates new ones.
		customchart.clearData();
		//获取到期日
		Date dueDate = (Date)this.getModel().getValue("duedate");
		//获取业务日期（开始日期，结束日期）
		Date startDate = (Date)this.getModel().getValue("startdate");
		Date endDate = (Date)this.getModel().getValue("enddate");
		
		// Entries arrive with the largest balance first, already in units of ten thousand.
		LinkedHashMap<String, BigDecimal> asstactBalanceInfos = getData(dueDate, startDate, endDate);
		List<String> keys = new ArrayList<>();
		List<Number> values = new ArrayList<>();
		asstactBalanceInfos.forEach((asstactName, unsettleAmount) -> {
			keys.add(asstactName);
			values.add(unsettleAmount);
		});
		
		// 无数据时，补充数据使的图形空显示
		if (ObjectUtils.isEmpty(asstactBalanceInfos)) {
			keys.add(0, "      ");
			values.add(0, null);
		}
		
		// 先反转，再显示才能满足排序要求
		Collections.reverse(keys);
		Collections.reverse(values);
		
		// Categories go on the Y axis and values on the X axis, which makes the bars horizontal.
		createCategoryAxis(ResManager.loadKDString("往来户", "ApBalanceRankingPlugin_0", "fi-ap-formplugin",new Object[0]), keys, false);
		createValueAxis(ResManager.loadKDString("万", "ApBalanceRankingPlugin_1", "fi-ap-formplugin",new Object[0]), true);
		createBarSeries(ResManager.loadKDString("应付款余额", "ApBalanceRankingPlugin_2", "fi-ap-formplugin",new Object[0]),
				values, "#1E90FF");
		customchart.setMargin(Position.right, "100px");
		customchart.setMargin(Position.top, "30px");
		customchart.refresh();
	}
	
	/**
	 * 按照往来辅助综合查询，获取对应数据，最多显示5行
	 * 
	 * @param dueDate 到期日
	 * @param startDate 业务开始日期
	 * @param endDate 业务结束日期
	 * 
	 * @return 往来户，按应付款余额降序排序
	 */
	private LinkedHashMap<String, BigDecimal> getData(Date dueDate, Date startDate, Date endDate){
		// The filters keep bills of the login organization that are not settled, have a positive
		// unsettled amount and have bill status C.
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("org", "=", RequestContext.get().getOrgId()));
		filters.add(new QFilter("settlestatus", "!=", "settled"));
		filters.add(new QFilter("unsettleamount", ">", 0));
		filters.add(new QFilter("billstatus", "=", "C"));
		
		if(dueDate != null) {
			// Bills with no due date are always included; other bills must fall due no later than
			// the normalized due date.
			dueDate = DateUtils.getDataFormat(dueDate, false);
			filters.add(new QFilter("duedate", "<=", dueDate).or("duedate", "is null", null));
		}
		
		// The business date range applies only when both ends are present; a single date is
		// ignored.
		if(startDate != null && endDate != null) {
			filters.add(new QFilter("bizdate", ">=", DateUtils.getDataFormat(startDate, true))
					.and("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
		}
		
		LinkedHashMap<String, BigDecimal> results = new LinkedHashMap<String, BigDecimal>();
		DataSet dataSet = null;
		try {
			dataSet = QueryServiceHelper.queryDataSet("ApBalanceRankingPlugin.QueryFinBill", "ap_finapbill", 
					"asstacttype,asstact,asstactname,unsettleamount",
					filters.toArray(new QFilter[0]), null);
			
			// Amounts are summed per counterparty type and id, then sorted so the largest total is
			// read first.
			dataSet = dataSet.groupBy(new String[] { "asstacttype", "asstact"}).sum("unsettleamount").finish();
			dataSet = dataSet.orderBy(new String[] {"unsettleamount desc"});
			//最多显示5行
			BigDecimal tenThousand = new BigDecimal(10000);
			int count = 0;
			int maxShowLength = 4; //最多只显示4个字符的长度
			Iterator<Row> iterator = dataSet.iterator();
			
			// count rises only after an entry is put, so earlier skipped rows do not reduce the
			// number of bars.
			while (iterator.hasNext() && count < MAX_SHOW_COUNT) {
				Row row = iterator.next();
				String asstactname = null;
				
				String asstactType = row.getString("asstacttype");
				// asstacttype is used as the entity name when loading the counterparty, and only
				// its short and full names are read.
				DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(row.getLong("asstact"), asstactType, "simplename, name");
				
				// 如果往来户不存在，跳过当前项
				if (asstact == null) {
					continue;
				}
				
				// 获取往来户名称
				if("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
					//客户或供应商取 简称
					ILocaleString asstactLocalename = asstact.getLocaleString("simplename");
					if(!ObjectUtils.isEmpty(asstactLocalename)) {
						asstactname = asstactLocalename.toString();
					}
				}
				
				// 如果不存在（个人，其他及对应类型无简称的情况），取往来户名称
				if (ObjectUtils.isEmpty(asstactname)) {
					asstactname = asstact.getLocaleString("name").toString();
					if (ObjectUtils.isEmpty(asstactname)) {
						asstactname = "NULL";
					}else {
						asstactname = asstactname.substring(0,(asstactname.length()>maxShowLength?maxShowLength:asstactname.length()));
					}
				}
				
				// 如果存在重复的名称，改用往来户全称
				if (results.containsKey(asstactname)) {
					asstactname = asstact.getLocaleString("name").toString();
				}
				
				// The sum is converted to ten-thousands with two decimals, rounding half up, so
				// 123456.789 becomes 12.35. This matches the unit label on the value axis.
				BigDecimal unSettleAmount = row.getBigDecimal("unsettleamount").divide(tenThousand, 2, RoundingMode.HALF_UP);
				results.put(asstactname, unSettleAmount);
				
				count ++;
			}
		} finally {
			// The data set is closed even when the query or a record load throws.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		
		return results;
	}
	
	/**
	 * isX chooses which axis holds the categories. Tick marks are hidden, and interval 0 is passed
	 * with them.
	 */
	private Axis createCategoryAxis(String name, List<String> demensions, boolean isX) {
		Axis axis = null;
		if(isX) {
			axis = getMainChart().createXAxis(name, AxisType.category);
		}
		else {
			axis = getMainChart().createYAxis(name, AxisType.category);
		}
		axis.setCategorys(demensions);
		
		// X轴或Y轴刻度线不显示
		Map<String, Object> axisTick = new HashMap<String, Object>(); 
		axisTick.put("interval", 0);
		axisTick.put("show", Boolean.FALSE);
		axis.setPropValue("axisTick", axisTick);

		setLineColor(axis, "#999999");
		return axis;
	}
		
	/**
	 * Builds a value axis with hidden ticks and dotted light-grey grid lines. It also turns on
	 * tooltips for the whole chart.
	 */
	private Axis createValueAxis(String name, boolean isX) {
		Axis axis = null;
		if(isX) {
			axis = getMainChart().createXAxis(name, AxisType.value);
		}
		else {
			axis = getMainChart().createYAxis(name, AxisType.value);
		}
		
		// X轴或Y轴刻度线不显示
		Map<String, Object> axisTick = new HashMap<String, Object>();
		axisTick.put("show", Boolean.FALSE);
		axis.setPropValue("axisTick", axisTick);
		
		// set grid dotted line sytle
		Map<String, Object> splitLine = new HashMap<String, Object>(); 
		Map<String, Object> lineStyle = new HashMap<String, Object>(); 
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		axis.setPropValue("splitLine", splitLine);
		
		// 坐标补灰
		setLineColor(axis, "#999999");
		getMainChart().setShowTooltip(true);
		
		return axis;
	}
		
	private void createBarSeries(String name, List<Number> values, String color) {
		BarSeries barSeries = getMainChart().createBarSeries(name);
		barSeries.setBarWidth("8px");
		barSeries.setColor(color);
		barSeries.setAnimationDuration(2000);
		// values must be in the same order as the category list so that each bar lines up with its
		// name.
		barSeries.setData(values.toArray(new Number[0]));
	}
		
	private BarChart getMainChart() {
		return getControl("barchartap");
	}
	
	private void setLineColor(Axis axix, String color) {
		Map<String, Object> axisLineMap = new HashMap<String, Object>();
		Map<String, Object> lineStyleMap = new HashMap<String, Object>();
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}
	
    /**
     * 从父页面缓存中获取属性
     *
     * @param key 属性标识
     * @return 缓存值，无父页面时为null
     */
    private String getFromParentPageCache(String key) {
        // Keys are prefixed with the class simple name, so duedate is stored as
        // ApBalanceRankingPlugin-duedate, apart from other keys in the parent's cache.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            return pageCache.get(this.getClass().getSimpleName() + "-" + key);
        }
        return null;
    }
    
    /**
     * 将属性放入父页面缓存
     *
     * @param key 属性标识
     * @param value 缓存值
     */
    private void putIntoParentPageCache(String key, String value) {
        // Without a parent view nothing is stored, and fillDefaultValue falls back to the defaults
        // on the next refresh.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put(this.getClass().getSimpleName() + "-" + key, value);
        }
    }
}
