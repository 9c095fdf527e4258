/*
 * Builds the write-back lambda. Each pooled invoice still on the bill claims its pool with the
 * amount this bill uses. Each pool that was on the earlier bill but is no longer referenced gets a
 * release argument.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;

/**
 * 按操作取回写参数的包装：单据已入池的发票各占用其账单池本单所用金额；操作前入池、现已不在单据上的账单池释放
 */
public final class WriteBackArgsWrapperFactory {

    private WriteBackArgsWrapperFactory() {
    }

    public static ArgsWrapper getArgsWrapper(String opType) {
        // The lambda captures opType and stamps it on every argument it builds.
        return (bill, oldBill, invoiceEntries) -> {
            Long billId = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");
            String entityId = bill.getDataEntityType().getName();
            List<BillingWrtieBackArgs> args = new ArrayList<>();
            // The first row seen for a pool wins. Current rows are read first, so a pool still on
            // the bill is never released.
            Set<Long> poolIds = new HashSet<>();
            for (DynamicObject invoice : invoiceEntries) {
                // For example, current rows on pools 10, 10 and 20, with old rows on 20 and 30,
                // give claims for 10 and 20 and a release for 30.
                if (invoice.getBoolean("ispool") && poolIds.add(invoice.getLong("billingpoolid"))) {
                    args.add(new BillingWrtieBackArgs(invoice.getLong("billingpoolid"), billId, billNo, entityId,
                            BillingPoolUtils.getUsedAmount(bill, invoice), opType, false));
                }
            }
            // A null oldBill, as for a bill with no earlier state, releases nothing.
            if (oldBill != null) {
                for (DynamicObject invoice : oldBill.getDynamicObjectCollection("invoiceentry")) {
                    if (invoice.getBoolean("ispool") && poolIds.add(invoice.getLong("billingpoolid"))) {
                        args.add(new BillingWrtieBackArgs(invoice.getLong("billingpoolid"), billId, billNo, entityId, null, opType, true));
                    }
                }
            }
            return args;
        };
    }
}
