// Stand-in for the platform's mark of a compensating service that runs once per idempotency key.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object reqContext, Object paramCtx);
}
