/*
 * Writes reimbursement progress back to the travel applications that a travel reimbursement writes
 * off. The application numbers are collected from the writeoffapply rows and the application bills
 * are loaded by number. Status and reimbursement number are set on each bill, and all of them are
 * saved in one update.
 */
package kd.fi.er.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据回写服务
 */
public final class ReverseBillServiceHelper {

    private ReverseBillServiceHelper() {
    }

    /**
     * 差旅报销单回写冲销的出差申请单（writeoffapply.applybillno）：报销状态 reimbursestatus 审核为 2（已报销），
     * 提交或反审核为 1（报销中），其余（撤销、删除）为 0，并记下报销单号 reimbursebillno。
     */
    public static void writeTripreqbillFromTripreimbursebill(DynamicObject tripReimburseBill, boolean isAudit, boolean isSubmit,
                                                             boolean isUnAudit, boolean isDelete) {
        // Blank numbers are skipped and repeats are merged, so each application is loaded once.
        // With no numbers the method returns before any query or save.
        Set<String> billNos = tripReimburseBill.getDynamicObjectCollection("writeoffapply").stream()
                .map(w -> w.getString("applybillno")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        if (billNos.isEmpty()) {
            return;
        }
        // Audit takes priority: isAudit with isSubmit still gives 2. Submit or unaudit give 1, and
        // every other combination gives 0.
        String status = isAudit ? "2" : isSubmit || isUnAudit ? "1" : "0";
        DynamicObject[] tripReqBills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,reimbursestatus,reimbursebillno",
                new QFilter[]{new QFilter("billno", "in", billNos)});
        for (DynamicObject tripReqBill : tripReqBills) {
            tripReqBill.set("reimbursestatus", status);
            // On delete the reimbursement number is cleared. Otherwise the current bill number is
            // written, even when the status is 0.
            tripReqBill.set("reimbursebillno", isDelete ? "" : tripReimburseBill.getString("billno"));
        }
        SaveServiceHelper.update(tripReqBills);
    }
}
