/*
 * Identifies expense bill kinds by comparing an entity identifier against fixed names. It also
 * maps daily reimbursement, loan and prepay bills to their invoice mapping and looks up the
 * matching EntityTypeEnum constant. Each isX check calls equals on the literal, so a null name
 * gives false rather than an exception. The DynamicObject overload of getInvoiceMappingType reads
 * the name from the bill's data entity type and then follows the string path.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 费用核算单据类型判断（按实体标识）
 */
public final class ErEntityTypeUtils {

    private ErEntityTypeUtils() {
    }

    /**
     * 日常报销单 er_dailyreimbursebill
     */
    public static boolean isDailyReimburseBill(String entityName) {
        return "er_dailyreimbursebill".equals(entityName);
    }

    /**
     * 差旅报销单 er_tripreimbursebill
     */
    public static boolean isTripReimburseBill(String entityName) {
        // This is an exact, case-sensitive match. The card-grid form er_tripreimburse_cardgrid is
        // a different name, so it gives false here and is tested by isCardGridTripReimburseBill.
        return "er_tripreimbursebill".equals(entityName);
    }

    /**
     * 差旅报销单（行程卡片） er_tripreimburse_cardgrid
     */
    public static boolean isCardGridTripReimburseBill(String entityName) {
        return "er_tripreimburse_cardgrid".equals(entityName);
    }

    /**
     * 对公报销单 er_publicreimbursebill
     */
    public static boolean isPublicReimburseBill(String entityName) {
        return "er_publicreimbursebill".equals(entityName);
    }

    /**
     * 付款申请单 er_applypaybill
     */
    public static boolean isApplyPayBill(String entityName) {
        return "er_applypaybill".equals(entityName);
    }

    /**
     * 出差申请单 er_tripreqbill
     */
    public static boolean isTripReqBill(String entityName) {
        return "er_tripreqbill".equals(entityName);
    }

    /**
     * 出差申请单（行程） er_tripreqbill_inter
     */
    public static boolean isTripReqBillInter(String entityName) {
        // er_tripreqbill_inter does not satisfy isTripReqBill, so callers that accept both kinds
        // must test both.
        return "er_tripreqbill_inter".equals(entityName);
    }

    /**
     * 借款单 er_dailyloanbill
     */
    public static boolean isDailyLoanBill(String entityName) {
        return "er_dailyloanbill".equals(entityName);
    }

    /**
     * 预付单 er_prepaybill
     */
    public static boolean isPrePayBill(String entityName) {
        return "er_prepaybill".equals(entityName);
    }

    /**
     * 费用申请单 er_dailyapplybill
     */
    public static boolean isDailyApplyBill(String entityName) {
        return "er_dailyapplybill".equals(entityName);
    }

    /**
     * 用车申请单 er_dailyvehiclebill
     */
    public static boolean isDailyVehicleBill(String entityName) {
        return "er_dailyvehiclebill".equals(entityName);
    }

    /**
     * 还款单 er_repaymentbill
     */
    public static boolean isRepaymentBill(String entityName) {
        return "er_repaymentbill".equals(entityName);
    }

    /**
     * 费用分摊单 er_expensesharebill
     */
    public static boolean isShareBill(String entityName) {
        return "er_expensesharebill".equals(entityName);
    }

    /**
     * 单据的发票映射：日常报销单、借款单、预付单；其他单据为 null
     */
    public static InvoiceBillMappingType getInvoiceMappingType(String entityName) {
        if (isDailyReimburseBill(entityName)) {
            // Daily reimbursement gets its dedicated mapping, while loan and prepay bills share a
            // costcompany mapping that is built new on each call.
            return DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
        }
        // Every other name, public and trip reimbursement included, gives null, so callers must
        // handle a missing mapping.
        return isDailyLoanBill(entityName) || isPrePayBill(entityName) ? new InvoiceBillMappingType("costcompany") : null;
    }

    /**
     * 实体标识对应的单据类型，没有对应为 null
     */
    public static EntityTypeEnum getEntityType(String entityName) {
        // A linear scan in declaration order. A null name makes every equals call false and yields
        // null, and names without a constant, such as er_repaymentbill, also give null.
        for (EntityTypeEnum type : EntityTypeEnum.values()) {
            if (type.getEntityId().equals(entityName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 费用记录单 er_expenserecord
     */
    public static boolean isExpenseRecordBill(String entityName) {
        return "er_expenserecord".equals(entityName);
    }

    public static InvoiceBillMappingType getInvoiceMappingType(DynamicObject bill) {
        // Takes the name from the bill's data entity type, so an er_dailyloanbill bill gets the
        // costcompany mapping.
        return getInvoiceMappingType(bill.getDataEntityType().getName());
    }

    /** 项目申请单 er_applyprojectbill */
    public static boolean isApplyProjectBill(String entityName) {
        return "er_applyprojectbill".equals(entityName);
    }

    /** 费用预估单 er_costestimatebill */
    public static boolean isCostEstimateBill(String entityName) {
        return "er_costestimatebill".equals(entityName);
    }

    /** 预提单 er_withholdingbill */
    public static boolean isWithholdingBill(String entityName) {
        return "er_withholdingbill".equals(entityName);
    }

    /** 合同单 er_contractbill */
    public static boolean isContractBill(String entityName) {
        return "er_contractbill".equals(entityName);
    }
}
