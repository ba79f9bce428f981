/*
 * Adds only the entity name; loading, allocation and differences are inherited unchanged.
 */
package kd.fi.ap.business.invoicematch.match;

/**
 * 收票单与采购入库单（im_purinbill）匹配
 */
public class PurInMatchService extends AbstractInvMatchService {

    @Override
    protected String getBillEntity() {
        return "im_purinbill";
    }
}
