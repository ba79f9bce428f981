// Stand-in for the platform's open-API plug-in of a bill: a custom service called with the request's JSON body.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
