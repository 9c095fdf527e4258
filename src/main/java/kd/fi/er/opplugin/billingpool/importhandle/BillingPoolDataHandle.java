/*
 * Contract for per-row import checks; the default fail logs the row as failed and removes it from
 * the batch being imported.
 */
package kd.fi.er.opplugin.billingpool.importhandle;

import java.util.Iterator;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 导入数据处理器：保存前逐行处理单头数据。
 */
public interface BillingPoolDataHandle {

    /**
     * 处理一行单头数据，不通过时记录失败并移除该行，返回 false。
     */
    boolean handleHeadData(ImportBillData billData, Iterator<ImportBillData> iter, ImportLogger logger);

    /**
     * 记录该行失败信息，并从导入数据中移除当前行。
     */
    default void fail(int index, Iterator<ImportBillData> iter, ImportLogger logger, String message) {
        logger.log(index, message).fail();
        // iter must be positioned on this row; removing twice for the same row throws
        // IllegalStateException.
        iter.remove();
    }
}
