// Stand-in for the platform's base of compensating (eventual-consistency) services: runs doExecute,
// once per idempotency key where the service is idempotent.
package kd.bos.kdtx.sdk.ext.provider;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();

    public DtxResponse execute(Object param, Object extra) throws Exception {
        if (this instanceof IdempotentService) {
            IdempotentProperties key = ((IdempotentService) this).getIdempotentProperties(param, extra);
            if (key != null && !DONE.add(key.getKey())) {
                return null;
            }
        }
        return doExecute(param, extra);
    }

    protected abstract DtxResponse doExecute(Object param, Object extra) throws Exception;
}
