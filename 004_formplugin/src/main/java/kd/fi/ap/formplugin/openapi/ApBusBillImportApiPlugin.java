/*
 * Web API entry point that passes the caller's parameter map to the shared custom import service
 * for the ap_busbill entity and wraps the outcome in an ApiResult.
 */
package kd.fi.ap.formplugin.openapi;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.fi.arapcommon.openapi.CustomImportApiService;

/**
 * 应付单API上传外部业务系统数据
 */
public class ApBusBillImportApiPlugin implements IBillWebApiPlugin {

	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult apiResult = new ApiResult();
		try {
			CustomImportApiService customImportApiService = new CustomImportApiService();
			customImportApiService.customImport("ap_busbill", params);
			apiResult.setData("accept success");
			apiResult.setSuccess(true);
		} catch (Exception e) {
			apiResult.setMessage(e.getMessage());
			apiResult.setSuccess(false);
		}
		return apiResult;
	}
}
