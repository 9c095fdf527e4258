/*
 * When bills are deleted, this first requires a status validator to pass and loads every field.
 * Then, in the delete's transaction, for each deleted bill it does two follow-up steps in a fixed
 * order. First it asks the invoice switch service to drop the link between the invoice and the
 * bill; any failure there is rethrown as KDBizException, which rolls the delete back. Second, for
 * bills whose invoicefrom is Email, it clears the billingpoolid links in er_mail_invoice_scan
 * entries that point at the deleted bill, and may move that record's processstatus back. Failures
 * in this second step are only logged, so they never stop the delete.
 */
package kd.fi.er.opplugin.billingpool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.opplugin.billingpool.validator.BillingPoolDeleteStatusValidator;

/**
 * 删除
 */
public class BillingPoolDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BillingPoolDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are loaded because both follow-up steps read fields such as costcompany and
        // invoicefrom, plus the primary key, from the deleted entities.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BillingPoolDeleteStatusValidator()); // 状态校验
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            try { // 发票夹相关发票状态更新（需要抛出异常影响事务，下面删除操作不用）
                updateInvoiceStatus(dataEntity);
            } catch (Exception exception) {
                // The whole throwable is turned into text so the service's error detail shows up
                // in the business exception message.
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
            // 邮件发票关联关系清理（不抛出异常，避免影响主流程）
            try {
                clearMailInvoiceRelation(dataEntity);
            } catch (Exception exception) {
                log.error("清理邮件发票关联关系失败, poolId=" + dataEntity.getPkValue(), exception);
            }
        }
    }

    /**
     * This builds the request map from the cost company's key, the operation type from the
     * operation metadata, and this plugin's name. It treats a response that is not successful as a
     * failure and reports the service description.
     */
    public void updateInvoiceStatus(DynamicObject dataEntity) throws Exception {
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        Map<String, Object> param = new HashMap<>();
        param.put("costCompanyId", ErCommonUtils.getPk(costCompany));
        param.put("fireKey", this.operateMeta.get("type"));
        param.put("pluginName", getPluginName());
        DeleteInvoiceRespParam response = InvoiceSwitchService.getInstanceService()
                .deleteRelationBetweenInvoiceAndBill(dataEntity, param);
        if (!response.isSuccess()) {
            throw new KDBizException("update status fail:" + response.getDescription());
        }
    }

    /**
     * 清理邮件发票关联关系
     * 当发票夹条目被删除时，清理对应邮件发票扫描表中的关联
     *
     * @param billingPool 发票夹（被删除的发票夹）
     */
    private void clearMailInvoiceRelation(DynamicObject billingPool) {
        // 只处理邮件来源的发票夹
        String invoiceFrom = billingPool.getString("invoicefrom");
        // Bills that did not come from email have no er_mail_invoice_scan links, so nothing is
        // loaded for them.
        if (!InvoiceFrom.Email.equalsFrom(invoiceFrom)) {
            return;
        }

        // 检查邮件发票实体是否存在
        if (!isMailInvoiceEntityExists()) {
            return;
        }

        // The primary key is cast to Long, so this step assumes a Long key. The same value is used
        // for the query and for matching each entry.
        Long poolId = (Long) billingPool.getPkValue();

        // 查询所有关联了该发票夹的邮件发票记录
        QFilter filter = new QFilter("invoicefileentry.billingpoolid", "=", poolId);
        // The filter only chooses records that have at least one matching entry. The loop below
        // still checks each entry, because a record can also hold entries that belong to other
        // bills.
        DynamicObject[] mailRecords = BusinessDataServiceHelper.load(
                "er_mail_invoice_scan",
                "id,processstatus,invoicefileentry.id,invoicefileentry.billingpoolid,invoicefileentry.updatetime,invoicefileentry.billingpoolno",
                new QFilter[]{filter});

        if (mailRecords == null || mailRecords.length == 0) {
            return;
        }

        // 清理关联关系
        List<DynamicObject> recordsToSave = new ArrayList<>();
        for (DynamicObject record : mailRecords) {
            boolean changed = false;
            DynamicObjectCollection fileEntries = record.getDynamicObjectCollection("invoicefileentry");

            for (DynamicObject fileEntry : fileEntries) {
                Long linkedPoolId = fileEntry.getLong("billingpoolid");
                // equals is called on the non-null poolId, so entries whose billingpoolid is null
                // are not matched.
                if (poolId.equals(linkedPoolId)) {
                    // 清除关联关系
                    fileEntry.set("billingpoolid", 0L);
                    fileEntry.set("updatetime", new Date());
                    fileEntry.set("billingpoolno", "");
                    changed = true;
                }
            }

            if (changed) {
                // 检查子表是否还有其他有效关联
                boolean hasOtherPool = false;
                // This second pass runs after clearing, so the entries just reset count as
                // unlinked. For example, if a record has entries linked to bills 7 and 9 and bill
                // 7 is deleted, the entry for bill 9 sets hasOtherPool and the status stays the
                // same.
                for (DynamicObject fileEntry : fileEntries) {
                    Long otherPoolId = fileEntry.getLong("billingpoolid");
                    if (otherPoolId != null && otherPoolId != 0L) {
                        hasOtherPool = true;
                        break;
                    }
                }
                // 如果全部关联已清除，回退处理状态
                if (!hasOtherPool) {
                    String currentStatus = record.getString("processstatus");
                    // 只有状态为3时才回退为1
                    if ("3".equals(currentStatus)) {
                        record.set("processstatus", "1");
                    }
                }
                // A record is saved whenever one of its entries changed, whether or not its status
                // changed.
                recordsToSave.add(record);
            }
        }

        // 保存修改
        if (!recordsToSave.isEmpty()) {
            // All changed records are written in one batch save call.
            SaveServiceHelper.save(recordsToSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查邮件发票实体是否存在
     *
     * @return 是否存在
     */
    private boolean isMailInvoiceEntityExists() {
        // The mail scan form counts as present only when a non-empty metadata id is found for its
        // number. Without it, the email cleanup does nothing.
        String metaId = MetadataDao.getIdByNumber("er_mail_invoice_scan", MetaCategory.Form);
        return metaId != null && !metaId.isEmpty();
    }
}
