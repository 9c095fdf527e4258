/*
 * Base for expense-bill import handlers: subclasses check a bill's expense entries, and fail logs
 * the error against a row index and drops that bill from the import list through the caller's
 * iterator.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import java.util.Iterator;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 费用单据导入处理基类
 */
public abstract class ErBillBaseImportHandle {

    /**
     * 校验并补全费用明细分录，不通过时返回 false。
     */
    public abstract boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> itor, ImportLogger logger);

    /**
     * 记录失败信息，并从导入数据中移除当前单据。
     */
    protected void fail(int index, Iterator<ImportBillData> itor, ImportLogger logger, String message) {
        // The failure is logged before removal, so the message is recorded even if remove then
        // throws.
        logger.log(index, message).fail();
        // Iterator.remove needs next to have just returned this bill. Calling fail twice for one
        // bill throws IllegalStateException.
        itor.remove();
    }
}
