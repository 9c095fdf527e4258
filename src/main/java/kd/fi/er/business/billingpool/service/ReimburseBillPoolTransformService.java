/*
 * Maps each invoice row of a reimbursement bill to one PoolGenerateModel. Each model carries the
 * bill's pk, number and entity name, the invoice row's pk and a PoolHeadModel. Header values come
 * from the invoice row, except the cost company, which comes from the bill, and the used amount,
 * which BillingPoolUtils.getUsedAmount derives from the bill and the row.
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

/**
 * 报销单的发票分录转为账单池：一行发票一张账单池，可报销金额为价税合计，已报销金额为本单所用
 */
public class ReimburseBillPoolTransformService implements BillingPoolTransformService<DynamicObject> {

    private final DynamicObject bill;

    public ReimburseBillPoolTransformService(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public List<PoolGenerateModel> transform(List<DynamicObject> invoices) {
        // The output keeps the input order with one model per row; an empty input gives an empty
        // list.
        List<PoolGenerateModel> models = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            PoolHeadModel head = new PoolHeadModel();
            head.setSerialNo(invoice.getString("serialno"));
            head.setInvoiceNo(invoice.getString("invoiceno"));
            head.setInvoiceDate(invoice.getDate("invoicedate"));
            // Every model from one bill gets the same cost company.
            head.setCostCompanyId(ErCommonUtils.getPk(bill.getDynamicObject("costcompany")));
            head.setInvoiceFrom(invoice.getString("invoicefrom"));
            head.setMutilReimburse(invoice.getBoolean("ismutilreimburse"));
            // The pool's balance starts as the invoice's totalamount.
            head.setOriBalanceAmount(invoice.getBigDecimal("totalamount"));
            head.setOriUsedAmount(BillingPoolUtils.getUsedAmount(bill, invoice));
            // Both pks are cast to Long, so the bill and invoice rows must have long keys.
            models.add(new PoolGenerateModel((Long) bill.getPkValue(), bill.getString("billno"),
                    bill.getDataEntityType().getName(), (Long) invoice.getPkValue(), head));
        }
        return models;
    }
}
