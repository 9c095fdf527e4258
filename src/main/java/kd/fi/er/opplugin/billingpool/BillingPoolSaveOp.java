/*
 * This is the save operation for the billing pool. It loads every field plus the invoice type's
 * uniquecondition and js, and adds the base validator. Before the transaction, for each bill it
 * stores the operation key and each bill's billstatus and isexpensesync in the instance map
 * beforeRollBackRecordMap, and calls genName and genSerialNo. After the transaction, for bills
 * whose cost company has an invoice cloud config, it tells the invoice switch service to mark the
 * invoices as submitted; a failure is rethrown as KDBizException. Then it sends edit requests,
 * which only carry data for proforma invoice types.
 */
package kd.fi.er.opplugin.billingpool;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolBaseValidator;

/**
 * 发票夹保存操作
 */
public class BillingPoolSaveOp extends AbstractOperationServicePlugIn  implements BillingPoolOp{

    private static final Log logger = LogFactory.getLog(BillingPoolSaveOp.class);

    /**
     * This is per-instance state written in beforeExecuteOperationTransaction and read in
     * rollbackOperation. It has the key "operationKey" and the key "bills", which maps each Long
     * primary key to that bill's billstatus and isexpensesync.
     */
    private Map<Object, Object> beforeRollBackRecordMap = new HashMap<>();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加所有字段
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        // The returned list is changed in place, so the two invoice type sub-fields below are
        // loaded along with all the other fields.
        List<String> fieldKeys = e.getFieldKeys();
        // 默认添加发票类型检查方案
        fieldKeys.add("invoicetype.uniquecondition");
        // 默认添加发票类型校验规则
        fieldKeys.add("invoicetype.js");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 基础校验规则
        e.addValidator(new BillingPoolBaseValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();// 操作编码
        Map<Object, Object> billMap = new HashMap<>(dataEntities.length);
        beforeRollBackRecordMap.put("operationKey", operationKey);
        beforeRollBackRecordMap.put("bills", billMap);
        for (DynamicObject bill : dataEntities) {
            // rollback
            Map<String, Object> billDetails = new HashMap<>(2);
            // The primary key is cast to Long, so bills with a key of another type would fail here
            // before anything is recorded.
            Long pkValue = (Long) bill.getPkValue();
            String billStatus = bill.getString("billstatus");
            boolean isExpenseSync = bill.getBoolean("isexpensesync");
            billDetails.put("billstatus", billStatus);
            billDetails.put("isexpensesync", isExpenseSync);
            billMap.put(pkValue, billDetails);

            // 单据编号 业务编号
            genName(bill);
            genSerialNo(bill);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        // 更新发票夹，发票下载平台发票状态
        for (DynamicObject dataEntity : dataEntities) {
            try { // 发票夹相关发票状态更新
                updateInvoiceStatus(dataEntity);
            } catch (Exception exception) { // 抛出异常影响事务和单据提交
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
        }
        // This is reached only after every bill's status update succeeded or was skipped. Its own
        // responses are not checked.
        editInvoices(dataEntities);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        if (!beforeRollBackRecordMap.isEmpty()) {
            Object operationKey = beforeRollBackRecordMap.get("operationKey");
            if ("submit".equals(operationKey)) {
            }
        }
    }

    /**
     * @description 更新发票平台发票状态
     * @param dataEntity 发票夹
     * @throws KDBizException
     */
    private void updateInvoiceStatus(DynamicObject dataEntity) throws Exception {
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        // 判断是否已经和发票云做了关联关系
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
        // Without an invoice cloud config for the cost company, the status update is skipped. This
        // also guarantees the config that buildUpdateInvoiceStatusParamMap fetches again is not
        // null.
        if (null == config) {
            return;
        }

        Map<String, Object> param = buildUpdateInvoiceStatusParamMap(dataEntity, ErCommonUtils.getPk(costCompany),
                InvoiceStatusEnum.submitted); // 目的是为了设置当前的状态保证提交成功后当前的状态为已提交状态，所有这里要传入已提交
        UpdateInvoiceStatusRespParam response = InvoiceSwitchService.getInstanceService()
                .updateInvoiceStatus(dataEntity, param);
        if (!response.isSuccess()) {
            throw new KDBizException("update status fail:" + response.getDescription());
        }
    }

    private void editInvoices(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            List<EditInvoiceReqParam> editInvoiceReqParams = buildEditInvoiceParams(dataEntity);
            // editInvoice is called for every bill, even when the request list is empty because
            // the invoice type is missing or not a proforma type.
            InvoiceSwitchService.getInstanceService().editInvoice(dataEntity, editInvoiceReqParams);
        }

    }

    /**
     * This fetches the config again and depends on the caller having already checked that it is
     * not null. The map combines plugin and operation markers, company tax numbers paired with
     * company names, bill identity, the bill user, and one InvoiceData entry with the offset and
     * transfer-out values.
     */
    private Map<String, Object> buildUpdateInvoiceStatusParamMap(DynamicObject dataEntity, Long invoiceOrgId,
                                                                 InvoiceStatusEnum status) {
        InvoiceCloudCfgBO config =  KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pluginName", this.getPluginName()); // 记录插件名称
        paramMap.put("fireKey", operateMeta.get("type")); // 记录单据关联操作

        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        // Tax numbers and company names are paired by position, up to the shorter list. For
        // example, taxRegnum "A=B=C" with firmname "X=Y" gives {A,X} and {B,Y}, and C is dropped.
        // String.split also drops empty strings at the end.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);

        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, Object> companyMap = new HashMap<>();
            companyMap.put("taxNo", taxNoList.get(i));
            companyMap.put("name", companyNameList.get(i));
            companyInfos.add(companyMap);
        }

        // The company list is sent as a JSON string, not as a list object.
        paramMap.put("companyInfo", JSON.toJSONString(companyInfos));
        // The entity name serves as billType, entityId and viewPage alike.
        String entityId = dataEntity.getDataEntityType().getName();
        paramMap.put("billType", entityId); // 单据类型
        paramMap.put("billNo", dataEntity.getString("billno")); // 单据编号
        paramMap.put("billId", dataEntity.getPkValue().toString()); // 单据id
        paramMap.put("entityId", entityId); // 实体Id
        paramMap.put("viewPage", entityId); // 表单id
        paramMap.put("invoiceOrgId", invoiceOrgId); // 开票公司id
        paramMap.put("status", String.valueOf(status.getValue())); // 发票状态，跳转页面选择的状态
        Long applierId = null;
        // 实体有申请人字段时取申请人
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }
        logger.info("applierId: {}", applierId);
        // 没有申请人时取当前登录用户
        if (applierId == null || applierId.compareTo(0L) == 0) {
            applierId = RequestContext.get().getCurrUserId();
        }
        paramMap.put("billUser", String.valueOf(applierId)); // 单据用户
        paramMap.put("verifyFlag", "1"); // 发票新增是否需要校验字段

