/*
 * Rejects bills whose rows use more than one currency when the bill's company has payable
 * integration enabled. validate skips bills with no company or with that setting off, then
 * dispatches by entity type. Prepayment bills compare expense-detail and payee currencies. Public
 * reimbursement bills also include loan write-off rows. Other bill types are not checked. Each
 * checker gathers currency ids into a set and adds a single error when the set holds more than one
 * id.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 功能描述：启用与应付集成，一张单据的“币别”必须一致
 */
public class CurrencyConsistencyForPayableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // company_id is read as a long and boxed; an unset company reads as 0, which the next
            // check treats as "skip".
            Long companyId = bill.getLong("company_id");

            // 未设置公司时跳过校验
            if (companyId == 0L) {
                continue;
            }

            // 判断是否启用与应付集成，若未启用跳过校验
            boolean isEnablePushFinapbill = SystemParamterUtil.isEnablePushFinapbill(companyId);
            // The integration setting is looked up per company, so bills of different companies in
            // one batch can be treated differently.
            if (!isEnablePushFinapbill) {
                continue;
            }

            // 校验币别
            String entityName = bill.getDataEntityType().getName();
            // Only prepayment and public reimbursement bills are checked; any other entity type
            // falls through and passes.
            if (ErEntityTypeUtils.isPrePayBill(entityName)) {
                // 预付单：费用明细、收款信息的币别
                validatePrepayBill(dataEntity, bill);
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                // 对公报销单：费用明细、冲借款、收款信息的币别
                validatePublicReimBill(dataEntity, bill);
            }
        }
    }

    /**
     * 预付单：费用明细、收款信息的币别
     */
    private void validatePrepayBill(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // 币别类型不能存在多种
        Set<Long> currencyIds = new HashSet<>();

        // 费用明细
        DynamicObjectCollection expEntries = bill.getDynamicObjectCollection("expenseentryentity");
        // A missing entry collection adds nothing, so a bill with only payee rows is judged on
        // those alone.
        if (expEntries != null) {
            for (DynamicObject entry : expEntries) {
                DynamicObject currency = entry.getDynamicObject("entrycurrency");
                // Rows without a currency are ignored, so a blank currency never counts as a
                // mismatch.
                if (currency != null) {
                    // The set keeps distinct ids only: three CNY expense rows plus one CNY payee
                    // row give size 1 and pass; a USD payee row would make it 2.
                    currencyIds.add(currency.getLong("id"));
                }
            }
        }

        // 收款信息
        DynamicObjectCollection accEntries = bill.getDynamicObjectCollection("accountentry");
        if (accEntries != null) {
            for (DynamicObject entry : accEntries) {
                DynamicObject currency = entry.getDynamicObject("accountcurrency");
                if (currency != null) {
                    currencyIds.add(currency.getLong("id"));
                }
            }
        }

        // However many currencies are mixed, each bill gets exactly one message.
        if (currencyIds.size() > 1) {
            addErrorMessage(dataEntity, ResManager.loadKDString("与应付集成时，币种必须一致。", "CurrencyConsistencyForPayableValidator_0", "fi-er-opplugin", new Object[0]));
        }
    }

    /**
     * 对公报销单：费用明细、冲借款、收款信息的币别
     */
    private void validatePublicReimBill(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // 币别类型不能存在多种
        Set<Long> currencyIds = new HashSet<>();

        // 费用明细
        DynamicObjectCollection expEntries = bill.getDynamicObjectCollection("expenseentryentity");
        if (expEntries != null) {
            for (DynamicObject entry : expEntries) {
                DynamicObject currency = entry.getDynamicObject("entrycurrency");
                if (currency != null) {
                    currencyIds.add(currency.getLong("id"));
                }
            }
        }

        // 冲借款
        DynamicObjectCollection writeoffEntries = bill.getDynamicObjectCollection("writeoffmoney");
        // Write-off rows count too: expenses in CNY and a write-off in USD give two ids and fail,
        // even with no payee rows.
        if (writeoffEntries != null) {
            for (DynamicObject entry : writeoffEntries) {
                DynamicObject currency = entry.getDynamicObject("loancurrency");
                if (currency != null) {
                    currencyIds.add(currency.getLong("id"));
                }
            }
        }

        // 收款信息
        DynamicObjectCollection accEntries = bill.getDynamicObjectCollection("accountentry");
        if (accEntries != null) {
            for (DynamicObject entry : accEntries) {
                DynamicObject currency = entry.getDynamicObject("accountcurrency");
                if (currency != null) {
                    currencyIds.add(currency.getLong("id"));
                }
            }
        }

        // The size check runs once after all three entries are gathered, so a mismatch between any
        // two entries is caught.
        if (currencyIds.size() > 1) {
            addErrorMessage(dataEntity, ResManager.loadKDString("与应付集成时，币种必须一致。", "CurrencyConsistencyForPayableValidator_0", "fi-er-opplugin", new Object[0]));
        }
    }
}
