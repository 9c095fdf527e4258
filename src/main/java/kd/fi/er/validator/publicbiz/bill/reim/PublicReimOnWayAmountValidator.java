/*
 * For each linked contract, gets the receive amounts of other bills of the same entity in status B
 * or C that link the same contract. It rejects the bill when its own receive amount plus that
 * in-transit amount exceeds the contract's unpaid amount. Each contract row costs one query.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 在途金额校验：同一合同上其他已提交、已审核（未付款）单据的收款金额为在途金额，
 * 本次收款金额加在途金额不能超出合同未付金额（原币）
 */
public class PublicReimOnWayAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (DynamicObject contract : bill.getDynamicObjectCollection("contractentry")) {
                long contractId = contract.getLong("contractsid");
                // A row with no contract has nothing to check.
                if (contractId == 0L) {
                    continue;
                }
                // The bill's own id is excluded so its saved amount is not counted together with
                // its current one.
                QFilter filter = new QFilter("contractentry.contractsid", "=", contractId)
                        .and(new QFilter("billstatus", "in", new String[]{"B", "C"}))
                        .and(new QFilter("id", "!=", bill.getPkValue()));
                // The query selects the receive amount of each matching entry row, and
                // getEntryAmount turns those rows into the single in-transit amount compared
                // below.
                BigDecimal onWay = AmountUtils.getEntryAmount(QueryServiceHelper.query(getEntityKey(),
                        "contractentry.orireceiveamount as orireceiveamount", new QFilter[]{filter}), "orireceiveamount");
                // For example, with 1000 unpaid and 600 in transit, a receive amount of 500 gives
                // 1100 and fails, while 400 gives exactly 1000 and passes.
                if (contract.getBigDecimal("orireceiveamount").add(onWay).compareTo(contract.getBigDecimal("oricontractnotpayamount")) > 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联合同%1$s的本次收款金额加在途金额%2$s超出合同未付金额%3$s。",
                            "PublicReimOnWayAmountValidator_0", "fi-er-opplugin", contract.getString("loancontractno"),
                            onWay.toPlainString(), contract.getBigDecimal("oricontractnotpayamount").toPlainString()));
                }
            }
        }
    }
}
