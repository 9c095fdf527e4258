/*
 * Hooks an expense bill's submit, audit and invoice-saving operations into the billing pool.
 * Before the transaction it snapshots the stored bills. Inside the transaction it sets the
 * small-amount reimbursement flag and turns eligible invoice entries into billing pool records. At
 * the end it passes the old and new bill state to the pool write-back. The field
 * beforeRollBackRecordMap carries state between these callbacks in the order the platform fires
 * them: the operation key and snapshot come from beforeExecuteOperationTransaction, and the
 * created pool relations come from addNewBilling. On rollback those relations are used to remove
 * invoice cloud links and restore invoice status, and clearBillingInfo resets entries that still
 * point at pool records that no longer exist.
 */
package kd.fi.er.opplugin.invoicecloud;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.api.BillingPoolAPI;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.model.PoolSyncRange;
import kd.fi.er.business.billingpool.service.BillPoolTransformFactory;
import kd.fi.er.business.billingpool.service.BillingPoolTransformService;
import kd.fi.er.business.billingpool.service.argwrapper.ArgsWrapper;
import kd.fi.er.business.billingpool.service.argwrapper.WriteBackArgsWrapperFactory;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolControlValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BillPoolOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(BillPoolOp.class);
    // 记录操作前数据, 供回滚及回写使用
    private final Map<Object, Object> beforeRollBackRecordMap = new HashMap<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calls OperateUtils.addAllFields so that the entry collections read by the later
        // callbacks (invoice, expense and trip entries) are available on the data entities.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The billing pool control check is registered only for operations of type submit; other
        // operation types run without it.
        if ("submit".equals(getOperateType())) {
            // Maps one bill to one validator argument per invoice entry, each carrying the bill's
            // cost company id with the entry's date, number, pool id, multi-reimbursement flag and
            // source; a bill with no invoice entries yields an empty list.
            Function<ExtendedDataEntity, List<BillingPoolControlValidator.BillingPoolControlValidatorArgs>> controlValidatorFunc = (extendedDataEntity) -> {
                List<BillingPoolControlValidator.BillingPoolControlValidatorArgs> list = Lists.newArrayListWithExpectedSize(8);

                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // Requires costcompany to be set: a null reference would throw
                // NullPointerException at getPkValue before any entry is read.
                Long accountOrg = (Long) dataEntity.getDynamicObject("costcompany").getPkValue();

                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceentry : invoiceEntries) {
                    Date invoiceDate = invoiceentry.getDate("invoicedate");
                    String invoiceNo = invoiceentry.getString("invoiceno");
                    Long billingId = invoiceentry.getLong("billingpoolid");
                    boolean ismutilreimburse = invoiceentry.getBoolean("ismutilreimburse");
                    String invoiceFrom = invoiceentry.getString("invoicefrom");

                    BillingPoolControlValidator.BillingPoolControlValidatorArgs args = new BillingPoolControlValidator.BillingPoolControlValidatorArgs(accountOrg, invoiceDate, invoiceNo, billingId, ismutilreimburse, invoiceFrom);
                    list.add(args);
                }

                return list;
            };
            e.addValidator(new BillingPoolControlValidator(controlValidatorFunc));
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The operation key is recorded so rollbackOperation can tell whether the failed operation
        // was a submit.
        beforeRollBackRecordMap.put("operationKey", e.getOperationKey());
        String entityName = billEntityType.getName();
        // Collects the primary keys of every bill in the batch and loads their stored versions in
        // one call; the resulting map, keyed by primary key, is the old state that
        // endOperationTransaction hands to the write-back wrappers.
        Object[] pkValues = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).toArray();
        Map<Object, DynamicObject> dbDataEntities = BusinessDataServiceHelper.loadFromCache(pkValues, entityName);
        beforeRollBackRecordMap.put("oldDataEntityMap", dbDataEntities);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String type = (String) operateMeta.get("type");
        String operationNo = (String) operateMeta.get("key");
        DynamicObject[] dataEntities = e.getDataEntities();
        // The operation key is tested before the type, so an operation keyed saveinvoice takes
        // this branch whatever its type, and its pool records get an op type that getBillingOpType
        // turns into donereim or doingreim.
        if ("saveinvoice".equals(operationNo)) {
            updateBillData(dataEntities);
            addNewBilling(dataEntities, "saveinvoice");
        } else if ("submit".equals(type)) {
            updateBillData(dataEntities);
            addNewBilling(dataEntities);
        } else if ("audit".equals(type)) {
            updateBillData(dataEntities);
            updateBilling(dataEntities);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntitys = e.getDataEntitys();
        // Relations exist only if addNewBilling reached pool creation during a submit; each
        // relation's invoice cloud link is removed, then the invoice status is pushed back for the
        // bill it belongs to.
        if ("submit".equals(beforeRollBackRecordMap.get("operationKey")) && beforeRollBackRecordMap.containsKey("poolRelation")) {
            List<PoolRelation> poolRelation = (List<PoolRelation>) beforeRollBackRecordMap.get("poolRelation");
            delInvCloudBillingInvRel(poolRelation);
            try {
                // Indexes the rolled-back bills by primary key so each relation can find its bill
                // through getBillId.
                Map<Object, DynamicObject> collect = Arrays.stream(dataEntitys).collect(Collectors.toMap(DataEntityBase::getPkValue, entity -> entity));
                for (PoolRelation relation : poolRelation) {
                    Long billId = relation.getBillId();
                    DynamicObject dynamicObject = collect.get(billId);
                    Map<String, Object> paramMap = buildUpdateInvoiceStatusParamMap(relation);
                    InvoiceSwitchService.getInstanceService().updateInvoiceStatus(dynamicObject, paramMap);
                }
            } catch (Exception exception) {
                // Failures while restoring invoice status are logged and swallowed so the
                // remaining rollback steps still run.
                log.error("回滚失败。", exception);
            }
        }
        // Clearing runs in a new transaction, independent of the one being rolled back, so entries
        // pointing at pool records that no longer exist are reset and saved; any failure marks
        // that new transaction for rollback and is rethrown.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                clearBillingInfo(dataEntitys);
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Submit and audit leave pool links as they are; for every other operation type, entries
        // whose pool record has since disappeared are cleared after the transaction.
        if (!"submit".equals(getOperateType()) && !"audit".equals(getOperateType())) {
            clearBillingInfo(e.getDataEntities());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String type = (String) operateMeta.get("type");
        String operationNo = (String) operateMeta.get("key");

        DynamicObject[] dataEntities = e.getDataEntities();
        // The capacity is only a size hint of two write-back arguments per bill; the wrappers may
        // add any number.
        List<BillingWrtieBackArgs> args = Lists.newArrayListWithExpectedSize(dataEntities.length * 2);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            // The snapshot stored by beforeExecuteOperationTransaction; each bill's old version is
            // looked up by its primary key and handed to the wrapper together with the current
            // invoice entries.
            Map<Object, DynamicObject> oldDataEntityMap = (Map<Object, DynamicObject>) beforeRollBackRecordMap.get("oldDataEntityMap");
            // The saveinvoice wrapper is chosen by operation key; all other operations pick their
            // wrapper by operation type.
            if ("saveinvoice".equals(operationNo)) {
                ArgsWrapper argsWrapper = WriteBackArgsWrapperFactory.getArgsWrapper("saveinvoice");
                args.addAll(argsWrapper.wrap(dataEntity, oldDataEntityMap.get(dataEntity.getPkValue()), invoiceEntries));
            } else {
                ArgsWrapper argsWrapper = WriteBackArgsWrapperFactory.getArgsWrapper(type);
                args.addAll(argsWrapper.wrap(dataEntity, oldDataEntityMap.get(dataEntity.getPkValue()), invoiceEntries));
            }

        }
        // The write-back arguments of all bills are sent in a single call after the loop.
        BillingPoolAPI.execWriteOff(args);

    }

    private String getOperateType() {
        return (String) operateMeta.get("type");
    }

    /**
     * 更新报销单数据
     * 1. 小额提交报销标记
     *
     * @param dataEntities
     */
    private void updateBillData(DynamicObject[] dataEntities) {
        // 判断是否小额提交报销
        updateSmallReim(dataEntities);
    }

    /**
     * 判断是否小额提交报销
     *
     * @param dataEntities
     */
    private void updateSmallReim(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            // Bills without invoice entries keep their existing issmallreim value.
            if (CollectionUtils.isEmpty(invoiceEntry)) {
                continue;
            }

            // Only invoices not flagged for multiple reimbursement take part in the small-amount
            // check.
            List<DynamicObject> invoiceList = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ismutilreimburse")).collect(Collectors.toList());
            // 不存在非多次报销的发票
            if (CollectionUtils.isEmpty(invoiceList)) {
                continue;
            }

            List<DynamicObject> entryEntity = new ArrayList<>(10);
            String name = dataEntity.getDynamicObjectType().getName();
            // Trip reimbursement bills keep expense lines nested under each trip, so the
            // entryentity rows of every tripentry are gathered into one list; other bills use
            // expenseentryentity directly.
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(name) || ErEntityTypeUtils.isTripReimburseBill(name)) {
                DynamicObjectCollection trips = dataEntity.getDynamicObjectCollection("tripentry");
                for (DynamicObject trip : trips) {
                    entryEntity.addAll(trip.getDynamicObjectCollection("entryentity"));
                }
            } else {
                entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            }

            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(dataEntity.getDataEntityType().getName());
            // Groups the bill's invoice relations by invoice entry id; each relation's other-view
            // ids are matched against expense line ids by checkInvoiceSmallReim to pair invoices
            // with lines.
            Map<Long, InvoiceRelation> invoiceViewRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_INVOICE, invoiceMappingType);

            boolean smallReim = checkInvoiceSmallReim(dataEntity, invoiceList, entryEntity, invoiceViewRelationGroup);

            // The flag is overwritten on every bill that has at least one eligible invoice, so a
            // false result clears an earlier true.
            dataEntity.set("issmallreim", smallReim);
        }
    }

    private void updateBilling(DynamicObject[] dataEntities) {
    }

    private void addNewBilling(DynamicObject[] dataEntities) {
        // Submit path: delegates with op type submit.
        addNewBilling(dataEntities, "submit");
    }

    /**
     * 生成对应的账单池单据
     *
     * @param dataEntities
     * @param opType
     */
    private void addNewBilling(DynamicObject[] dataEntities, String opType) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            // Pool configuration is looked up per cost company; a bill whose company has none is
            // skipped, otherwise only the first config returned is used.
            List<BillingPoolConfigModel> poolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
            // 未配置账单池时跳过
            if (poolConfigModels.isEmpty()) {
                continue;
            }
            BillingPoolConfigModel configModel = poolConfigModels.get(0);
            String range = configModel.getRangOfSync();
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            List<DynamicObject> poolInvoice = new ArrayList<>();
            // Range ALL takes every entry not yet pooled; MutilAndManual takes only manually added
            // or multi-reimbursement entries not yet pooled; any other range leaves the list empty
            // and the bill is skipped.
            if (PoolSyncRange.ALL.equalRange(range)) {
                poolInvoice = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ispool")).collect(Collectors.toList());
            } else if (PoolSyncRange.MutilAndManual.equalRange(range)) {
                poolInvoice = invoiceEntry.stream().filter(invoice -> {
                    return  (InvoiceFrom.ManualAdd.equalsFrom(invoice.getString("invoicefrom")) || invoice.getBoolean("ismutilreimburse")) && !invoice.getBoolean("ispool");
                }).collect(Collectors.toList());
            }
            // 不存在需入池的发票
            if (poolInvoice.isEmpty()) {
                continue;
            }

            // buildPoolModels returns no models when no transform service matches the bill, in
            // which case nothing is created for it.
            List<PoolGenerateModel> poolGenerateModels = buildPoolModels(dataEntity, poolInvoice);
            log.info("【账单池】生成账单池模型：" + JSONObject.toJSONString(poolGenerateModels));
            for (PoolGenerateModel poolGenerateModel : poolGenerateModels) {
                // The pool op type is resolved per model, so within one saveinvoice batch
                // different invoices can get donereim or doingreim.
                PoolResultModel resultModel = BillingPoolUtils.createPoolDynamicOb(poolGenerateModel, getBillingOpType(poolGenerateModel, opType));
                if (!resultModel.getSuccess()) {
                    String errorMsg = resultModel.getErrorMsg();
                    // A failed creation ends the operation by throwing KDBizException with the
                    // service's error message.
                    throw new KDBizException(errorMsg);
                }
                List<PoolRelation> poolRelationList = resultModel.getPoolRelation();
                // Stored under poolRelation so rollbackOperation can remove the invoice cloud
                // links.
                ((List<PoolRelation>) beforeRollBackRecordMap.computeIfAbsent("poolRelation", k -> new ArrayList<PoolRelation>())).addAll(poolRelationList);
                // Keyed by invoice entry id; two relations with the same entry id would make toMap
                // throw IllegalStateException.
                Map<Long, PoolRelation> collect = poolRelationList.stream().collect(Collectors.toMap(PoolRelation::getEntryId, relation -> relation));
                // 回填账单池ID并设置已入池
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject dynamicObject : invoiceEntries) {
                    // Entries with a matching relation get the pool id and are marked pooled,
                    // which keeps them out of the ispool filter above on later runs; entries
                    // without a relation stay unchanged.
                    Long invoiceHeadId = (Long) dynamicObject.getPkValue();
                    PoolRelation poolRelation = collect.get(invoiceHeadId);
                    if (poolRelation != null) {
                        dynamicObject.set("billingpoolid", poolRelation.getPoolId());
                        dynamicObject.set("ispool", true);
                    }
                }
            }

        }
    }

    private void clearBillingInfo(DynamicObject[] dataEntities) {
        // Gathers the pool ids referenced by pooled entries across all bills, keeps only ids that
        // have no er_billingpool row left, and resets the entries pointing at those ids.
        Set<Object> billingPks = Sets.newHashSetWithExpectedSize(0);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            Set<Object> billingPoolIds = invoiceEntries.stream().filter(invoice -> invoice.getBoolean("ispool")).map(invoice -> invoice.get("billingpoolid")).collect(Collectors.toSet());
            billingPks.addAll(billingPoolIds);
        }
        // 去掉仍存在的账单池, 只保留已不存在的账单池ID
        if (!billingPks.isEmpty()) {
            // Each id still found in er_billingpool is removed from the set, so afterwards it
            // holds only dangling ids; for example, entries pointing at pools 11 and 12 with only
            // 11 still stored leave {12}. The dataset is closed by the try block.
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("BillPoolOp.clear", "er_billingpool",
                    "id", new QFilter[]{new QFilter("id", "in", billingPks)}, "id");
            try (queryDataSet) {
                while (queryDataSet.hasNext()) {
                    Object id = queryDataSet.next().get("id");
                    billingPks.remove(id);
                }
            }
        }
        if (!billingPks.isEmpty()) {
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            // The bills are reloaded with only the two entry fields being reset, and these stored
            // copies are the ones that get saved.
            DynamicObject[] reloadDataEntites = BusinessDataServiceHelper.load(billEntityType.getName(), "invoiceentry.ispool,invoiceentry.billingpoolid", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject dbDataEntity : reloadDataEntites) {
                DynamicObjectCollection dbInvoiceEntries = dbDataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceEntry : dbInvoiceEntries) {
                    if (invoiceEntry.getBoolean("ispool") && billingPks.contains(invoiceEntry.get("billingpoolid"))) {
                        invoiceEntry.set("ispool", false);
                        invoiceEntry.set("billingpoolid", 0L);
                    }
                }
            }
            // The same reset is applied to the entities held by the operation so that they agree
            // with what is saved.
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection viewInvoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceEntry : viewInvoiceEntries) {
                    if (invoiceEntry.getBoolean("ispool") && billingPks.contains(invoiceEntry.get("billingpoolid"))) {
                        invoiceEntry.set("ispool", false);
                        invoiceEntry.set("billingpoolid", 0L);
                    }
                }
            }
            if (reloadDataEntites.length > 0) {
                // Saves inside a required transaction, joining one that is already open, such as
                // the new one from rollbackOperation; a save failure marks it for rollback and
                // surfaces as RuntimeException.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        SaveServiceHelper.save(reloadDataEntites);
                    } catch (Exception saveEx) {
                        txHandle.markRollback();
                        throw new RuntimeException(saveEx);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 删除发票云账单和发票关联关系
     *
     * @param poolRelation
     */
    private void delInvCloudBillingInvRel(List<PoolRelation> poolRelation) {
        // Keyed by pool id; duplicate pool ids in the relation list would make toMap throw
        // IllegalStateException.
        Map<Long, PoolRelation> billingMap = poolRelation.stream().collect(Collectors.toMap(PoolRelation::getPoolId, relation -> relation));
        // 校验账单池是否被其它单据关联
        if (!billingMap.isEmpty()) {
            // Reads each pool's voucher rows to find which bills it is linked to.
            DataSet ds = QueryServiceHelper.queryDataSet("BillPoolOp.delete", "er_billingpool", "id,voucherentity.relbillid,voucherentity.entityid",
                    new QFilter[]{new QFilter("id", "in", billingMap.keySet())}, "id");
            try (ds) {
                Map<Long, String> poolIdBillMap = new HashMap<>();
                for (Row row : ds) {
                    String billId = row.getString("voucherentity.relbillid");
                    String billType = row.getString("voucherentity.entityid");
                    Long fid = row.getLong("id");
                    // For each pool, concatenates relbillid and entityid of its rows, appending a
                    // row's pair only when it differs from the text built so far; for example, two
                    // rows of (1001, er_publicreimbursebill) give 1001er_publicreimbursebill once.
                    if (!poolIdBillMap.containsKey(fid)) {
                        poolIdBillMap.put(fid, String.format("%s%s", billId, billType));
                    } else {
                        String currentValue = poolIdBillMap.get(fid);
                        String newValue = String.format("%s%s", billId, billType);
                        if (!StringUtils.equals(currentValue, newValue)) {
                            poolIdBillMap.put(fid, currentValue + newValue);
                        }
                    }
                }
                // A pool is kept only when its text equals the relation's bill id plus the bill's
                // entity name, ignoring case, meaning it is linked to that bill alone;
                // a pool also linked to another bill yields a longer text and is dropped. Pools
                // with no rows in the query are not visited here and stay in billingMap.
                poolIdBillMap.forEach((key, value) -> {
                    PoolRelation poolRel = billingMap.get(key);
                    if (null == poolRel || StringUtils.isBlank(value)
                            || !StringUtils.equalsIgnoreCase(value, poolRel.getBillId() + billEntityType.getName())) {
                        billingMap.remove(key);
                    }
                });
            }
        }

        if (!billingMap.isEmpty()) {
            // For each remaining pool, builds an unsaved er_billingpool object carrying only id
            // and billno and asks the invoice switch service to delete its invoice links; an
            // unsuccessful response or an InvoiceCloudException is logged and the loop continues.
            billingMap.forEach((key, relation) -> {
                if (relation.getPoolId() != null) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("costCompanyId", relation.getCostCompanyId());
                    // fireKey is the operation type, and costCompanyId comes from the relation.
                    param.put("fireKey", operateMeta.get("type"));
                    param.put("pluginName", getPluginName());

                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
                    dynamicObject.set("id", relation.getPoolId());
                    dynamicObject.set("billno", relation.getPoolBillNo());

                    DeleteInvoiceRespParam response = null;
                    try {
                        response = InvoiceSwitchService.getInstanceService().deleteRelationBetweenInvoiceAndBill(dynamicObject, param);
                        if (!response.isSuccess()) {
                            log.info("【账单池】删除发票关联关系失败：" + response.getDescription());
                        }
                    } catch (InvoiceCloudException cloudEx) {
                        log.error("【账单池】删除发票关联关系失败exception", cloudEx);
                    }
                }
            });
        }
    }

    private List<PoolGenerateModel> buildPoolModels(DynamicObject dataEntity, List<DynamicObject> poolInvoice) {
        // Returns an empty list when no transform service is found for the bill, which makes
        // addNewBilling create nothing for it.
        BillingPoolTransformService<DynamicObject> transformService = BillPoolTransformFactory.getTransformService(dataEntity);
        if (transformService == null) {
            return Collections.emptyList();
        }
        return transformService.transform(poolInvoice);
    }

    private boolean checkInvoiceSmallReim(DynamicObject bill, List<DynamicObject> invoiceObjs,
                                          List<DynamicObject> entryEntity,
                                          Map<Long, InvoiceRelation> invoiceViewRelationGroup) {
        // Only invoices present in the relation group are checked, and their related ids select
        // the expense lines to compare.
        Set<Long> invoiceHeadIdSet = invoiceViewRelationGroup.keySet();
        List<DynamicObject> needCheckInvoiceList = invoiceObjs.stream().filter(invoiceObj -> invoiceHeadIdSet.contains(invoiceObj.getPkValue())).collect(Collectors.toList());
        Set<Long> expenseIdSet = needCheckInvoiceList.stream()
                .map(invoiceObj -> invoiceViewRelationGroup.get(invoiceObj.getPkValue()))
                .flatMap(relation -> relation.getOtherViewIds().stream())
                .collect(Collectors.toSet());
        List<DynamicObject> needCheckExpenseList = entryEntity.stream().filter(entity -> expenseIdSet.contains(entity.getPkValue())).collect(Collectors.toList());
        // No linked expense lines means the bill is not a small reimbursement.
        if (CollectionUtils.isEmpty(needCheckExpenseList)) {
            return false;
        }
        Set<Long> entryCurrencySet = needCheckExpenseList.stream()
                .map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("entrycurrency")))
                .collect(Collectors.toSet());
        Set<Long> invoiceCurrencySet = needCheckInvoiceList.stream()
                .map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("invoicecurrency")))
                .collect(Collectors.toSet());
        // 仅在分录与发票各只有一个相同币种时比较金额
        if (entryCurrencySet.size() != 1 || invoiceCurrencySet.size() != 1) {
            return false;
        }
        // With one currency on each side, this checks that it is the same currency; both lists are
        // then non-empty, so get() on the sums below cannot fail.
        if (entryCurrencySet.containsAll(invoiceCurrencySet)) {
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(bill.getDataEntityType().getName());
            // The approved-amount field name comes from the bill's invoice mapping type.
            BigDecimal totalApproveAmount = needCheckExpenseList.stream().map(entity -> entity.getBigDecimal(invoiceMappingType.approveAmountKey)).reduce(BigDecimal::add).get();
            BigDecimal invoiceTotalAmount = needCheckInvoiceList.stream().map(entity -> entity.getBigDecimal("totalamount")).reduce(BigDecimal::add).get();
            // Small reimbursement means the approved total is below the invoice total; for
            // example, 80 approved against invoices totalling 100 returns true, while 100 against
            // 100 returns false.
            if (totalApproveAmount.compareTo(invoiceTotalAmount) < 0) {
                return true;
            }
        }
        return false;
    }

    private String getBillingOpType(PoolGenerateModel poolGenerateModel, String billOpType) {
        // Submit passes through unchanged.
        if ("submit".equals(billOpType)) {
            return "submit";
        } else if ("saveinvoice".equals(billOpType)) {
            // For saveinvoice, a multi-reimbursement head is doingreim while balance minus used is
            // above zero and donereim otherwise: balance 100 and used 40 gives 60 and doingreim,
            // while used 100 gives 0 and donereim. Single-reimbursement heads are always donereim.
            PoolHeadModel poolHeadModel = poolGenerateModel.getPoolHeadModel();
            if (poolHeadModel != null) {
                boolean mutilReimburse = poolHeadModel.isMutilReimburse();
                if (mutilReimburse) {
                    BigDecimal oriBalanceAmount = poolHeadModel.getOriBalanceAmount();
                    BigDecimal oriUsedAmount = poolHeadModel.getOriUsedAmount();
                    if (oriBalanceAmount.subtract(oriUsedAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        return "donereim";
                    }
                    return "doingreim";
                }
                return "donereim";
            }
        }
        // Reached for other op types and for saveinvoice models without a head, which return the
        // op type unchanged.
        return billOpType;
    }

    private Map<String, Object> buildUpdateInvoiceStatusParamMap(PoolRelation relation) {
        String entityId = "er_billingpool";
        // Points the status update at the pool record as bill type, entity and view page, with
        // verifyFlag 1 and an empty invoiceData list; getPoolId must be non-null or toString
        // throws NullPointerException.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pluginName", getPluginName());
        paramMap.put("fireKey", getOperateType());
        paramMap.put("billType", entityId);
        paramMap.put("billId", relation.getPoolId().toString());
        paramMap.put("billNo", relation.getPoolBillNo());
        paramMap.put("entityId", entityId);
        paramMap.put("viewPage", entityId);
        paramMap.put("verifyFlag", "1");
        paramMap.put("invoiceData", new ArrayList<>(0));
        return paramMap;
    }

}
