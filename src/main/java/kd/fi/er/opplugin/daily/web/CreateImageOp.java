/*
 * Assigns image numbers from the image service to expense bills. On submit, confirmchangeinvoice
 * and submitredoffset the numbers are made inside the transaction; on save only when
 * ErStdConfig.isSaveInvokeImage() is on, and then the bills are reloaded, numbered and saved
 * again. getImageNo builds one ImageInfo per bill that has a company, filling bill id, number,
 * owner, org and scan flag, lets an optional ImageExtServiceI adjust it, creates all numbers in
 * one batch and writes them to imageno by billno. If the operation rolls back, a new separate
 * transaction deletes the image of bills that were new, or of a first submit when save does not
 * call the image service.
 */
package kd.fi.er.opplugin.daily.web;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.service.ImageExtServiceI;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * description:上传影像时获取影像编码
 */
public class CreateImageOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CreateImageOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These keys cover what getImageNo and rollbackOperation read and write, such as imageno,
        // company, creator, billno and needimagescan; addAllFields then adds the rest of the bill.
        fieldKeys.add("imageno");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");
        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only these three operation keys number bills here, on the in-memory entities before the
        // transaction writes them, so a KDBizException from getImageNo aborts the operation with
        // the bill changes.
        if ("submit".equals(e.getOperationKey())
                || "confirmchangeinvoice".equals(e.getOperationKey())
                || "submitredoffset".equals(e.getOperationKey())
        ) {
            DynamicObject[] dataEntities = e.getDataEntities();
            getImageNo(dataEntities);
        }
    }

    /**
     * 保存时获取影像编码
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Save numbers bills after its transaction instead, which is why a second save is needed
        // below.
        if ("save".equals(e.getOperationKey())) {
            boolean saveInvokeImage = ErStdConfig.isSaveInvokeImage();//保存时调用影像
            if (!saveInvokeImage) {
                return;
            }
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            // The bills are reloaded by id so getImageNo works on the stored state; getImageNo
            // either returns true or throws, so the save runs whenever numbering succeeds.
            dataEntities = BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) billEntityType);
            if (getImageNo(dataEntities)) {
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    /**
     * 回滚事务时删除影像编码
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        logger.info("Bill Operation exception, ImageNo rollback.");
        // type comes from the operation metadata, not the operation key, so any operation of type
        // submit or save is covered.
        String type = (String)operateMeta.get("type");
        Set<String> operationTypes = Sets.newHashSet("submit", "save");
        if (operationTypes.contains(type)) {
            //独立事务
            try (TXHandle tx = TX.requiresNew()) {
                for (DynamicObject dataEntity : e.getDataEntitys()) {
                    // A bill not loaded from the database is new in this operation, so any image
                    // it got belongs only to this failed attempt.
                    boolean isAddNew = !dataEntity.getDataEntityState().getFromDatabase();
                    Long fid = dataEntity.getLong("id");
                    String billNo = dataEntity.getString("billno");
                    logger.info(String.format("Bill Operation exception, ImageNo rollback billNo: %s, isAddNew: %s", billNo, isAddNew));
                    //提交事务“且首次提交”或者“已在保存时调用影像编码且新增情况下”都需要删除影像
                    boolean firstSubmit = !ErStdConfig.isSaveInvokeImage() && type.equals("submit");
                    if (isAddNew || firstSubmit) {
                        QFilter filter = new QFilter("billid", "=", String.valueOf(fid));
                        // The image number is found in task_billimagemap by the bill id as a
                        // string; with no row, nothing is deleted.
                        DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber", filter.toArray());
                        if (billImageMap != null) {
                            String imageNo = billImageMap.getString("imagenumber");
                            ImageServiceHelper.deleteImage(imageNo, RequestContext.get().getUserName(), null);
                        }
                    }
                }
            }
        }
    }



    /**
     * 获取影像编码
     */
    private boolean getImageNo(DynamicObject[] dataEntities) {
        // flag becomes true only just before the return; every failure throws, so callers never
        // receive false.
        boolean flag = false;
        List<ImageInfo> imageInfoList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject applyCompany = dataEntity.getDynamicObject("company");
            // Bills without a company get no ImageInfo and keep their imageno unchanged.
            if (applyCompany != null) {
                DynamicObject creator = dataEntity.getDynamicObject("creator");
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setBillId(dataEntity.getPkValue().toString());
                imageInfo.setBillNo(dataEntity.getString("billno"));
                // The creator is the default image owner; setExtField may replace it with a
                // configured applier.
                imageInfo.setCreator(creator.getPkValue().toString());
                imageInfo.setBilltype(APIHelper.getEntityNameSSc(dataEntity.getDynamicObjectType().getName()));
                // 设置扩展字段
                setExtField(dataEntity, imageInfo);
                boolean needUploadInvoice = false;
                if (dataEntity.containsProperty("needuploadinvoice")) {
                    needUploadInvoice = dataEntity.getBoolean("needuploadinvoice");
                }
                // The electronic auto-commit flag is set to 1 only when the bill has
                // needuploadinvoice and it is true.
                if (needUploadInvoice) {
                    imageInfo.setElectricAutoCommit(1);
                }
                // 标准配置中存在组织字段，提交时用配置字段否则用默认字段
                String companyField = ErStdConfig.get("imageInfo.company");
                // Example: if imageInfo.company names a field present on the bill with a value,
                // that org's id is sent; if the field is missing or empty, the company field's id
                // is used.
                boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(companyField) != null;
                DynamicObject com = fieldExist ? dataEntity.getDynamicObject(companyField) : applyCompany;

                Long applyCompanyId = (Long)applyCompany.getPkValue();
                Long companyId = com != null ? (Long) com.getPkValue() : applyCompanyId;
                imageInfo.setOrgId(companyId.toString());
                String entityName = dataEntity.getDataEntityType().getName();
                // For these reimbursement types HeadInvoiceStatusUtil.needScanSetting decides
                // needimagescan, and the result is copied to the ImageInfo.
                if (ErEntityTypeUtils.isTripReimburseBill(entityName) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)
                        || ErEntityTypeUtils.isDailyReimburseBill(entityName) || ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                    HeadInvoiceStatusUtil.needScanSetting(dataEntity);
                    imageInfo.setImageScan(dataEntity.getString("needimagescan"));
                } else {
                    // 单据提交时需要对单据头是否需要填单进行赋值，用于区分单据是否需要填写影像
                    if (needImageScanBillTypes(entityName)) {
                        boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                        if (mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId)) {
                            // 无纸化逻辑下，按是否需要上传发票设置是否需要扫描
                            dataEntity.set("needimagescan", needUploadInvoice ? '1' : '2');
                        } else {
                            dataEntity.set("needimagescan", '1');
                        }
                        imageInfo.setImageScan(dataEntity.getString("needimagescan"));

                        // The template check applies only to operations of type submit, so a save
                        // never fails for a missing template.
                        String type = (String)operateMeta.get("type");
                        boolean isSubmit = "submit".equalsIgnoreCase(type);
                        // 开启发票云影像且单据需要影像时，提交须已配置影像模板
                        boolean isNeedImage = SystemParamterUtil.isApplyBillNeedImage(applyCompanyId);
                        if (mapInvoiceCloudImage && isNeedImage && isSubmit) {
                            String mainEntityId = dataEntity.getDataEntityType().getName();
                            String configedPrintTplFormNumber = kd.fi.er.business.image.ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, applyCompanyId);
                            // This throw happens before createImageInfoBatch, so one bill without
                            // a template stops numbering for the whole batch.
                            if (StringUtils.isEmpty(configedPrintTplFormNumber)) {
                                throw new KDBizException(ResManager.loadKDString("请联系管理员配置单据影像模板。", "CreateImageOp_1", "fi-er-opplugin", new Object[0]));
                            }
                        }
                    }
                }
                logger.info("【发票云】费用通知共享影像状态，二开前置服务参数：" + SerializationUtils.toJsonString(imageInfo));
                // 调用影像二开方法
                ImageExtServiceI beforeCreateExpenseService = InvoiceServiceFactory.getSingletonService(ImageExtServiceI.class);
                if (beforeCreateExpenseService != null) {
                    beforeCreateExpenseService.beforeNotifyImage(new InvoiceServiceProxyDynamicObject(dataEntity), imageInfo);
                }
                imageInfoList.add(imageInfo);
            }
        }
        try {
            // All numbers come from one call; results are then matched to bills by the billNo held
            // in each returned ImageInfo.
            Map<String, ImageInfo> imageNums = ImageServiceHelper.createImageInfoBatch(imageInfoList);
            logger.info("推送发票影像数据前创建影像编号成功：" + imageNums.values().stream().map(i -> i.getImageNo()).collect(Collectors.toSet()));
            // Two results with the same bill number make toMap throw, which the catch turns into
            // the KDBizException below.
            Map<String, String> billNo2ImageNums = imageNums.entrySet().stream().collect(Collectors.toMap(
                    entry -> entry.getValue().getBillNo(), entry -> entry.getValue().getImageNo()));
            for (DynamicObject dataEntity : dataEntities) {
                // A bill whose number is not in the result, such as one skipped for lacking a
                // company, keeps its current imageno.
                String imageNum = billNo2ImageNums.get(dataEntity.getString("billno"));
                if (imageNum != null) {
                    dataEntity.set("imageno", imageNum);
                }
            }
            // 记录共享影像日志数据
            String desc = ResManager.loadKDString("【发票云】费用通知共享影像状态","CreateImageOp_2", "fi-er-opplugin", new Object[0]);
            // One log entry per bill number, holding the returned ImageInfo as JSON.
            Map<String, String> logInfos = imageNums.entrySet().stream().collect(Collectors.toMap(
                    entry -> entry.getValue().getBillNo(), entry -> SerializationUtils.toJsonString(entry.getValue())));
            InvoiceLogUtils.insertLogBatch(InvoiceLogUtils.InvoiceOpType.NOTIFY_SHARE , desc, logInfos);
            flag = true;
            return flag;
        } catch (Exception ex) {
            logger.error("推送发票影像数据前创建影像编号失败,异常类型:", ex);
            // Any exception from the batch, the mapping or the log step is logged with its cause
            // and replaced by a generic KDBizException, which aborts the operation.
            throw new KDBizException(ResManager.loadKDString("创建影像编号失败，请检查影像系统配置。","CreateImageOp_0", "fi-er-opplugin", new Object[0]));
        }
    }


    /**
     * 设置扩展字段
     */
    private void setExtField(DynamicObject dataEntity, ImageInfo imageInfo) {
        // When imageInfo.applier is configured and that field exists on the bill with a value, its
        // id replaces the creator as owner; otherwise the creator stays.
        String applierField = ErStdConfig.get("imageInfo.applier");
        if (StringUtils.isNotEmpty(applierField)){
            boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(applierField) != null;
            DynamicObject applier = fieldExist ? dataEntity.getDynamicObject(applierField) : null;
            if (null != applier) {
                imageInfo.setCreator(applier.getPkValue().toString());
            }
        }

    }



    /**
     * 是否是 需要配置影像模板的单据
     */
    private boolean needImageScanBillTypes(String entityName) {
        // These types get needimagescan set in getImageNo and may need an image template on
        // submit; the reimbursement types checked before this call never reach it.
        return ErEntityTypeUtils.isDailyLoanBill(entityName) || ErEntityTypeUtils.isDailyApplyBill(entityName)
                || ErEntityTypeUtils.isPrePayBill(entityName) || ErEntityTypeUtils.isApplyProjectBill(entityName)
                || ErEntityTypeUtils.isCostEstimateBill(entityName)
                || ErEntityTypeUtils.isWithholdingBill(entityName) || ErEntityTypeUtils.isContractBill(entityName)
                || ErEntityTypeUtils.isTripReqBill(entityName) || ErEntityTypeUtils.isDailyVehicleBill(entityName)
                || ErEntityTypeUtils.isApplyPayBill(entityName) || ErEntityTypeUtils.isShareBill(entityName)
                || ErEntityTypeUtils.isRepaymentBill(entityName);
    }
}
