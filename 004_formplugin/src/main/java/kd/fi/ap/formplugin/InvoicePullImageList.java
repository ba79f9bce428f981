/*
 * List plugin that runs a one-time migration whenever new list data is created.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 将标准配置中的 pullImage 参数写入系统参数后删除该配置
 */
public class InvoicePullImageList extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {

		String pullImage = StdConfig.get("pullImage");
		// Once the config row is deleted below, later runs find null here and do nothing.
		if (pullImage == null) {
			return;
		}

		Map<String, Object> paramMap = new HashMap<>(1);
		// Example: "true" stores "1" for the current organisation, and any other string stores
		// "0".
		paramMap.put("ap_018", pullImage.equals("true") ? "1" : "0");
		SystemParameterHelper.setSystemParameter(false, RequestContext.get().getOrgId(), paramMap);
		//删除标准配置中的参数信息
		QFilter qf = new QFilter("key", "=", "pullImage");
		// Deleting the key makes the migration run only once.
		DeleteServiceHelper.delete("ap_stdconfig", new QFilter[]{qf});
	}
}
