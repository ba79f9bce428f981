/*
 * Copies the source bill id and source entry id of payable detail entries from their text columns
 * into the numeric fsrcbillid and fsrcbillentryid columns. upgrade selects the entries whose
 * fsrcbillid is still zero and parses both values. It writes them in batches through execute,
 * which runs the update and empties the list. getQueryFilter restricts the bills to those with a
 * non-blank source bill type.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 把应付单分录上的来源单据id、来源单分录id 写入 fsrcbillid、fsrcbillentryid。<br/>
 * 处理条件：分录来源单据类型不为空。
 *
 */
public class FinApNewSrcIdFieldUpgradeHandle extends AbstractUpgradeHandle {

	private static final int UPGRADE_NUMBER = 10000;

	@Override
	protected void upgrade(List<Long> billIds) {

		// 取出所有数据后进行更新，判空处理

		String qrySql = "select a.fentryid fentryid,b.fsourcebillid fsourcebillid,b.fsourcebillentryid fsourcebillentryid from t_ap_finapbilldetailentry_e a left join t_ap_finapbilldetailentry b on a.fentryid = b.fentryid " +
				"where a.fsrcbillid = 0 and a.fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
		DataSet finApEntryDataSet = DB.queryDataSet("queryNeedUpgradeEntryData", DBRouteConst.AP, qrySql);
		// With no rows to update, the data set is closed before returning, so it is not left open.
		if (!finApEntryDataSet.hasNext()) {
			finApEntryDataSet.close();
			return;
		}

		List<Object[]> updateParams = new ArrayList<>(billIds.size());
		for (Row finApEntry : finApEntryDataSet) {

			// An entry whose two source values are both empty gets no update.
			if(ObjectUtils.isEmpty(finApEntry.getString("fsourcebillid"))&& ObjectUtils.isEmpty(finApEntry.getString("fsourcebillentryid"))){
				continue;
			}

			Object[] params = new Object[3];

			try {
				// A value that does not parse is written as 0, so the other value can still be
				// stored; for example, "abc" gives 0.
				params[0] = Long.parseLong(finApEntry.getString("fsourcebillid"));
			} catch (Exception e) {
				params[0] = 0L;
			}

			try {
				params[1] = Long.parseLong(finApEntry.getString("fsourcebillentryid"));
			} catch (Exception e) {
				params[1] = 0L;
			}
			params[2] = finApEntry.getLong("fentryid");
			updateParams.add(params);

			// 处理到UPGRADE_NUMBER后进行分批更新
			if (updateParams.size() > UPGRADE_NUMBER) {
				this.execute(updateParams);
			}
		}
		finApEntryDataSet.close();

		if (!updateParams.isEmpty()) {
			this.execute(updateParams);
		}
	}

	private void execute(List<Object[]> updateParams) {
		String updateSql = "update t_ap_finapbilldetailentry_e set fsrcbillid = ? , fsrcbillentryid = ? where fentryid = ? ";
		if (updateParams.size() > 0) {
			DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
			// Clearing here is what lets upgrade reuse the list and avoid sending the same rows
			// twice.
			updateParams.clear();
		}
	}

	@Override
	public String getQueryFilter(){
		return " fsourcebilltype != ' ' ";
	}
}
