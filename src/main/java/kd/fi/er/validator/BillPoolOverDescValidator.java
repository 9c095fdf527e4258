/*
 * For each invoice row marked as pool-sourced, loads its pool record and compares the invoice
 * total with the remaining balance. One error is raised per offending invoice.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 来自发票池的发票，报销金额不得超出其在发票池（er_billingpool）的可报销余额
 */
public class BillPoolOverDescValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject invoice : dataEntity.getDataEntity().getDynamicObjectCollection("invoiceentry")) {
                // Invoices not from the pool are skipped and trigger no load.
                if (!invoice.getBoolean("ispool")) {
                    continue;
                }
                DynamicObject pool = BusinessDataServiceHelper.loadSingleFromCache(invoice.get("billingpoolid"), "er_billingpool");
                // A missing pool record gives a balance of zero, so any positive total fails. For
                // example, 1000 available minus 300 used leaves 700.
                BigDecimal balance = pool == null ? BigDecimal.ZERO
                        : pool.getBigDecimal("oribalanceamount").subtract(pool.getBigDecimal("oriusedamount"));
                // Only a strictly greater total fails. With a balance of 700, a total of 700
                // passes and 800 fails.
                if (invoice.getBigDecimal("totalamount").compareTo(balance) > 0) {
                    addErrorMessage(dataEntity, String.format("发票%s超出发票池可报销余额%s。", invoice.getString("invoiceno"), balance.toPlainString()));
                }
            }
        }
    }
}
