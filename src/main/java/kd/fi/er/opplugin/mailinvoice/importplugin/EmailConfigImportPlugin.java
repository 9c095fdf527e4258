package kd.fi.er.opplugin.mailinvoice.importplugin;

import java.util.List;
import java.util.ListIterator;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandle;

/**
 * 邮箱配置表 er_email_config 导入插件。
 *
 * <p>使用 {@link BatchImportPlugin} 批量保存模式。
 * 在 {@link #save(List, ImportLogger)} 中，逐行调用 {@link EmailConfigImportHandle} 处理器，
 * 完成授权码加密、必填校验、重复校验和提供商信息填充后，再交由父类执行保存。</p>
 *
 */
public class EmailConfigImportPlugin extends BatchImportPlugin {

    /**
     * 导入数据时的预处理入口。对每行数据依次调用 {@link EmailConfigImportHandle#handleHeadData}，
     * 在 save() 之前完成字段校验和加密等前置处理。
     *
     * @param rowData    全部待导入的行数据
     * @param importLog  导入日志记录器
     * @return 父类保存返回的 ApiResult
     */
    @Override
    public ApiResult save(List<ImportBillData> rowData, ImportLogger importLog) {
        BillingPoolDataHandle importHandle = getHandle(rowData);
        // 逐行预处理：校验必填、查用户公司、加密授权码等
        ListIterator<ImportBillData> iterator = rowData.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            importHandle.handleHeadData(next, iterator, importLog);
        }
        return super.save(rowData, importLog);
    }

    /**
     * 强制启用批量保存模式。
     *
     * @return true 表示始终使用批量保存模式
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 获取数据预处理处理器，每批数据创建一个独立的处理器实例。
     * 处理器在构造时预加载提供商配置和已有邮箱地址，避免逐行查库。
     *
     * @param rowData 当前批次的行数据
     * @return 该批次绑定的 EmailConfigImportHandle 实例
     */
    public BillingPoolDataHandle getHandle(List<ImportBillData> rowData) {
        return new EmailConfigImportHandle(rowData);
    }

}
