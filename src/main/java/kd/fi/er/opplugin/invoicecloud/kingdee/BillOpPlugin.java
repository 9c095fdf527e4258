/*
 * Reports a bill's invoice status to the invoice cloud around a bill operation's transaction, and
 * reports a rollback status if the operation fails. Before the transaction, bills already stored
 * in the database are reloaded into oldBillMap, so their earlier invoice entries can be used on
 * rollback. At transaction start, analyzeInvokeInvoiceCloud decides for each bill whether the
 * cloud must be called and caches that choice by primary key. A batch is sent at transaction start
 * and keeps only the bills that succeed; a single bill is sent at transaction end. Each request is
 * a parameter map with company tax data, invoice data, attachment serial numbers and, for some
 * operations, a PDF cover. Subclasses supply the target status, the rollback status and the
 * operation text.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.RepeatScope;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply getTargetStatus, getRollbackStatus and getOpDesc, and may override
 * getInvoiceOrgName, getApplyCompany, getTaxRegNum and the protected updateInvoiceStatus hook. The
 * instance fields carry state from one lifecycle callback to the next, so one plugin instance
 * serves one operation run.
 */
public abstract class BillOpPlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(BillOpPlugin.class);
    /**
     * Keyed by bill primary key and filled in beginOperationTransaction before any cloud call.
     * invoiceOperation skips a bill whose key is missing or maps to false, so bills never analysed
     * are never sent, even on rollback.
     */
    private Map<Object, Boolean> invokeInvoiceCloudCache = new HashMap<>();
    //操作id
    protected Object operationId = null;
    //是否异步操作
    protected boolean isAsyncOperation = false;
    //云平台id
    protected Object icpId;
    //单据entityName
    protected String billEntityName;

    //工作流标记
    private boolean isWorkflow = false;
    //保存的原单据键值对
    protected Map<Object, DynamicObject> oldBillMap = Maps.newHashMapWithExpectedSize(0);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Captured here because batchInvoiceOperation later uses it to mark the cloud call as
        // asynchronous.
        isWorkflow = isWorkflowInvoke();
        // Only bills loaded from the database are kept, because new bills have no earlier state to
        // restore. Collectors.toMap throws IllegalStateException if two entities share a primary
        // key.
        Map<Object, DynamicObject> oldEntitiesMap = Stream.of(e.getDataEntities())
                .filter(o -> o.getDataEntityState().getFromDatabase())
                .collect(Collectors.toMap(DataEntityBase::getPkValue, entity -> entity));
        Set<Object> pkSet = oldEntitiesMap.keySet();
        if (!pkSet.isEmpty()) {
            // The snapshot is reloaded from the database rather than taken from
            // e.getDataEntities(), because those entities already hold the values being saved.
            // Rollback needs the stored, pre-operation entries.
            StringBuilder selectFields = new StringBuilder("id," +
                    "invoiceentry.serialno," +
                    "invoiceentry.offset_invoice," +
                    "invoiceentry.offsetamount," +
                    "invoiceentry.nodeductionreason," +
                    "invoiceentry.inoutamount," +
                    "invoiceentry.reasonfortransferout");
            // Optional entry columns are added only when the invoiceentry entity declares them, so
            // the load never names a field this bill type lacks. The builders check the same
            // fields before reading them.
            EntityType invoiceEntryType = billEntityType.getAllEntities().get("invoiceentry");
            if (invoiceEntryType != null) {
                DataEntityPropertyCollection entryProps = invoiceEntryType.getProperties();
                if (entryProps.get("ispool") != null) {
                    selectFields.append(",invoiceentry.ispool");
                }
                if (entryProps.get("billingpoolid") != null) {
                    selectFields.append(",invoiceentry.billingpoolid");
                }
                if (entryProps.get("invoicefrom") != null) {
                    selectFields.append(",invoiceentry.invoicefrom");
                }
            }
            // Also loads the invoice organisation field named by getInvoiceOrgName, which is
            // costcompany unless a subclass overrides it.
            selectFields.append(",").append(getInvoiceOrgName());
            DynamicObject[] oldBills = BusinessDataServiceHelper.load(billEntityType.getName(),
                    selectFields.toString(), new QFilter[]{new QFilter("id", "in", pkSet)});
            // Replaces the whole map on every call, so it only holds bills from the current
            // operation.
            oldBillMap = Arrays.stream(oldBills).collect(Collectors.toMap(DataEntityBase::getPkValue, bill -> bill));
        }
    }

    @SdkDeprecated
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field the later steps read: bill number, invoice organisation, invoice entry
        // columns, applier and company, the invokeinvoicecloud flag, and attachment numbers.
        // Without them these values would not be loaded on the operation's entities.
        super.onPreparePropertys(e);
        List<String> lists = e.getFieldKeys();
        lists.add("billno");
        lists.add("serialno");
        lists.add(getInvoiceOrgName());
        lists.add("invoicemerge.serialno_merge");
        lists.add("company");
        //发票部分
        lists.add("invoiceentry.offset_invoice");
        lists.add("invoiceentry.offsetamount");
        lists.add("invoiceentry.taxamount_invoice");
        lists.add("invoiceentry.reasonfortransferout");
        lists.add("invoiceentry.inoutamount");
        lists.add("invoiceentry.invoicefrom");
        lists.add("invoiceentry.invoicetype");
        lists.add("invoiceentry.nodeductionreason");
        lists.add("billstatus");
        lists.add("creator");
        lists.add("applier");
        //补充字段
        lists.add("invokeinvoicecloud");
        //增加附件号的返回
        lists.add("invoiceattachinfo");
        lists.add("invoiceattachinfo.attachno");
    }

    private boolean isWorkflowInvoke() {
        // The WF option defaults to "FALSE" when absent, and the check ignores case, so "true" and
        // "TRUE" both count as a workflow call.
        String wfVariableValue = this.getOption().getVariableValue("WF", "FALSE");
        if (wfVariableValue != null && wfVariableValue.equalsIgnoreCase("TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Order matters here: analyzeInvokeInvoiceCloud must fill the cache before
        // batchInvoiceOperation runs, because invoiceOperation reads that cache.
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        analyzeInvokeInvoiceCloud(dataEntities);
        // 批量操作时, 在事务开始时单独处理发票, 失败的单据只在界面提示
        if (dataEntities.length > 1) {
            // Batch mode: a bill that fails is reported with showInView and left out of the
            // returned list instead of aborting the whole operation.
            List<DynamicObject> successList = batchInvoiceOperation(dataEntities, false);

            // If every bill failed, the list is empty and no bill goes on.
            // 只对成功的单据进行后续操作
            e.setDataEntities(successList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 单张单据操作时, 在事务结束时处理发票
        if (e.getDataEntities().length == 1) {
            // A single bill is sent after its transaction work. A failure here throws
            // KDBizException out of this callback.
            batchInvoiceOperation(e.getDataEntities(), false);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // 操作失败, 向发票云回滚状态
        super.rollbackOperation(e);

        DynamicObject[] dataEntities = e.getDataEntitys();

        // Always runs with isRollback true. In that mode batchInvoiceOperation logs errors and
        // writes them to the invoice log instead of throwing them, with one exception: a single
        // bill with a blank bill number still throws.
        batchInvoiceOperation(dataEntities, true);
    }

    /**
     * For each bill, the flag is false when it has no invoice organisation or the cloud is
     * disabled for that organisation. Otherwise it is true when any one holds: both image mapping
     * and paperless reporting are enabled for the applying company, any invoice entry has
     * invoicefrom equal to InvoiceFrom.InvoiceCloud, or the bill has invoice attachments.
     */
    private void analyzeInvokeInvoiceCloud(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
            if (invoiceOrgDO == null || !KingdeeInvoiceCloudConfig.isEnabled((Long) invoiceOrgDO.getPkValue())) {
                invokeInvoiceCloudCache.put(dataEntity.getPkValue(), Boolean.FALSE);
            } else {
                // 启用影像映射并且支持无纸化时需要调用发票云
                // A bill without a company reads the parameters of company 0.
                long applyCompanyId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(this.getApplyCompany(dataEntity)), 0L);
                // Both system parameters must be on for the applying company. Image mapping alone
                // does not trigger a call.
                boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                mapInvoiceCloudImage = mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId);
                boolean containInvoiceFromCloud = false;
                // Bill types without an invoiceentry collection count as having no cloud invoices.
                if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                    DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                    containInvoiceFromCloud = invoiceEntries.stream()
                            .anyMatch(v -> InvoiceFrom.InvoiceCloud.getValue().equals(v.getString("invoicefrom")));
                }
                boolean containAttachFromCloud = AttachmentCountUtils.getInvoiceAttachmentCount(dataEntity) > 0L;
                // Read before the field is overwritten below, so the cache also covers bills that
                // were flagged on an earlier save.
                boolean invokeInvoiceCloudOld = dataEntity.getBoolean("invokeInvoiceCloud");
                boolean invokeInvoiceCloud = mapInvoiceCloudImage || containInvoiceFromCloud || containAttachFromCloud;
                // The cache stores old OR new, but the field stores only the new result. Example:
                // a bill stored as true that now has no cloud invoices, attachments or image
                // mapping is still sent this time, while its field becomes false.
                invokeInvoiceCloudCache.put(dataEntity.getPkValue(), invokeInvoiceCloudOld || invokeInvoiceCloud);
                dataEntity.set("invokeinvoicecloud", invokeInvoiceCloud);
            }
        }
    }

    protected void showInView(DynamicObject dataEntity, String errorInfoStr, String title) {
        // Adds an error-level entry tied to the bill's primary key to the operation result, so
        // batch failures show in the view without throwing.
        OperationResult operationResult = this.getOperationResult();
        OperateErrorInfo errorInfo = new OperateErrorInfo(title,
                ErrorLevel.Error,
                dataEntity.getPkValue());
        errorInfo.setMessage(errorInfoStr);
        errorInfo.setTitle(title);
        operationResult.addErrorInfo(errorInfo);
    }

    /**
     * Returns silently when there is no invoice organisation, the cloud is disabled for it, or the
     * cache says no call is needed. In every other case it either completes the cloud update or
     * throws a RuntimeException.
     */
    private void invoiceOperation(DynamicObject dataEntity, boolean isRollback) throws RuntimeException {
        if (getInvoiceOrgDO(dataEntity) == null) {
            return;
        }

        // 不对接发票云, 直接返回
        if (!KingdeeInvoiceCloudConfig.isEnabled((Long) getInvoiceOrgDO(dataEntity).getPkValue())) {
            return;
        }

        logger.info("费用承担公司id: {}", getInvoiceOrgDO(dataEntity).getPkValue());

        // 无需调用发票云时, 不更新发票状态
        Boolean invokeInvoiceCloud = invokeInvoiceCloudCache.get(dataEntity.getPkValue());
        if (null == invokeInvoiceCloud || !invokeInvoiceCloud) {
            return;
        }

        String billno = dataEntity.getString("billno");
        logger.info(String.format("单据 %s 执行 %s", billno, getOpDesc()));
        // 获取企业税号
        String taxRegNum = getTaxRegNum(dataEntity);

        // Checked before the try block, so this message is not wrapped by the catch below.
        if (taxRegNum == null) {
            throw new RuntimeException(ResManager.loadKDString("更新发票状态失败, 失败原因：企业税号为空。",
                    "BillOpPlugin_9", "fi-er-opplugin", new Object[0]));

        }

        try {
            // Rollback calls the private overload directly. The normal path goes through the
            // protected hook, which a subclass may override. The base hook ignores taxRegNum and
            // calls the private overload with false.
            UpdateInvoiceStatusRespParam updateInvoiceStatus = isRollback
                    ? updateInvoiceStatus(dataEntity, isRollback)
                    : updateInvoiceStatus(dataEntity, taxRegNum);

            // The base private overload already throws when the response is not successful, so
            // this branch is reached only through a subclass hook that returns an unsuccessful
            // response.
            if (!updateInvoiceStatus.isSuccess()) {
                String tipsInfo = updateInvoiceStatus.getDescription();
                // A description containing DEAL_FAIL is replaced with the localized message that
                // the cloud cannot be reached.
                if (tipsInfo != null && tipsInfo.contains("DEAL_FAIL")) {
                    tipsInfo = ResManager.loadKDString("发票云系统无法访问。", "BillOpPlugin_10", "fi-er-opplugin", new Object[0]);
                }
                logger.info(String.format(ResManager.loadKDString("更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin", new Object[0]), tipsInfo));
                // Sets a thread-scoped marker under invoiceCloudCustomTip before throwing. The
                // catch below sets it again.
                ThreadCache.put("invoiceCloudCustomTip", "1");
                throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败，发票云反馈失败原因。%1$s", "BillOpPlugin_11", "fi-er-opplugin", new Object[0]), tipsInfo));
            }
        } catch (Exception ex) {
            logger.info("更新发票状态失败:" + ex.getMessage());
            ThreadCache.put("invoiceCloudCustomTip", "1");
            throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin", new Object[0]), ex.getMessage()), ex);
        }
    }

    /**
     * 批量执行发票状态更新
     *
     * @param dataEntities 业务对象
     * @param isRollback   是否为回滚操作
     * @return 批量处理时处理成功的业务对象集合
     */
    private List<DynamicObject> batchInvoiceOperation(DynamicObject[] dataEntities, boolean isRollback) {
        // Returns the bills that succeeded. The list is filled only in batch mode, so a
        // single-bill call always returns an empty list.
        logger.info(String.format("isRollback: %s", isRollback));
        boolean isBatch = dataEntities.length > 1;
        // Only a forward call looks up the operation record and the provider. Rollback reuses
        // operationId, isAsyncOperation, billEntityName and icpId from the earlier call on this
        // instance, or the field defaults if no such call happened.
        if (!isRollback) {
            //获取操作和云平台信息
            String plugin = this.getClass().getName();
            // The operation record is found by this plugin's class name. If none exists,
            // operationId stays null and no billOperation block is sent.
            DynamicObject operation = QueryServiceHelper.queryOne("er_operation", "id,sync", new QFilter[]{new QFilter("plugin", "=", plugin)});
            if (operation != null) {
                //异步：工作流或者操作不是同步
                this.isAsyncOperation = this.isWorkflow || !operation.getBoolean("sync");
                this.operationId = operation.get("id");
            }
            // Reads the first element, so an empty array throws ArrayIndexOutOfBoundsException
            // here on the forward path.
            this.billEntityName = dataEntities[0].getDataEntityType().getName();
            DynamicObject icp = QueryServiceHelper.queryOne("er_invoicecloudprovider", "id", new QFilter("enable", "=", true).toArray());
            this.icpId = icp == null ? null : icp.get("id");
        }
        List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // Format arguments are, in order: bill number, operation text, reason.
        String errorInfoFormat = ResManager.loadKDString("单据%1$s执行%2$s失败。原因：%3$s。", "BillOpPlugin_4", "fi-er-opplugin", new Object[0]);
        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // Checked on rollback too. A single bill with a blank number throws even during
            // rollback; in a batch it is only reported in the view.
            if (StringUtils.isBlank(billNo)) {
                String errorInfo = String.format(errorInfoFormat, billNo, getOpDesc(), ResManager.loadKDString("单据编号不能为空。", "BillOpPlugin_5", "fi-er-opplugin", new Object[0]));
                if (!isBatch) {
                    throw new KDBizException(errorInfo);
                } else {
                    showInView(dataEntity, errorInfo, ResManager.loadKDString("单据编号", "BillOpPlugin_6", "fi-er-opplugin", new Object[0]));
                }
            } else {
                try {
                    invoiceOperation(dataEntity, isRollback);
                    // Only batch mode collects successes. A bill that the cloud check skipped also
                    // counts as a success.
                    if (isBatch) {
                        successList.add(dataEntity);
                    }
                } catch (Exception ex) {
                    String errorInfo = String.format(errorInfoFormat, billNo, getOpDesc(), ex.getMessage());
                    // Rollback failures never stop the operation; they are logged and saved
                    // through InvoiceLogUtils.insertErrorLog.
                    if (isRollback) {
                        logger.error("rollback invoice cloud status failed, billNo: {}", billNo, ex);
                        InvoiceLogUtils.insertErrorLog(billNo, ex);
                    } else {
                        logger.error(ex);
                        // A single bill aborts with KDBizException; in a batch the failure goes to
                        // the view and the bill is left out of the success list.
                        if (!isBatch) {
                            throw new KDBizException(ex, new ErrorCode("BillOpPlugin,afterExecuteOperationTransaction", errorInfo));
                        } else {
                            showInView(dataEntity, errorInfo, ResManager.loadKDString("发票云", "BillOpPlugin_7", "fi-er-opplugin", new Object[0]));
                        }
                    }
                }

            }
        }

        return successList;
    }

    protected String getTaxRegNum(DynamicObject dataEntity) {
        // Reads the id through the reference path, for example costcompany.id, so a bill without
        // an organisation gives null.
        Object orgPk = dataEntity.get(getInvoiceOrgName() + ".id");
        if (orgPk == null) {
            return null;
        }

        // 获取启用的发票云配置的纳税人识别号
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long) orgPk);
        // Null is also returned when no tax number is configured for the organisation.
        // invoiceOperation turns null into a failure.
        if (taxRegNum == null) {
            logger.info(String.format("%s单据%s，企业税号为空", getOpDesc(), dataEntity.getString("billno")));
            return null;
        }

        return taxRegNum;
    }

    /**
     * Overridable hook for the forward update. The base version ignores taxRegNum and always sends
     * the target status.
     */
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        return updateInvoiceStatus(dataEntity, false);
    }

    /**
     * On rollback the invoice entries come from the oldBillMap snapshot, so the cloud sees the
     * entries as they were stored before the operation. With no snapshot, or no invoiceentry
     * property, an empty collection is sent and invoiceData is empty.
     */
    private UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, boolean isRollback) throws Exception {
        long billId = dataEntity.getLong("id");
        String billNo = dataEntity.getString("billno");
        DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
        Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);
        DynamicObjectCollection invoiceEntryDOs = new DynamicObjectCollection();
        if (isRollback) {
            DynamicObject oldBill = oldBillMap.get(dataEntity.getLong("id"));
            if (oldBill != null && oldBill.getDynamicObjectType().getProperty("invoiceentry") != null) {
                invoiceEntryDOs = oldBill.getDynamicObjectCollection("invoiceentry");
            }
        } else {
            if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            }
        }
        // type and key come from the operation metadata and select which parameter builder is
        // used.
        String type = (String) this.operateMeta.get("type");
        String operationNo = (String) this.operateMeta.get("key");
        Set<String> operationNos = Sets.newHashSet("saveinvoice", "checking", "converttoc", "audit", "fixcoverdata");
        Set<String> operationTypes = Sets.newHashSet("submit", "audit");
        // Rollback asks the subclass for a status that may depend on the bill; the forward call
        // uses one fixed target status.
        InvoiceStatusEnum invoiceStatus = isRollback ? getRollbackStatus(dataEntity) : getTargetStatus();
        BillOperationInfo billOperationInfo = new BillOperationInfo();
        // Filled only when an operation record was found, and attached to the request under the
        // same condition below.
        if (this.operationId != null) {
            billOperationInfo.setBillId(billId);
            billOperationInfo.setBillNumber(billNo);
            billOperationInfo.setBillMetadataNumber(billEntityName);

            billOperationInfo.setIcpId(this.icpId);
            billOperationInfo.setOperationId(this.operationId);
            billOperationInfo.setAsync(this.isAsyncOperation);

            billOperationInfo.setWorkflow(isWorkflow);
            billOperationInfo.setOrgId(invoiceOrgId);
        }

        // 特殊操作时才携带图像信息
        Map<String, Object> param;

        // Example: key "audit" or type "submit" uses the cover builder and sets verifyFlag to "1".
        // An operation with key and type "save" uses the plain builder, with no cover and no
        // verifyFlag.
        if (operationNos.contains(operationNo) || operationTypes.contains(type)) {
            param = buildUpdateInvoiceStatusParamMapWithCovertData(dataEntity, invoiceOrgId, invoiceStatus, true, invoiceEntryDOs);
        } else {
            param = buildUpdateInvoiceStatusParamMap(dataEntity, invoiceOrgId, invoiceStatus, false, invoiceEntryDOs);
        }
        if (this.operationId != null) {
            param.put("billOperation", billOperationInfo);
        }

        // InvoiceSwitchService.getInstanceService() chooses the service that handles the request.
        // An unsuccessful response becomes a KDBizException carrying the response description.
        UpdateInvoiceStatusRespParam response = InvoiceSwitchService.getInstanceService().updateInvoiceStatus(dataEntity, param);
        if (!response.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin", new Object[0]), response.getDescription()));
        }
        return response;
    }

    // 获取目标发票状态
    protected abstract InvoiceStatusEnum getTargetStatus();

    // 获取回滚时的发票状态
    protected abstract InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity);

    // 获取调用发票云的时候的操作描述
    protected abstract String getOpDesc();

    // 获取发票所属公司
    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        // Reads the reference field named by getInvoiceOrgName. That name is also used in the
        // prepared fields and the snapshot select, so an override changes all three together.
        return dataEntity.getDynamicObject(getInvoiceOrgName());
    }

    protected String getInvoiceOrgName() {
        return "costcompany";
    }

    // 获取报销公司信息
    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        // Returns null when the bill type has no company property or the bill has no company.
        // Callers check for null before using the result.
        if (dataEntity.getDataEntityType().getProperties().containsKey(("company"))) {
            return dataEntity.getDynamicObject("company");
        }
        return null;
    }

    // 构建请求参数，更新发票状态用的参数
    private Map<String, Object> buildUpdateInvoiceStatusParamMap(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status, boolean isVerify, DynamicObjectCollection invoiceEntrys) {
        // pluginName and fireKey identify the calling plugin and operation type to the receiving
        // service.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pluginName", this.getPluginName());
        paramMap.put("fireKey", this.operateMeta.get("type"));
        // 获取纳税人识别号及公司名称, 多个值以=分隔
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, Object> companyMap = new HashMap<>();
            companyMap.put("taxNo", taxNoList.get(i));
            companyMap.put("name", companyNameList.get(i));
            companyInfos.add(companyMap);
        }
        paramMap.put("companyInfo", JSON.toJSONString(companyInfos));

        // The entity name is sent as billType, entityId and viewPage alike, and getAppId also
        // derives the app id from it.
        String entityId = dataEntity.getDataEntityType().getName();
        paramMap.put("billType", entityId);
        paramMap.put("billNo", dataEntity.getString("billno"));
        paramMap.put("billId", dataEntity.getPkValue());
        paramMap.put("entityId", entityId);
        paramMap.put("viewPage", entityId);
        paramMap.put("invoiceOrgId", invoiceOrgId);
        // Sent as the enum's value turned into a string.
        paramMap.put("status", String.valueOf(status.getValue()));

        Long applierId = null;
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }
        logger.info("applierId: {}", applierId);
        // When the bill has no applier, or the applier id is 0, the current user is sent as
        // billUser.
        if (applierId == null || applierId.compareTo(0L) == 0) {
            applierId = RequestContext.get().getCurrUserId();
        }
        paramMap.put("billUser", applierId);
        paramMap.put("appId", getAppId(entityId));
        if (isVerify) {
            paramMap.put("verifyFlag", "1");
        }

        List<InvoiceData> invoiceDataList = new ArrayList<>();
        if (invoiceEntrys != null && !invoiceEntrys.isEmpty()) {
            invoiceDataList = new ArrayList<>(invoiceEntrys.size());
            //分录上没有ispool字段时, 视为未启用开票池
            DynamicProperty isPool = invoiceEntrys.getDynamicObjectType().getProperty("ispool");
            List<DynamicObject> normalInvoiceDyObjs = null;
            List<DynamicObject> poolInvoiceDyObjs = null;
            //在没启用开票池的场景下，按照原来的逻辑传输数据
            if (isPool == null) {
                normalInvoiceDyObjs = invoiceEntrys;
            } else {
                //拆分自己填写的发票，和引用的开票池数据
                normalInvoiceDyObjs = invoiceEntrys.stream().filter(inv -> !inv.getBoolean("ispool"))
                        .collect(Collectors.toList());
                // Entries with ispool true refer to a billing pool record through billingpoolid;
                // the rest are entered directly on the bill.
                poolInvoiceDyObjs = invoiceEntrys.stream().filter(inv -> inv.getBoolean("ispool"))
                        .collect(Collectors.toList());
            }
            //默认原来的逻辑下，非开票池的数据构建
            List<InvoiceData> normalInvoiceDataList = this.buildDefaultInvoiceData(invoiceOrgId, normalInvoiceDyObjs);
            // Normal entries go first, then entries built from billing pools.
            invoiceDataList.addAll(normalInvoiceDataList);
            //数据来源于开票池的数据，如果存在开票池已经被删除的场景默认按照原来的那个逻辑构建数据
            //如果开票池数据存在，则把开票池数据，及开票池数据对应的单据信息作为一个集合进行传输
            List<InvoiceData> poolInvoiceDataList = this.buildPoolInvoiceData(invoiceOrgId, poolInvoiceDyObjs);
            invoiceDataList.addAll(poolInvoiceDataList);
        }

        // Always present, as an empty list when the bill has no invoice entries.
        paramMap.put("invoiceData", invoiceDataList);

        // 获取发票附件序列号, 排除删除发票时缓存的附件号
        String delAttachment = this.getOption().getVariableValue("cache_attachno_bydelete_invoice", "");
        // The option holds a JSON set of attachment numbers cached when invoices were deleted.
        // They are passed as the exclusion set, so removed attachments are not reported.
        Set removeSet = new HashSet(0);
        if (StringUtils.isNotEmpty(delAttachment)) {
            removeSet = SerializationUtils.fromJsonString(delAttachment, HashSet.class);
        }
        Set<String> attachmentSerialNos = AttachmentCountUtils.getInvoiceAttachmentSerialNos(dataEntity, removeSet);
        // Serial numbers are joined with commas; an empty set gives an empty string.
        paramMap.put("attachmentFids", attachmentSerialNos.stream().collect(Collectors.joining(",")));

        return paramMap;
    }

    // 构建请求参数，封面数据
    protected Map<String, Object> buildUpdateInvoiceStatusParamMapWithCovertData(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status, boolean isVerify, DynamicObjectCollection invoiceEntrys) {
        // Starts from the plain parameter map and adds a coverData block only when a print
        // template is configured and the bill has an image number.
        Map<String, Object> param = buildUpdateInvoiceStatusParamMap(dataEntity, invoiceOrgId, status, isVerify, invoiceEntrys);

        String mainEntityId = dataEntity.getDataEntityType().getName();
        Long orgId = 0L;
        DynamicObject applyCompanyDO = null;
        if ((applyCompanyDO = getApplyCompany(dataEntity)) != null) {
            // orgId stays 0 when the bill has no company or the company key is null.
            orgId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(applyCompanyDO), 0L);
        }
        String configedPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, orgId);

        logger.info("updateInvoiceStatus: mainEntityId=" + mainEntityId + ", orgId=" + orgId + ", configedPrintTemplateFormId=" + configedPrintTemplateFormId + ", pkId=" + dataEntity.getPkValue());

        if (StringUtils.isNotBlank(configedPrintTemplateFormId)) {
            // 获取影像编码
            String imageNumber = ImageServiceHelper.getImageNumber(dataEntity.getDataEntityType().getName(), (Long) dataEntity.getPkValue());

            if (StringUtils.isNotBlank(imageNumber)) {
                // A random page id, "fake-" plus a UUID without dashes, so every PDF render gets a
                // distinct id.
                String fakePageId = "fake-" + UUID.randomUUID().toString().replace("-", "");
                byte[] imagePdf = ImageServiceHelper.createSinglePdf(fakePageId, mainEntityId, configedPrintTemplateFormId, dataEntity.getPkValue());

                // A null or empty PDF leaves the request without coverData and only logs a
                // warning.
                if (imagePdf != null && imagePdf.length > 0) {
                    String base64Str = ImageServiceHelper.convertBase64Str(imagePdf);
                    Map<String, Object> coverDataMap = new HashMap(3);
                    coverDataMap.put("base64", base64Str);
                    coverDataMap.put("coveType", "pdf");
                    coverDataMap.put("coveNo", imageNumber);
                    param.put("coverData", coverDataMap);
                    // The request is serialized through
                    // UpdateInvoiceStatusParam.CoverData.valueFilter for the log.
                    logger.info("request Param: " + JSON.toJSONString(param, UpdateInvoiceStatusParam.CoverData.valueFilter, new SerializerFeature[0]));
                } else {
                    logger.warn("未获取到pdf文件流");
                }
            } else {
                logger.info("影像编码为空，不传封面。");
            }
        } else {
            logger.info("未找到对应配置的打印模板");
        }

        return param;
    }

    private String getAppId(String entityId) {
        // The default is used for every bill type not matched below.
        String appId = "kdem";
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId) ||
                ErEntityTypeUtils.isDailyReimburseBill(entityId) ||
                ErEntityTypeUtils.isExpenseRecordBill(entityId)
        ) {
            appId = "exp";
        }

        // Checked last, so a bill that matches the trip check gets "tra" even if it also matched
        // the checks above.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            appId = "tra";
        }

        return appId;
    }

    /**
     * 构建默认的发票数据
     */
    private List<InvoiceData> buildDefaultInvoiceData(Long invoiceOrgId, Collection<DynamicObject> normalInvoiceDyObjs) {
        List<InvoiceData> invoiceDataList;
        if (normalInvoiceDyObjs != null && !normalInvoiceDyObjs.isEmpty()) {
            invoiceDataList = new ArrayList<>(normalInvoiceDyObjs.size());
            //遍历非开票池的数据，不允许重复
            for (DynamicObject invoiceObj : normalInvoiceDyObjs) {
                InvoiceData invoiceData = new InvoiceData();
                String serialNo = invoiceObj.getString("serialno");
                invoiceData.setSerialNo(serialNo);
                DataEntityPropertyCollection invoiceEntityProperty = invoiceObj.getDataEntityType().getProperties();
                if (invoiceEntityProperty.get("offset_invoice") != null) {
                    invoiceData.setIsOffset(invoiceObj.getBoolean("offset_invoice"));
                }
                // The offset amount depends on ErStdConfig.getPostBackTeype(). With 2 it is
                // offsetamount plus inoutamount; example: 100 and 13 give 113. With 3 it is
                // taxamount_invoice. Any other value uses offsetamount alone.
                if (ErStdConfig.getPostBackTeype().intValue() == 2) {
                    if (invoiceEntityProperty.get("offsetamount") != null && invoiceEntityProperty.get("inoutamount") != null) {
                        invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount").add(invoiceObj.getBigDecimal("inoutamount")));
                    }
                } else if (ErStdConfig.getPostBackTeype().intValue() == 3) {
                    if (invoiceEntityProperty.get("taxamount_invoice") != null) {
                        invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("taxamount_invoice"));
                    }
                } else {
                    if (invoiceEntityProperty.get("offsetamount") != null) {
                        invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount"));
                    }
                }
                if (invoiceEntityProperty.get("reasonfortransferout") != null) {
                    // The stored reason code is mapped through ReasonForTransferOut.getReason
                    // before it is sent.
                    invoiceData.setInOutReson(ReasonForTransferOut.getReason(invoiceObj.getString("reasonfortransferout")));
                }
                if (invoiceEntityProperty.get("nodeductionreason") != null) {
                    invoiceData.setNoDeductionReason(invoiceObj.getString("nodeductionreason"));
                }
                if (invoiceEntityProperty.get("inoutamount") != null) {
                    invoiceData.setOutAount(invoiceObj.getBigDecimal("inoutamount"));
                }
                if (invoiceEntityProperty.get("invoicefrom") != null) {
                    invoiceData.setInvoiceFrom(invoiceObj.getString("invoicefrom"));
                }
                if (invoiceEntityProperty.get("invoicetype") != null) {
                    invoiceData.setInvoiceType(invoiceObj.getString("invoicetype"));
                }
                invoiceData.setAllowRepeat(false);
                invoiceData.setInvoiceOrgId(invoiceOrgId);
                invoiceDataList.add(invoiceData);
            }
        } else {
            return new ArrayList<>();
        }
        return invoiceDataList;
    }

    /**
     * 构建开票池相关的开票数据
     */
    private List<InvoiceData> buildPoolInvoiceData(Long invoiceOrgId, Collection<DynamicObject> poolInvoiceDyObjs) {
        // Entries whose billing pool no longer exists are built like normal entries. Each pool
        // that still exists gives one InvoiceData built from the pool's own fields, with a repeat
        // scope of the pool plus its related bills.
        List<InvoiceData> invoiceDataList;
        if (poolInvoiceDyObjs != null && !poolInvoiceDyObjs.isEmpty()) {
            invoiceDataList = new ArrayList<>(poolInvoiceDyObjs.size());
            //把开票池是否引用已经删除的场景过滤出来，如果都被删除了默认按照原来的那个逻辑走
            List<Long> billingPoolIds = poolInvoiceDyObjs.stream().map(inv -> inv.getLong("billingpoolid"))
                    .collect(Collectors.toList());
            logger.info("billingPoolIds:" + billingPoolIds);

            // 查询开票池
            DynamicObject[] billingPoolCollection = BillingPoolUtils.queryBillingPoolByIds(billingPoolIds);
            List<Long> existsPoolIds;
            if (billingPoolCollection == null || billingPoolCollection.length == 0) {
                existsPoolIds = new ArrayList<>();
            } else {
                // Primary keys are cast to Long, so the contains check below compares them with
                // the Long values from getLong.
                existsPoolIds = Arrays.stream(billingPoolCollection).map(pool -> (Long) pool.getPkValue())
                        .collect(Collectors.toList());
            }
            logger.info("existsPoolIds:" + existsPoolIds);
            //再过滤出引用的开票池数据已删除的场景
            List<DynamicObject> notPoolInvoices = poolInvoiceDyObjs.stream()
                    .filter(invoice -> !existsPoolIds.contains(invoice.getLong("billingpoolid")))
                    .collect(Collectors.toList());

            // The fallback also sets allowRepeat false and the bill's organisation for these
            // entries.
            if (notPoolInvoices != null && !notPoolInvoices.isEmpty()) {
                // 引用的开票池数据已经不存在的情况下, 重用非开票池的遍历
                invoiceDataList.addAll(this.buildDefaultInvoiceData(invoiceOrgId, notPoolInvoices));
            }
            // When no pool is found, only the fallback entries are returned.
            if (billingPoolCollection == null || billingPoolCollection.length == 0) {
                //如果此时把所有按照开票池引用的数据都删掉了，则此时按照原来的逻辑构建数据，且这个逻辑结束
                return invoiceDataList;
            }
            //开票池数据填充
            for (DynamicObject billingPool : billingPoolCollection) {
                InvoiceData invoiceData = new InvoiceData();
                Long poolId = (Long) billingPool.getPkValue();
                String serialNo = billingPool.getString("serialno");
                invoiceData.setSerialNo(serialNo);
                DataEntityPropertyCollection billingPoolProperties = billingPool.getDataEntityType().getProperties();
                if (billingPoolProperties.get("offset_invoice") != null) {
                    invoiceData.setIsOffset(billingPool.getBoolean("offset_invoice"));
                }
                if (ErStdConfig.getPostBackTeype().intValue() == 2) {
                    if (billingPoolProperties.get("offsetamount") != null && billingPoolProperties.get("inoutamount") != null) {
                        invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount").add(billingPool.getBigDecimal("inoutamount")));
                    }
                } else if (ErStdConfig.getPostBackTeype().intValue() == 3) {
                    if (billingPoolProperties.get("taxamount_invoice") != null) {
                        invoiceData.setOffsetAmount(billingPool.getBigDecimal("taxamount_invoice"));
                    }
                } else {
                    if (billingPoolProperties.get("offsetamount") != null) {
                        invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount"));
                    }
                }
                if (billingPoolProperties.get("reasonfortransferout") != null) {
                    invoiceData.setInOutReson(ReasonForTransferOut.getReason(billingPool.getString("reasonfortransferout")));
                }
                if (billingPoolProperties.get("nodeductionreason") != null) {
                    invoiceData.setNoDeductionReason(billingPool.getString("nodeductionreason"));
                }
                if (billingPoolProperties.get("inoutamount") != null) {
                    invoiceData.setOutAount(billingPool.getBigDecimal("inoutamount"));
                }
                if (billingPoolProperties.get("invoicefrom") != null) {
                    invoiceData.setInvoiceFrom(billingPool.getString("invoicefrom"));
                }
                if (billingPoolProperties.get("invoicetype") != null) {
                    //来自开票池的数据，发票类型是基础资料类型的需要传他的number
                    DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
                    if (invoicetype != null) {
                        invoiceData.setInvoiceType(invoicetype.getString("number"));
                    }
                }

                if (billingPoolProperties.get("costcompany") != null) {
                    // The organisation comes from the pool's costcompany rather than the bill's,
                    // and stays unset if the pool type has no such property.
                    invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(billingPool.get("costcompany")));
                }

                //这里的处理逻辑是当存在多条来被开票池引用的单据信息的时候，每一条开票数据都不是唯一的是可重复的
                //这里做数据唯一性是通过开票池+被引用的单据来做唯一性，而不是通过发票数据来做唯一性
                invoiceData.setAllowRepeat(true);
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                // Sized for the pool's own scope plus one per related bill. Example: pool 7 with
                // related bills 11 and 12 gives three scopes, for ids "7", "11" and "12", each
                // with its entity name.
                List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size() + 1);
                RepeatScope poolScope = new RepeatScope();
                poolScope.setExpenseId(String.valueOf(poolId));
                poolScope.setEntityId(billingPool.getDataEntityType().getName());
                scopes.add(poolScope);
                for (DynamicObject relation : voucherEntity) {
                    long relBillId = relation.getLong("relbillid");
                    String entityId = relation.getString("entityid");
                    RepeatScope repeatScope = new RepeatScope();
                    repeatScope.setExpenseId(String.valueOf(relBillId));
                    repeatScope.setEntityId(entityId);
                    scopes.add(repeatScope);
                }
                invoiceData.setRepeatBillsScope(scopes);
                invoiceDataList.add(invoiceData);
            }
        } else {
            return new ArrayList<>();
        }
        return invoiceDataList;
    }
}
