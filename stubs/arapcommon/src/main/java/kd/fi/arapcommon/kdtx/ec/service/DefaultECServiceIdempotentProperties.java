// Stand-in for the AR/AP module's default idempotency key of a compensating service: the service's name and its request, so a repeated request runs once.
package kd.fi.arapcommon.kdtx.ec.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class DefaultECServiceIdempotentProperties extends IdempotentProperties {

    private DefaultECServiceIdempotentProperties(String key) {
        super(key);
    }

    /**
     * The key of a call of the named service with the request: the name and the request written
     * as JSON with sorted field names, so equal requests give equal keys.
     */
    public static IdempotentProperties generate(String serviceName, Object reqContext) {
        String request = JSON.toJSONString(reqContext, SerializerFeature.MapSortField, SerializerFeature.SortField);
        return new DefaultECServiceIdempotentProperties(serviceName + ":" + request);
    }
}
