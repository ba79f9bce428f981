// Stand-in for the platform's batch import plug-in: takes the bills of one import batch and saves them, logging each row.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Imports;

public class BatchImportPlugin {

    protected ImportContext ctx;

    /** Called by the host's import before the batch. */
    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** Called by the host's import with the batch: the plug-in's save. */
    public ApiResult importBills(List<ImportBillData> rowdatas, ImportLogger logger) {
        return save(rowdatas, logger);
    }

    /**
     * Saves each bill through the entity's save operation (the host's import builds the bill from
     * its data, see kd.bos.host.Imports); a bill that fails is logged as failed. The result's data
     * holds the ids of the bills saved; success when none failed.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return Imports.save(ctx, rowdatas, logger);
    }
}
