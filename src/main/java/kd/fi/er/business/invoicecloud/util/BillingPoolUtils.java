/*
 * Creates and reads billing-pool records (er_billingpool). createPoolDynamicOb builds a pool from
 * a PoolGenerateModel head, saves it, and for invoice-cloud invoices reports the new pool to the
 * invoice cloud through InvoiceSwitchService before it returns a PoolResultModel. getUsedAmount
 * works out how much of an invoice a bill uses, splitting multi-reimbursement invoices by their
 * related expense rows.
 */
package kd.fi.er.business.invoicecloud.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

/**
 * 开票池（er_billingpool）
 */
public final class BillingPoolUtils {

    private BillingPoolUtils() {
    }

    /**
     * 按 id 加载仍存在的开票池及其关联单据分录。
     */
    public static DynamicObject[] queryBillingPoolByIds(List<Long> ids) {
        // Only id, serialno and the voucherentity relbillid and entityid fields are loaded, so
        // other fields of the result are unavailable; ids with no record simply do not appear.
        return BusinessDataServiceHelper.load("er_billingpool", "id,serialno,voucherentity.relbillid,voucherentity.entityid",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 生成账单池并保存，报销状态为 opType；来自发票云的发票在发票云关联到该账单池（提交为已提交，其余为已审核），
     * 发票云拒绝时为失败。
     */
    public static PoolResultModel createPoolDynamicOb(PoolGenerateModel model, String opType) {
        PoolHeadModel head = model.getPoolHeadModel();
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
        // billno and serialno both take the invoice serial number, so the pool number matches the
        // invoice it stands for.
        pool.set("billno", head.getSerialNo());
        pool.set("serialno", head.getSerialNo());
        pool.set("invoiceno", head.getInvoiceNo());
        pool.set("invoicedate", head.getInvoiceDate());
        pool.set("costcompany", head.getCostCompanyId());
        pool.set("invoicefrom", head.getInvoiceFrom());
        pool.set("ismutilreimburse", head.isMutilReimburse());
        pool.set("oribalanceamount", head.getOriBalanceAmount());
        pool.set("oriusedamount", head.getOriUsedAmount());
        // The reimbursement status is the operation type itself, e.g. "submit".
        pool.set("reimstatus", opType);
        // Saved first so the pool has a primary key for the billId sent below; nothing here
        // removes the saved pool if the cloud call then fails.
        SaveServiceHelper.save(new DynamicObject[]{pool});
        // Only invoices whose source is the invoice cloud ("1") are reported; manual and email
        // invoices return success right after saving.
        if (InvoiceFrom.InvoiceCloud.equalsFrom(head.getInvoiceFrom())) {
            Map<String, Object> param = new HashMap<>();
            param.put("fireKey", opType);
            param.put("billType", "er_billingpool");
            param.put("entityId", "er_billingpool");
            param.put("billId", pool.getPkValue().toString());
            param.put("billNo", pool.getString("billno"));
            // "submit" maps to the submitted status, and any other opType, e.g. "audit", maps to
            // audited; the value is sent as a String.
            param.put("status", String.valueOf(("submit".equals(opType) ? InvoiceStatusEnum.submitted : InvoiceStatusEnum.audited).getValue()));
            // Each pool stands for a single invoice, identified to the cloud by its serial number.
            param.put("invoiceData", Collections.singletonList(Collections.singletonMap("serialNo", head.getSerialNo())));
            UpdateInvoiceStatusRespParam response = InvoiceSwitchService.getInstanceService().updateInvoiceStatus(pool, param);
            // On a non-"0000" code, the result carries the serial number and the cloud's
            // description.
            if (!response.isSuccess()) {
                return PoolResultModel.fail(String.format("发票%s生成账单池失败：%s", head.getSerialNo(), response.getDescription()));
            }
        }
        // One relation links the source bill and entry to the new pool's id, number and cost
        // company; the pk is cast to Long.
        return PoolResultModel.success(Collections.singletonList(new PoolRelation(model.getBillId(), model.getEntryId(),
                (Long) pool.getPkValue(), pool.getString("billno"), head.getCostCompanyId())));
    }

    /**
     * 单据所用发票金额：多次报销的发票为与其关联的费用行审批金额之和，其余（或无关联费用行）为价税合计。
     */
    public static BigDecimal getUsedAmount(DynamicObject bill, DynamicObject invoice) {
        // An invoice not marked for multiple reimbursement is used in full, i.e. its totalamount.
        if (!invoice.getBoolean("ismutilreimburse")) {
            return invoice.getBigDecimal("totalamount");
        }
        InvoiceBillMappingType type = ErEntityTypeUtils.getInvoiceMappingType(bill);
        // The bill's invoice relations are grouped by invoice and looked up by this invoice's pk;
        // type supplies the entry and amount field names.
        InvoiceRelation relation = InvoiceUtils2.getAllInvoiceRelationGroup(bill, RelationMainView.VIEW_INVOICE, type).get(invoice.getPkValue());
        // An invoice with no relation falls back to its full totalamount.
        if (relation == null) {
            return invoice.getBigDecimal("totalamount");
        }
        // Adds the approved amounts of the expense rows linked to this invoice; e.g. linked rows
        // of 300 and 200 and an unlinked one of 150 give 500. If a relation exists but none of its
        // ids match a row, the result is 0, not totalamount.
        return bill.getDynamicObjectCollection(type.expenseEntryKey).stream()
                .filter(expense -> relation.getOtherViewIds().contains(expense.getPkValue()))
                .map(expense -> expense.getBigDecimal(type.approveAmountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
