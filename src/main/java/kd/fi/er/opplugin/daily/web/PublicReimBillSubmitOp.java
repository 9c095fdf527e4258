/*
 * Prepares the submit operation of a public reimbursement bill by adding field keys to the load
 * list and then registering seven validators. The framework calls onPreparePropertys before the
 * bills are loaded and onAddValidators before the operation runs. Any field a validator reads has
 * to be in the first list, because the validators see only the bills loaded with those keys.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.CurrencyConsistencyForPayableValidator;
import kd.fi.er.validator.ReimbAccEntryForPayableValidator;
import kd.fi.er.validator.ReimbWrLoanEntryForPayableValidator;
import kd.fi.er.validator.WriteoffPaybillForPayableValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimContractEntryValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimOnWayAmountValidator;
import kd.fi.er.validator.publicbiz.bill.reim.RelationContractAmountValidator;

public class PublicReimBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the list the event returns, which is the list the framework uses to
        // decide which properties to load with each bill.
        List<String> fieldList = e.getFieldKeys();
        // 分录字段
        fieldList.add("accountentry");
        fieldList.add("payeraccount");
        fieldList.add("writeoffmoney");
        fieldList.add("accountentry");
        fieldList.add("loanbillnov1");
        // 收款信息
        fieldList.add("applier");
        fieldList.add("payertype");
        fieldList.add("payername");
        fieldList.add("company");
        // 分录字段
        fieldList.add("contractentry");

        fieldList.add("payamount");// 实付金额

        // Dotted keys name a field inside an entry, here the source bill id and source bill type
        // of each expense entry row.
        fieldList.add("expenseentryentity.wbsrcbillid");
        fieldList.add("expenseentryentity.wbsrcbilltype");
        fieldList.add("expeapprovecurramount");
        fieldList.add("expnonpayamount");
        fieldList.add("contractnonpayamount");

        fieldList.add("contractsid");
        fieldList.add("frameworkcontract");
        fieldList.add("loancontractno");
        fieldList.add("loanprojectno");
        fieldList.add("detailtype");
        fieldList.add("wbsrcbillno");
        fieldList.add("currexpenseamount");
        fieldList.add("wbcuramount");
        fieldList.add("oricontractnonpayamount");

        fieldList.add("accloanamount");

        // These write-off entry keys carry the source bill id, source bill type and loan bill
        // number of every write-off row.
        fieldList.add("writeoffmoney.sourcebillid");
        fieldList.add("writeoffmoney.srcbilltype");
        fieldList.add("writeoffmoney.loanbillnov1");

        fieldList.add("oricontractnotpayamount");
        fieldList.add("contractcanamount");
        fieldList.add("orireceiveamount");
        fieldList.add("contractexpcurrency");
        fieldList.add("contractexpchangerate");
        fieldList.add("contractexpquotetype");
        fieldList.add("contractnotpayamount");
        // The push flag and the currency field of each of the expense, write-off and account
        // entries are loaded here, next to the contract currency, rate and quote type keys above.
        fieldList.add("ispush");
        fieldList.add("expenseentryentity.entrycurrency");
        fieldList.add("writeoffmoney.loancurrency");
        fieldList.add("accountentry.accountcurrency");
        fieldList.add("detailtype");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new ReimbAccEntryForPayableValidator());
        e.addValidator(new ReimbWrLoanEntryForPayableValidator());
        e.addValidator(new RelationContractAmountValidator());
        e.addValidator(new PublicReimOnWayAmountValidator());
        e.addValidator(new PublicReimContractEntryValidator());
        e.addValidator(new WriteoffPaybillForPayableValidator());
        e.addValidator(new CurrencyConsistencyForPayableValidator());
    }
}
