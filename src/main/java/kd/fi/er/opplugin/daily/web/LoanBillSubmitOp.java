/*
 * Submit plugin for loan-type bills: it loads every field, registers six validators, and before
 * the transaction fills in payer information and the unpaid amount on each bill.
 */
package kd.fi.er.opplugin.daily.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.CurrencyConsistencyForPayableValidator;
import kd.fi.er.validator.DailyLoanBillSubmitValidator;
import kd.fi.er.validator.LoanBillSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.PrepayBillSubmitValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimContractEntryValidator;

public class LoanBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded so that the whole bill is available to the validators and to the
        // helpers in beforeExecuteOperationTransaction.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new LoanBillSubmitValidator());
        e.addValidator(new PrepayBillSubmitValidator());
        e.addValidator(new DailyLoanBillSubmitValidator());
        e.addValidator(new PublicReimContractEntryValidator());
        e.addValidator(new PayeraccountSubmitValidator());
        e.addValidator(new CurrencyConsistencyForPayableValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        // Payer department and company are set first, then the unpaid amount is computed; both
        // change the bill in memory before the operation's transaction.
        for (DynamicObject d : objects){
            // 设置付款信息
            CommonServiceHelper.handlePayerDeptAndCompInfo(d);
            // 计算未付金额
            PublicBillUtil.calNonpayAmount(d);
        }
    }

}
