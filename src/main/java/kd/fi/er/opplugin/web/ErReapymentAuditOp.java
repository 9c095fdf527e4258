/*
 * Audit operation for a repayment bill linked to receipt bills. onPreparePropertys loads the
 * header, receipt-entry and repayment-entry fields that the transaction step reads or writes.
 * beginOperationTransaction only handles bills whose first receipt entry is flagged as manually
 * related. For those it sums the entries' actrecamt into totalactrecamt, zeroes totalnotactrecamt,
 * sets billstatus to G and copies each repayment entry's repay amounts into its received amounts.
 * In XK mode it also stamps this bill's id and number onto every entry of each linked cas_recbill.
 * All bills, handled or not, then go to EventualConsistencyUtil. InnerValidator stops bills that
 * must be linked to a receipt but have none.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.EventualConsistencyUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 还款单关联收款单审核操作插件
 */
public class ErReapymentAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key below is read or written by beginOperationTransaction, so any new field used
        // there belongs in this list.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("recentry.recbillno");//收款单编号
        e.getFieldKeys().add("recentry.payeedate");// 汇款日期
        e.getFieldKeys().add("recentry.receivingtype");// 收付款类型
        e.getFieldKeys().add("recentry.payeebank");// 本方银行
        e.getFieldKeys().add("recentry.accountbank");// 本方银行账号
        e.getFieldKeys().add("recentry.reccurrency");// 收款币别
        e.getFieldKeys().add("recentry.recexchangerate");// 汇率
        e.getFieldKeys().add("recentry.oriactrecamt");// 原币本次收款金额
        e.getFieldKeys().add("recentry.actrecamt");//本次收款金额
        e.getFieldKeys().add("recentry.recbillid");//收款单ID
        e.getFieldKeys().add("recentry.accountname");//本方账号名称
        e.getFieldKeys().add("recentry.ismanualrelated");//是否手动关联

        e.getFieldKeys().add("repaymententry.orirepayamount");
        e.getFieldKeys().add("repaymententry.repayamount");
        e.getFieldKeys().add("repaymententry.orirecamount");
        e.getFieldKeys().add("repaymententry.recamount");

        e.getFieldKeys().add("totalactrecamt");
        e.getFieldKeys().add("totalnotactrecamt");



    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            if(recentryCollectoin.isEmpty()){//没有收款分录的不需要处理
                continue;
            }
            BigDecimal totalActrecamt = BigDecimal.ZERO;
            // Only the first entry's flag is read. It decides, for the whole bill, whether the
            // totals, the status and the repayment entries are rewritten.
            boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            if(ismanualrelated){
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    // Example: entries with actrecamt 300 and 200 give totalactrecamt 500.
                    // totalnotactrecamt is then set to 0 regardless of the sum.
                    BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                    totalActrecamt = totalActrecamt.add(actrecamt);

                    //反写收款单分录上的来源单据信息
                    if (ErCommonUtils.isXkModeType()) {
                        Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                        if (dynamicObject != null) {
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                            if (!entrys.isEmpty()) {
                                for (int j = 0; j < entrys.size(); j++) {
                                    entrys.get(j).set("e_sourcebillid", dataEntity.getPkValue());
                                    entrys.get(j).set("e_corebillno", dataEntity.getString("billno"));
                                    entrys.get(j).set("e_corebilltype", "er_repaymentbill");
                                    entrys.get(j).set("e_sourcebillentryid", -1);
                                }
                            }
                            // Each receipt bill is saved right after its entries are stamped, with
                            // one save per linked receipt. A receipt id that loads as null is
                            // skipped without error.
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
                dataEntity.set("totalactrecamt", totalActrecamt);
                dataEntity.set("totalnotactrecamt", BigDecimal.ZERO);
                // The status is set before the consistency call below, which receives these same
                // objects and so sees the bill with G.
                dataEntity.set("billstatus", ErBillStatusEnum.G.toString());


                DynamicObjectCollection repaymententryCollectoin = dataEntity.getDynamicObjectCollection("repaymententry");
                if(!repaymententryCollectoin.isEmpty()){
                    for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                        BigDecimal orirepayamount = repaymententryCollectoin.get(i).getBigDecimal("orirepayamount");
                        BigDecimal repayamount = repaymententryCollectoin.get(i).getBigDecimal("repayamount");
                        // Each repayment row's received amounts are made equal to its repay
                        // amounts, in both original and local currency.
                        repaymententryCollectoin.get(i).set("orirecamount",orirepayamount);
                        repaymententryCollectoin.get(i).set("recamount",repayamount);
                    }
                }

            }
        }
        // Runs for every bill in the batch, including those skipped above for having no receipt
        // entries or no manual flag.
        EventualConsistencyUtil.invokeCasWhenSubmitOrAudit(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InnerValidator());
    }
    /**
     * Rejects a bill when the company's system parameter requires repayments to be linked to
     * receipts and the receipt entry list is empty. When the parameter is off, an empty list
     * passes.
     */
    static class InnerValidator extends AbstractValidator {
        public InnerValidator() {
        }

        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntitys = getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : dataEntitys) {
                Long companyId = ErCommonUtils.getPk(extendedDataEntity.getDataEntity().get("company"));
                DynamicObjectCollection recentryCollectoin = extendedDataEntity.getDataEntity().getDynamicObjectCollection("recentry");
                if(SystemParamterUtil.getRepayRelateReceive(companyId) && recentryCollectoin.isEmpty()){//要求关联收款单但未关联
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("还款单未关联收款单，请先关联收款单。", "ErRepayMentBillPlugin_5",
                                    "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }
}
