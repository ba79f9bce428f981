/*
 * Runs the accounts payable manual verification form. The user picks an org, a verification
 * relation, a supplier and a date range, selects rows in the main and auxiliary bill grids, and
 * verifies them against each other. Row clicks and quantity edits keep the result card entry
 * "entryentity" in step: it holds one row per material key, with the summed base quantities of
 * each side. The verify button first checks those totals in beforeVerify, then calls the
 * relation's manual verify service inside a transaction. The page cache carries state between
 * events: the bill form ids set by setEntityByRelation, the supplier id under "node", and the JSON
 * list of created verify record ids.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.IManualVerifyService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.VerifyServiceFactory;
import kd.fi.ap.util.DateUtils;
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 手工核销<br>
 *
 */
public class ManualVerifyPlugin extends AbstractFormPlugin {

	/**
	 * Wires the toolbar, the F7 filters of the org, supplier and material fields, and row-click
	 * handlers on both bill grids. Each F7 filter is applied only when the control has no QFilter
	 * of its own, and it replaces the list's filter set.
	 */
	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("toolbarap");
		
		OrgEdit orgCtrl = (OrgEdit) this.getControl("org");
		// Limits the org picker to the orgs from getOrgIdList, the same list used to choose the
		// default org.
		orgCtrl.addBeforeF7SelectListener(args -> {
			QFilter q = orgCtrl.getQFilter();
			if (q == null) {
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				List<Long> orgIds = getOrgIdList();
				QFilter qFilter = new QFilter("id", "in", orgIds);
				List<QFilter> filters = new LinkedList<>();
				filters.add(qFilter);

				showParameter.getListFilterParameter().setQFilters(filters);
			}
		});
		
