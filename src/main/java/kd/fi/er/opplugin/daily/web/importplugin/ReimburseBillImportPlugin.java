package kd.fi.er.opplugin.daily.web.importplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ErBillBaseImportHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ReimburseBillImportHandle;

/**
 * 日常报销单导入：保存前逐行校验并补全费用明细。
 */
public class ReimburseBillImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowData, ImportLogger importLog) {
        ErBillBaseImportHandle handle = new ReimburseBillImportHandle();
        Iterator<ImportBillData> iterator = rowData.iterator();
        while (iterator.hasNext()) {
            handle.handleExpenseEntry(iterator.next(), iterator, importLog);
        }
        return super.save(rowData, importLog);
    }
}