        // There is only ever one InvoiceData per bill, built from its own serialno.
        List<InvoiceData> invoiceDataList = new ArrayList<>(1);
        InvoiceData invoiceData = new InvoiceData();
        String serialNo = dataEntity.getString("serialno");
        invoiceData.setSerialNo(serialNo);
        invoiceData.setIsOffset(dataEntity.getBoolean("offsetexpense"));

        // The offset amount depends on the configured post-back type. With type 2 it is
        // offsetamount plus inoutamount, so 100 and 20 give 120. Type 3 uses taxamount_invoice,
        // and any other value uses offsetamount alone.
        if (ErStdConfig.getPostBackTeype() == 2) { // 抵扣金额加转出金额
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("offsetamount").add(dataEntity.getBigDecimal("inoutamount")));
        } else if (ErStdConfig.getPostBackTeype() == 3) { // 税额
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("taxamount_invoice"));
        } else {
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("offsetamount"));
        }
        invoiceData.setInOutReson(
            ReasonForTransferOut.getReason(dataEntity.getString("reasonfortransferout")));
        invoiceData.setNoDeductionReason(dataEntity.getString("nodeductionreason"));
        invoiceData.setOutAount(dataEntity.getBigDecimal("inoutamount"));
        invoiceData.setInvoiceFrom(dataEntity.getString("invoicefrom"));
        DynamicObject invoiceType = dataEntity.getDynamicObject("invoicetype");
        invoiceData.setInvoiceType(invoiceType == null ? null : invoiceType.getString("number"));
        invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(dataEntity.get("costcompany")));
        // Repeats are always allowed for this request.
        invoiceData.setAllowRepeat(true);
        invoiceDataList.add(invoiceData);
        paramMap.put("invoiceData", invoiceDataList);
        return paramMap;
    }

    /**
     * This returns an empty list unless invoicetype is set and its number is one of the proforma
     * invoice types loaded by InvoiceTypeUtils. Otherwise it returns a single request built from
     * the bill's amounts, parties, country and due date.
     */
    private List<EditInvoiceReqParam> buildEditInvoiceParams(DynamicObject dataEntity) {
        List<EditInvoiceReqParam> reqParams = new ArrayList<>();
        Set<String> proformaInvoiceTypes = InvoiceTypeUtils.loadProformaInvoiceTypes();
        DynamicObject invoiceTypeBd = dataEntity.getDynamicObject("invoicetype");
        if (invoiceTypeBd == null) {
            return reqParams;
        }
        String invoicetypeNum = invoiceTypeBd.getString("number");
        if (!proformaInvoiceTypes.contains(invoicetypeNum)) {
            return reqParams;
        }

        // 1.构造参数
        EditInvoiceReqParam param = new EditInvoiceReqParam();
        String serialNo = dataEntity.getString("serialno");
        DynamicObject currency = dataEntity.getDynamicObject("invoicecurrency");
        // Once the type check passes, invoicecurrency is assumed to be set, because its key and
        // number are read without a null check.
        Long currencyId = (Long) currency.getPkValue();
        String currencyNumber = currency.getString("number");
        BigDecimal totalAmount = dataEntity.getBigDecimal("totalamount");
        BigDecimal invoiceAmount = dataEntity.getBigDecimal("invoicenotaxamount");
        BigDecimal taxAmount = dataEntity.getBigDecimal("taxamount_invoice");
        String buyerName = dataEntity.getString("buyerorgname");
        String makeoutCompName = dataEntity.getString("makeoutcompname");
        String countryStr = dataEntity.getString("countrystr");
        Date dueDate = dataEntity.getDate("expirypaydate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A missing expirypaydate is sent as an empty string. Otherwise it is formatted as
        // yyyy-MM-dd using a formatter created for each call.
        String dueDateStr = dueDate == null ? "" : sdf.format(dueDate);
        param.setSerialNo(serialNo);
        param.setInvoiceType(invoicetypeNum);
        param.setCurrencyId(currencyId);
        param.setCurrencyName(currencyNumber);
        param.setTotalAmount(totalAmount);
        param.setInvoiceAmount(invoiceAmount);
        param.setTotalTaxAmount(taxAmount);
        param.setBuyerName(buyerName);
        param.setSalerName(makeoutCompName);
        param.setCountry(countryStr);
        param.setDueDate(dueDateStr);
        reqParams.add(param);
        return reqParams;
    }
}