		// 供应商F7过滤
		MulBasedataEdit customerCtrl = (MulBasedataEdit) this.getControl("supplier");
		// Offers only suppliers with status "C" that are enabled. Once an org is chosen, the base
		// data filter for that org and the picker's form id is added as well.
		customerCtrl.addBeforeF7SelectListener(args -> {
			QFilter q = customerCtrl.getQFilter();
			if (q == null) {
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				List<QFilter> filters = new LinkedList<>();
				filters.add(new QFilter("status", "=", "C"));
				filters.add(new QFilter("enable", "=", "1"));
				// 核算组织对供应商过滤
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				if (org != null) {
					QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), org.getLong("id"));
					filters.add(baseDataFilter);
				}
				showParameter.getListFilterParameter().setQFilters(filters);
			}
		});
		
		// 物料F7过滤
		MulBasedataEdit materialCtrl = (MulBasedataEdit) this.getControl("material");
		// Materials get the same status and enable filter as suppliers, with no org filter.
		materialCtrl.addBeforeF7SelectListener(args -> {
			QFilter q = materialCtrl.getQFilter();
			if (q == null) {
				ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
				List<QFilter> filters = new LinkedList<>();
				filters.add(new QFilter("status", "=", "C"));
				filters.add(new QFilter("enable", "=", "1"));

				showParameter.getListFilterParameter().setQFilters(filters);
			}
		});
		
		EntryGrid mainGrid = (EntryGrid) this.getControl("mainbill");
		// Main-side clicks first rebuild the main totals of the result entry, then
		// processResultCardEntry drops empty rows and moves balanced ones to the end. The order
		// matters because the tidy-up reads the freshly set totals.
		mainGrid.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				processMainBillClick(evt); // 主方单据行点击过滤
				processResultCardEntry();
			}
		});
		
		EntryGrid payGrid = (EntryGrid) this.getControl("asstbill");
		// Runs the same two steps for the auxiliary side, rebuilding only the auxiliary totals.
		payGrid.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				processAsstBillClick(evt);
				processResultCardEntry();
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The toolbar and content panels and the view-current button stay hidden until later steps
		// show them; the query panel opens expanded.
		this.getView().setVisible(Boolean.FALSE, "toolbarpanel", "contentpanel", "bar_viewcurrent");
		Container queryPanel = (Container) this.getControl("querypanel");
		queryPanel.setCollapse(false);
		
		//设置核算组织
		List<Long> orgIds = getOrgIdList();
		// With no authorized org, the org, currency and cached org id are left unset. Otherwise
		// the request's org is kept when it is in the list, else the first listed org is used. For
		// example, a request org of 5 with the list [7, 9] opens the form with 7.
		if(orgIds.size() > 0) {
			long orgId = RequestContext.get().getOrgId();
			if(!orgIds.contains(orgId)) {
				orgId = orgIds.get(0);
			}
			
			this.getModel().setValue("org", orgId);
			this.getPageCache().put("orgId", String.valueOf(orgId));
			// The currency defaults to the standard currency of that org's AP init record.
			DynamicObject init = BusinessDataServiceHelper.loadSingle("ap_init", "standardcurrency", new QFilter[] {new QFilter("org", "=", orgId)});
			this.getModel().setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
		}
		
		// Called after the org is set, so the page cache holds the bill form ids for the default
		// relation before any query or verify.
		setEntityByRelation();
		
		// The date range defaults to the first and last day of the current month.
		this.getModel().setValue("startdate", DateUtils.getMinMonthDate(new Date()));
		this.getModel().setValue("enddate", DateUtils.getMaxMonthDate(new Date()));
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch(itemKey) {
		case "bar_verify"://核销
			String verifyRelation = (String)this.getModel().getValue("verifyrelation");
			String omInbillkey = VerifyServiceHelper.getOmInBillKey();
			List<String> omVerifyRelations = new ArrayList<>(2);
			omVerifyRelations.add("apomin");
			omVerifyRelations.add("apominreturn");
			omVerifyRelations.add("ominself");

			// The platform check runs for every relation outside the three outsourcing ones. It
			// also runs for those when the outsourcing in-bill key is "im_mdc_omcmplinbill". If
			// filterManualVerifyEntity returns false for the org, verification is refused here.
			if (!omVerifyRelations.contains(verifyRelation) || "im_mdc_omcmplinbill".equals(omInbillkey)) {
				DynamicObject filterOrg = (DynamicObject) getModel().getValue("org");
				if(!CommonVerifyServiceHelper.filterManualVerifyEntity(filterOrg.getLong("id"))) {
					this.getView().showErrorNotification(ResManager.loadKDString("已启用核销平台，请在核销平台进行核销！", "ManualVerifyPlugin_18", "fi-ap-formplugin", new Object[0]));
					return;
				}
			}

			// beforeVerify returns true when a check failed and has already shown its message.
			if(beforeVerify()) {
				return;
			}
			EntryGrid mainGrid = (EntryGrid) this.getControl("mainbill");
			int[] mainSelectRows = mainGrid.getSelectRows();
			
			EntryGrid asstGrid = (EntryGrid) this.getControl("asstbill");
			int[] asstSelectRows = asstGrid.getSelectRows();
			
			// Selected grid indexes are turned into row entities, so the service receives the rows
			// themselves.
			DynamicObject[] mainRows = new DynamicObject[mainSelectRows.length];
			for(int i = 0; i < mainSelectRows.length; i++) {
				DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
				mainRows[i] = mainRow;
			}
			
			DynamicObject[] asstRows = new DynamicObject[asstSelectRows.length];
			for(int i = 0; i < asstSelectRows.length; i++) {
				DynamicObject asstRow = this.getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
				asstRows[i] = asstRow;
			}
			
			// The lock, the verify call and the caching of record ids share one "manualverify"
			// transaction. Any throwable clears the cached ids, marks rollback and is rethrown, so
			// the refresh and success message below run only after a run that did not throw.
			try(TXHandle tx = TX.required("manualverify")){
				try {
					//核销
					DynamicObject org = (DynamicObject)this.getModel().getValue("org");
					ManualVerifyParam param = new ManualVerifyParam();
					param.setOrgId(org.getLong("id"));
					String nodeId = this.getPageCache().get("node");
					// The supplier id is read from the page cache key "node"; Long.parseLong needs
					// a numeric string there.
					param.setSupplierId(Long.parseLong(nodeId));//供应商
					param.setVerifyRelation(this.getModel().getValue("verifyrelation").toString());//核销关系
					param.setAllVerify((boolean)this.getModel().getValue("allverify"));//全部核销
					
					// Locks use the main and auxiliary bill form ids cached by
					// setEntityByRelation, together with the selected rows.
					CommonVerifyServiceHelper.addManualVerifyLockCtrl(this.getPageCache().get("mainbill"), mainRows, this.getPageCache().get("asstbill"), asstRows);
					
					// The service is picked by the verification relation, and it fills param with
					// the ids of the records it creates.
					IManualVerifyService service = VerifyServiceFactory.getManualService(param.getVerifyRelation());
					service.manualVerify(mainRows, asstRows, param);
					
					// An empty string is cached when no records were created, so later reads find
					// a value either way.
					if(!ObjectUtils.isEmpty(param.getRecordPks())) {
						this.getPageCache().put("verifyRecordPks", JsonUtils.coll2String(param.getRecordPks()));
					}else {
						this.getPageCache().put("verifyRecordPks", "");
					}
				}catch(Throwable e) {
					this.getPageCache().put("verifyRecordPks", "");
					tx.markRollback();
					throw e;
				}
			}
			
			// Clicking the query button reloads the grids, so the verified rows are queried
			// afresh.
			Button btn = (Button) this.getControl("btnquery");
			btn.click();
			
			this.getView().setVisible(Boolean.TRUE, "bar_viewcurrent");
			
			// The null guard reports zero when the cached text yields no list.
			List<Object> verifyRecordPks = (List<Object>)JsonUtils.jsonToObj(this.getPageCache().get("verifyRecordPks"), List.class);
			this.getView().showSuccessNotification(ResManager.loadKDString("本次核销完成，共生成%s条核销记录", "ManualVerifyPlugin_0", "fi-ap-formplugin", new Object[] {verifyRecordPks == null ? 0 : verifyRecordPks.size()}));
			break;
		case "bar_viewcurrent"://查看本次核销
			viewCurrent();
			break;
		case "bar_viewhistory"://查看历史核销
			viewHistory();
			break;
		}
	}

	/**
	 * Opens the verify record list in a new main tab, limited to the ids cached by the last
	 * verification, with open mode "current" and the org as a custom parameter. The org must be
	 * set here, unlike in viewHistory.
	 */
	private void viewCurrent() {
		ListShowParameter parameter = new ListShowParameter();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		parameter.setCustomParam("org", String.valueOf(org.getPkValue()));
		parameter.setCustomParam("openMode", "current");
		parameter.setBillFormId("ap_verifyrecord");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		List<Object> verifyRecordPks = (List<Object>)JsonUtils.jsonToObj(this.getPageCache().get("verifyRecordPks"), List.class);
		parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", verifyRecordPks));
		this.getView().showForm(parameter);
	}
	
	/**
	 * Opens the same list in history mode, with no id filter; the org parameter is added only when
	 * one is chosen.
	 */
	private void viewHistory() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("ap_verifyrecord");
		parameter.setCustomParam("openMode", "history");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org != null) {
			parameter.setCustomParam("org", String.valueOf(org.getPkValue())); //核算组织
		}
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}
	
	/**
	 * Returns true to stop verification, after showing why. An empty result entry always stops it.
	 * Complete verification needs exactly one main row, one auxiliary row and one result row.
	 * Partial verification needs each material's main and auxiliary base-quantity totals to be
	 * equal in absolute value, and a non-zero sum of main totals.
	 */
	private boolean beforeVerify() {
		boolean flag = false;
		//1、必填项有没有填
		DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("entryentity");
		if(cardEntrys.size() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择数据进行核销！", "ManualVerifyPlugin_1", "fi-ap-formplugin", new Object[0]));
			return true;
		}
		
		boolean allVerify = (boolean)this.getModel().getValue("allverify");
		if(allVerify) {//完全核销
			EntryGrid mainGrid = (EntryGrid) this.getControl("mainbill");
			int[] mainSelectRows = mainGrid.getSelectRows();
			
			EntryGrid asstGrid = (EntryGrid) this.getControl("asstbill");
			int[] asstSelectRows = asstGrid.getSelectRows();
			
			if(mainSelectRows.length == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择主方需要执行的数据！", "ManualVerifyPlugin_11", "fi-ap-formplugin", new Object[0]));
				return true;
			}
			
			if(asstSelectRows.length == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择辅方需要执行的数据！", "ManualVerifyPlugin_12", "fi-ap-formplugin", new Object[0]));
				return true;
			}
			
			if(mainSelectRows.length > 1 || asstSelectRows.length  > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("完全核销时主方和辅方请选择单条执行！", "ManualVerifyPlugin_13", "fi-ap-formplugin", new Object[0]));
				return true;
			}
			
			if(cardEntrys.size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("完全核销时请选择单一物料执行！", "ManualVerifyPlugin_14", "fi-ap-formplugin", new Object[0]));
				return true;
			}
		}else {//不是完全核销
			// Mismatched result rows are collected by index, so they can be highlighted together
			// and named in one detail message.
			StringBuilder detaiMsg = new StringBuilder();
			List<Integer> indexs = new LinkedList<>();
			BigDecimal sumQty = BigDecimal.ZERO;
			for(int i = 0; i < cardEntrys.size(); i++) {
				DynamicObject cardEntry = cardEntrys.get(i);
				BigDecimal asstSumQty = cardEntry.getBigDecimal("result_asstsumqty");
				BigDecimal mainSumQty = cardEntry.getBigDecimal("result_mainsumqty");
				sumQty = sumQty.add(mainSumQty);
				// Signs are ignored: a main total of 10 against an auxiliary total of -10 passes,
				// while 10 against -8 is reported.
				if(asstSumQty.abs().compareTo(mainSumQty.abs()) != 0) {
					detaiMsg.append(ResManager.loadKDString("物料  “", "ManualVerifyPlugin_17",
							"fi-ap-formplugin", new Object[0]));
					detaiMsg.append(cardEntry.getString("result_materialname"));
					detaiMsg.append(ResManager.loadKDString("” 所选主方辅方本次核销基本数量不一致，请重新选择！\n",
							"ManualVerifyPlugin_3", "fi-ap-formplugin", new Object[0]));
					indexs.add(i);
					flag = true;
				}
			}
			
			// The mismatched rows are selected in the card entry before the message appears.
			if(flag) {
				CardEntry cardEntry = this.getControl("entryentity");
				int[] indexArr = indexs.stream().mapToInt(Integer::valueOf).toArray();
				cardEntry.selectRows(indexArr, 0);
				this.getView().showMessage(
						ResManager.loadKDString("存在主方辅方本次核销基本数量合计不一致的物料（物料版本+辅助属性+配置号+跟踪号），请重新选择！",
								"ManualVerifyPlugin_4", "fi-ap-formplugin", new Object[0]),
						detaiMsg.toString(), MessageTypes.Default);
			}else if(sumQty.compareTo(BigDecimal.ZERO) == 0){
				// Reached only when every material balances. The signed main totals are added, so
				// totals of 5 and -5 on two materials also count as no valid data.
				this.getView().showErrorNotification(ResManager.loadKDString("当前未选择有效数据，请重新选择！", "ManualVerifyPlugin_16", "fi-ap-formplugin", new Object[0]));
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change in the set is read, so the row index and old value both come from
		// that entry.
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		Object oldValue = changeData[0].getOldValue();
		
		// The relation is read once up front and decides the sign rules below.
		String verifyRealtion = (String)this.getModel().getValue("verifyrelation");
		
		switch(name) {
		case "org"://核算组织修改则清空面板
			// Changing the org drops the loaded grid rows and tree nodes, since they were queried
			// under the old setting.
			this.clearData();
			break;
		case "verifyrelation"://修改核销关系清空面板
			this.clearData();
			// A new relation also rebinds the bill form ids and tab captions for the main and
			// auxiliary pages.
			this.setEntityByRelation();
			break;
		case "main_curverifyqty": //主方本次核销数量
			BigDecimal curVerifyQty = (BigDecimal)newValue;
			EntryGrid entryGrid = (EntryGrid) this.getControl("mainbill");
			DynamicObject focusRow = this.getModel().getEntryRowEntity("mainbill", rowIndex);
			
			//采购退料、委外退货：数量小于0；其他核销关系：数量大于0
			if (VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRealtion) ||
					VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRealtion)) {
				// Purchase return and outsourcing return relations take negative main quantities,
				// and all others take positive ones. A wrong sign restores the previous value
				// through setValue.
				if(curVerifyQty.compareTo(BigDecimal.ZERO) >= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("输入的本次核销数量需小于0！", "ManualVerifyPlugin_5", "fi-ap-formplugin", new Object[0]));
					this.getModel().setValue("main_curverifyqty", oldValue, rowIndex);
					return;
				}
			}else {
				if(curVerifyQty.compareTo(BigDecimal.ZERO) <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("输入的本次核销数量需大于0！", "ManualVerifyPlugin_6", "fi-ap-formplugin", new Object[0]));
					this.getModel().setValue("main_curverifyqty", oldValue, rowIndex);
					return;
				}
			}
			
			// Compared by absolute value, so the limit also works for negative return quantities.
			// For example, -6 against an open -5 is refused.
			BigDecimal unVerifyQty = focusRow.getBigDecimal("main_unverifyqty"); //本次核销数量不能超出未核销数量
			if(curVerifyQty.abs().compareTo(unVerifyQty.abs()) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("输入的本次核销数量不能超过未核销数量！", "ManualVerifyPlugin_7", "fi-ap-formplugin", new Object[0]));
				this.getModel().setValue("main_curverifyqty", oldValue, rowIndex);
				return;
			}
			
			BigDecimal convertRate = focusRow.getBigDecimal("main_convertrate");//换算率
			// Base quantity is the entered quantity times the conversion rate, so 5 at a rate of
			// 12 gives 60. The amount below uses the entered quantity: a unit price of 3 times 5
			// gives 15.
			BigDecimal curVerifyBaseQty = curVerifyQty.multiply(convertRate);
			this.getModel().setValue("main_curverifybaseqty", curVerifyBaseQty, rowIndex); //本次核销主方基本数量
			
			
			//主方物料单价
			BigDecimal unitPrice = focusRow.getBigDecimal("main_unitprice");
			this.getModel().setValue("main_curverifyamt", unitPrice.multiply(curVerifyQty), rowIndex); //主方本次核销金额 = 主方物料单价*本次核销数量
			
			// The main total comes from sumSelectedBaseQty, so the edited row counts toward it
			// only while it is selected in the grid.
			DynamicObjectCollection cardEntryColl = this.getModel().getEntryEntity("entryentity");
			for(int i = 0; i < cardEntryColl.size(); i++) {
				DynamicObject entry = cardEntryColl.get(i);
				// Rebuilds the material's main total from the selected main rows of the same
				// material, and returns at the first matching result row.
				if(entry.getString("result_materialpk").equals(getMaterialPK("main", focusRow))) {
					this.getModel().setValue("result_mainsumqty", sumSelectedBaseQty("mainbill", "main", getMaterialPK("main", focusRow)), i);//填入结果单主方数量
					return;
				}
			}
			
			break;
		case "asst_curverifyqty"://辅方本次核销数量
			BigDecimal asstCurVerifyQty = (BigDecimal)newValue;
			EntryGrid asstGrid = (EntryGrid) this.getControl("asstbill");
			DynamicObject asstFocusRow = this.getModel().getEntryRowEntity("asstbill", rowIndex);
			BigDecimal asstUnVerifyQty = asstFocusRow.getBigDecimal("asst_unverifyqty");
			//以下核销关系辅方本次核销数量需小于0
			if(VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRealtion) ||
					VerifyRelationEnum.APFINSELF.getValue().equals(verifyRealtion) ||
					VerifyRelationEnum.PURSELF.getValue().equals(verifyRealtion) ||
					VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRealtion) ||
					VerifyRelationEnum.OMINSELF.getValue().equals(verifyRealtion)) {
				// For these five relations the auxiliary quantity must be negative. The other
				// relations get no sign check here, only the limit below.
				if(asstCurVerifyQty.compareTo(BigDecimal.ZERO) >= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("输入的本次核销数量需小于0！", "ManualVerifyPlugin_5", "fi-ap-formplugin", new Object[0]));
					this.getModel().setValue("asst_curverifyqty", oldValue, rowIndex);
					return;
				}
			}
			// The same absolute-value limit as on the main side: the entered quantity may not
			// exceed the open quantity.
			if(asstCurVerifyQty.abs().compareTo(asstUnVerifyQty.abs()) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("输入的本次核销数量不能超过未核销数量！", "ManualVerifyPlugin_7", "fi-ap-formplugin", new Object[0]));
				this.getModel().setValue("asst_curverifyqty", oldValue, rowIndex);
				return;
			}
			
			BigDecimal asstConvertRate = asstFocusRow.getBigDecimal("asst_convertrate");
			// Base quantity is the entered quantity times the row's conversion rate.
			this.getModel().setValue("asst_curverifybaseqty", asstCurVerifyQty.multiply(asstConvertRate), rowIndex);//本次核销基本数量
			//本次核销金额=辅方单价*本次核销数量，与未核销数量相等时取未核销金额
			BigDecimal asstUnitPrice = asstFocusRow.getBigDecimal("asst_unitprice");
			// When the whole open quantity is taken, the open amount is copied instead of price
			// times quantity, so rounding leaves no remainder. For example, 3 open units worth
			// 10.00 at a stored price of 3.333333 would otherwise give 9.999999. The compare is
			// signed, so the quantities must match exactly.
			if(asstCurVerifyQty.compareTo(asstUnVerifyQty) == 0) {//对尾
				this.getModel().setValue("asst_curverifyamt", this.getModel().getValue("asst_unverifyamt"), rowIndex);
			}else {
				this.getModel().setValue("asst_curverifyamt", asstUnitPrice.multiply(asstCurVerifyQty), rowIndex);
			}
			// Moves grid focus to the base quantity cell of the edited row.
			asstGrid.clickCell("asst_curverifybaseqty",rowIndex);

			DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("entryentity");
			for(int i = 0; i < cardEntrys.size(); i++) {
				DynamicObject entry = cardEntrys.get(i);
				// As on the main side, the auxiliary total for its material is rebuilt from the
				// selected auxiliary rows.
				if(entry.getString("result_materialpk").equals(getMaterialPK("asst", asstFocusRow))) {
					this.getModel().setValue("result_asstsumqty", sumSelectedBaseQty("asstbill", "asst", getMaterialPK("asst", asstFocusRow)), i);
					return;
				}
			}
			
			break;
		}
	}
	
	private void clearData() {
		//在界面上清空数据
		this.getModel().deleteEntryData("mainbill");
		this.getModel().deleteEntryData("asstbill");
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		treeView.deleteAllNodes();
	}
	
	/**
	 * 处理主方单据行点击过滤
	 */
	private void processMainBillClick(RowClickEvent evt) {
		// Rebuilds every main total from scratch on each click. All result rows first get a main
		// total of 0, then each selected row adds its base quantity to the result row with its
		// material key, creating that row when none exists. Rows left at zero on both sides are
		// removed afterwards by processResultCardEntry.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		int[] selectRowIndexs = entryGrid.getSelectRows();
		
		int size = this.getModel().getEntryRowCount("entryentity");
		for(int i = 0; i < size; i++) {
			this.getModel().setValue("result_mainsumqty",0,i);
		}
		
		if(selectRowIndexs.length > 0) {
			for(int i = 0; i < selectRowIndexs.length; i++) {
				DynamicObject row = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(),selectRowIndexs[i]);
				String materialPK = getMaterialPK("main",row);
				//此处使用基本单位核销数量
				BigDecimal curVerifyBaseQty = UnitConvertHelper.getBaseunitqty(row.getBigDecimal("main_curverifybaseqty"), BigDecimal.ONE, row.getDynamicObject("main_baseunit"));
				//1、判断符合条件的物料是否存在
				Set<String> materialPks = this.getExistSet();
				// The set is rebuilt for each selected row because an earlier iteration may have
				// added a result row. For example, two selected rows of one material with 4 and 6
				// first create a row of 4, then raise it to 10.
				if(materialPks.contains(materialPK)) {//已存在
					int size0 = this.getModel().getEntryRowCount("entryentity");
					for(int j = 0; j < size0; j++) {
						DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", j);
						if(materialPK.equals(entry.getString("result_materialpk"))) {
							this.getModel().setValue("result_mainsumqty", entry.getBigDecimal("result_mainsumqty").add(curVerifyBaseQty), j);
							break;
						}
					}
				}else {
					// A new result row takes the name and base unit of this main row and starts
					// with an auxiliary total of 0.
					int index = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("result_materialname", row.getDynamicObject("main_material").getString("name"), index);
					this.getModel().setValue("result_materialpk", materialPK, index);
					this.getModel().setValue("result_mainsumqty", curVerifyBaseQty, index);//主方数量
					this.getModel().setValue("result_asstsumqty", 0, index);//辅方数量
					this.getModel().setValue("result_baseunit", row.getDynamicObject("main_baseunit").getPkValue(), index);//基本单位
				}
			}
		}
	}
	
	/**
	 * 处理辅方单据行点击过滤
	 */
	private void processAsstBillClick(RowClickEvent evt) {
		// Mirrors processMainBillClick for the auxiliary side: only the auxiliary totals are reset
		// and rebuilt, and the main totals stay as they are.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		int[] selectRowIndexs = entryGrid.getSelectRows();
		
		int size = this.getModel().getEntryRowCount("entryentity");
		for(int i = 0; i < size; i++) {
			this.getModel().setValue("result_asstsumqty",0,i);
		}
		
		if(selectRowIndexs.length > 0) {
			for(int i = 0; i < selectRowIndexs.length; i++) {
				DynamicObject row = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(),selectRowIndexs[i]);
				String materialPK = getMaterialPK("asst",row);
				BigDecimal curVerifyBaseQty = UnitConvertHelper.getBaseunitqty(row.getBigDecimal("asst_curverifybaseqty"), BigDecimal.ONE, row.getDynamicObject("asst_baseunit"));
				//1、判断符合条件的物料是否存在
				Set<String> materialPks = this.getExistSet();
				if(materialPks.contains(materialPK)) {//已存在
					int size0 = this.getModel().getEntryRowCount("entryentity");
					for(int j = 0; j < size0; j++) {
						DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", j);
						if(materialPK.equals(entry.getString("result_materialpk"))) {
							this.getModel().setValue("result_asstsumqty", entry.getBigDecimal("result_asstsumqty").add(curVerifyBaseQty), j);
							break;
						}
					}
				}else {
					// A result row created from the auxiliary side starts with a main total of 0.
					int index = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("result_materialname", row.getDynamicObject("asst_material").getString("name"), index);
					this.getModel().setValue("result_materialpk", materialPK, index);
					this.getModel().setValue("result_asstsumqty", curVerifyBaseQty, index);//辅方数量
					this.getModel().setValue("result_mainsumqty", 0, index);//主方数量
					this.getModel().setValue("result_baseunit", row.getDynamicObject("asst_baseunit").getPkValue(), index);//基本单位
				}
			}
		}
	}
	
	/**
	 * Builds the key that groups rows into result rows. It concatenates the material id with the
	 * ids of the version, auxiliary attribute, configured code and track number, leaving each part
	 * empty when its field is not set. A material with id 100 and nothing else gives "100".
	 */
	private String getMaterialPK(String prefix, DynamicObject row) {
		DynamicObject material = row.getDynamicObject(prefix+"_material");
		String mVersionId = "";
		String assistantAttrId = "";
		String materialId = material.getString("id");
		String configuredId = "";
		String trackNumberId = "";
		
		DynamicObject mVersion = row.getDynamicObject(prefix + "_materialversion");
		if(!ObjectUtils.isEmpty(mVersion)) {
			mVersionId = mVersion.getString("id");
		}
		DynamicObject assistantAttr = row.getDynamicObject(prefix + "_assistantattr");
		if(!ObjectUtils.isEmpty(assistantAttr)) {
			assistantAttrId = assistantAttr.getString("id");
		}
		DynamicObject configuredCode = row.getDynamicObject(prefix + "_configuredcode");
		if(!ObjectUtils.isEmpty(configuredCode)) {
			configuredId = configuredCode.getString("id");
		}
		DynamicObject trackNumber = row.getDynamicObject(prefix + "_tracknumber");
		if(!ObjectUtils.isEmpty(trackNumber)) {
			trackNumberId = trackNumber.getString("id");
		}
		return materialId + mVersionId + assistantAttrId + configuredId + trackNumberId;
	}
	
	/**
	 * Collects the material keys currently present in the result entry; duplicate keys collapse in
	 * the set.
	 */
	private Set<String> getExistSet(){
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		Set<String> materialPks = new HashSet<>(entryRowCount);
		for(int i = 0; i < entryRowCount; i++) {
			DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", i);
			materialPks.add(entry.getString("result_materialpk"));
		}
		
		return materialPks;
	}
	
	/**
	 * Sums the base quantity of each selected row in the given grid whose key equals materialPK.
	 * Each quantity passes through UnitConvertHelper with a rate of one and the row's base unit.
	 * Unselected rows add nothing, and no match gives zero.
	 */
	private BigDecimal sumSelectedBaseQty(String entryKey, String prefix, String materialPK) {
		EntryGrid grid = (EntryGrid) this.getControl(entryKey);
		BigDecimal sum = BigDecimal.ZERO;
		for(int index : grid.getSelectRows()) {
			DynamicObject row = this.getModel().getEntryRowEntity(entryKey, index);
			if(materialPK.equals(getMaterialPK(prefix, row))) {
				sum = sum.add(UnitConvertHelper.getBaseunitqty(row.getBigDecimal(prefix + "_curverifybaseqty"), BigDecimal.ONE, row.getDynamicObject(prefix + "_baseunit")));
			}
		}
		return sum;
	}
	
	/**
	 * 处理结果合计 
	 * 1、主方和辅方均为0时：删除该条数据  
	 * 2、辅方主方本次核销基本数量绝对值相等时：将该条数据移到末尾。
	 */
	private void processResultCardEntry() {
		// Walks from the last row to the first, so deleting row i leaves the unvisited lower
		// indexes unchanged.
		DynamicObjectCollection cardEntrys = this.getModel().getEntryEntity("entryentity");
		List<DynamicObject> equalEntryList = new LinkedList<>();
		for(int i = cardEntrys.size() - 1; i >= 0; i--) {
			DynamicObject cardEntry = cardEntrys.get(i);
			BigDecimal asstSumQty = cardEntry.getBigDecimal("result_asstsumqty");
			BigDecimal mainSumQty = cardEntry.getBigDecimal("result_mainsumqty");
			if(asstSumQty.compareTo(BigDecimal.ZERO) == 0 && mainSumQty.compareTo(BigDecimal.ZERO) == 0) {
				this.getModel().deleteEntryRow("entryentity", i);
			}else {
				// Balanced rows, for example main 10 and auxiliary -10, are removed here and
				// recreated at the end. Because they are collected bottom-up, they come back in
				// reverse of their earlier order.
				if(asstSumQty.abs().compareTo(mainSumQty.abs()) == 0 ) {
					equalEntryList.add(cardEntry);
					this.getModel().deleteEntryRow("entryentity", i);
				}
			}
		}
		
		if(equalEntryList.size() > 0) {
			// Values are copied from the removed row objects between beginInit and endInit, and
			// the entry is then refreshed with updateView.
			this.getModel().beginInit();
			for(DynamicObject equalEntry : equalEntryList) {
				int index = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("result_materialname", equalEntry.get("result_materialname"), index);
				this.getModel().setValue("result_materialpk", equalEntry.get("result_materialpk"), index);
				this.getModel().setValue("result_asstsumqty", equalEntry.get("result_asstsumqty"), index);//辅方数量
				this.getModel().setValue("result_mainsumqty", equalEntry.get("result_mainsumqty"), index);//主方数量
				this.getModel().setValue("result_baseunit", equalEntry.getDynamicObject("result_baseunit").getPkValue(), index);//基本单位
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}
	}
	
	protected void setEntityByRelation() {
		// Maps the relation to the form ids of the main and auxiliary bills and sets the tab
		// captions. The ids are kept in the page cache under "mainbill" and "asstbill" for the
		// lock in verification. Outsourcing relations use the in-bill key from
		// VerifyServiceHelper, and any unlisted relation uses "ap_finapbill" on both sides.
		String omInbillkey = VerifyServiceHelper.getOmInBillKey();
		String verifyRelation = (String)this.getModel().getValue("verifyrelation");
		TabPage mainPage = (TabPage) this.getControl("tabpageap_main");
		TabPage asstPage = (TabPage) this.getControl("tabpageap_asst");
		if(VerifyRelationEnum.APPURIN.getValue().equals(verifyRelation)) {//采购入库单
			this.getPageCache().put("mainbill", "im_purinbill");
			this.getPageCache().put("asstbill", "ap_finapbill");
			mainPage.setText(new LocaleString(ResManager.loadKDString("采购入库", "ManualVerifyPlugin_8", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}else if(VerifyRelationEnum.APPURRETURN.getValue().equals(verifyRelation)) {//采购退料单
			this.getPageCache().put("mainbill", "im_purreturnbill");
			this.getPageCache().put("asstbill", "ap_finapbill");
			mainPage.setText(new LocaleString(ResManager.loadKDString("采购退库", "ManualVerifyPlugin_10", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}else if(VerifyRelationEnum.PURSELF.getValue().equals(verifyRelation)) {//采购同单据
			this.getPageCache().put("mainbill", "im_purinbill");//采购入库单
			this.getPageCache().put("asstbill", "im_purreturnbill");//采购退库单
			mainPage.setText(new LocaleString(ResManager.loadKDString("采购入库", "ManualVerifyPlugin_8", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("采购退库", "ManualVerifyPlugin_10", "fi-ap-formplugin", new Object[0])));
		}else if(VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation)) {//采购收货单
			this.getPageCache().put("mainbill", "im_purreceivebill");
			this.getPageCache().put("asstbill", "ap_finapbill");
			mainPage.setText(new LocaleString(ResManager.loadKDString("采购收货", "ManualVerifyPlugin_15", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}else if(VerifyRelationEnum.APOMIN.getValue().equals(verifyRelation)){ //委外入库
			this.getPageCache().put("mainbill", omInbillkey);
			this.getPageCache().put("asstbill", "ap_finapbill");
			mainPage.setText(new LocaleString(ResManager.loadKDString("委外入库", "ManualVerifyPlugin_15", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}else if(VerifyRelationEnum.APOMINRETURN.getValue().equals(verifyRelation)){ //委外退货
			this.getPageCache().put("mainbill", omInbillkey);
			this.getPageCache().put("asstbill", "ap_finapbill");
			mainPage.setText(new LocaleString(ResManager.loadKDString("委外入库", "ManualVerifyPlugin_15", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}else if(VerifyRelationEnum.OMINSELF.getValue().equals(verifyRelation)){ //委外入库同单据
			this.getPageCache().put("mainbill", omInbillkey);
			this.getPageCache().put("asstbill", omInbillkey);
			mainPage.setText(new LocaleString(ResManager.loadKDString("委外入库", "ManualVerifyPlugin_15", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("委外入库", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}else { //默认其他关系
			this.getPageCache().put("mainbill", "ap_finapbill");
			this.getPageCache().put("asstbill", "ap_finapbill");
			mainPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
			asstPage.setText(new LocaleString(ResManager.loadKDString("财务应付", "ManualVerifyPlugin_9", "fi-ap-formplugin", new Object[0])));
		}
	}

	private List<Long> getOrgIdList(){
		// Returns the org ids given by OrgHelper.getAuthorizedInitializedOrgIds for
		// "ap_manualverify" and the fixed permission item id. The list serves both the default org
		// and the org F7 filter.
		return OrgHelper.getAuthorizedInitializedOrgIds("ap_manualverify", "47150e89000000ac", false);
	}
	


}
