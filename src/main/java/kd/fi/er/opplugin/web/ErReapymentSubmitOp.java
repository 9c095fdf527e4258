/*
 * Submit operation for a repayment bill linked to receipt bills. onPreparePropertys loads the
 * header and receipt-entry fields. beginOperationTransaction acts only in XK mode and only for
 * bills whose first receipt entry is flagged as manually related. For those it stamps this bill's
 * id, number and type onto every entry of each linked cas_recbill and saves that receipt bill.
 * Every bill in the batch is then passed to EventualConsistencyUtil, and onAddValidators registers
 * payerBankCheck.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.EventualConsistencyUtil;

/**
 * 还款单关联收款单提交操作插件
 */
public class ErReapymentSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("applier.name");
        e.getFieldKeys().add("payeraccount");
        e.getFieldKeys().add("buildrelationway");
        e.getFieldKeys().add("amount");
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
        e.getFieldKeys().add("payerbank");
        e.getFieldKeys().add("approveamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Unlike the audit plugin, this one checks XK mode once for the whole batch. It does not
        // touch totals, status or repayment entries.
        if (ErCommonUtils.isXkModeType()) {
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
                if (recentryCollectoin.isEmpty()) {//没有收款分录的不需要处理
                    continue;
                }
                // The first receipt entry's flag decides for the whole bill. Empty lists were
                // skipped just above, so get(0) always finds an element.
                boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
                if (ismanualrelated) {
                    //反写收款单分录上的来源单据信息
                    for (int i = 0; i < recentryCollectoin.size(); i++) {
                        Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                        if (dynamicObject != null) {
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                            if (!entrys.isEmpty()) {
                                for (int j = 0; j < entrys.size(); j++) {
                                    // Every entry of the receipt bill points back to this
                                    // repayment bill, with -1 as the source entry id.
                                    // ErReapymentUnSaveOp resets these same four fields to 0 and
                                    // empty strings.
                                    entrys.get(j).set("e_sourcebillid", dataEntity.getPkValue());
                                    entrys.get(j).set("e_corebillno", dataEntity.getString("billno"));
                                    entrys.get(j).set("e_corebilltype", "er_repaymentbill");
                                    entrys.get(j).set("e_sourcebillentryid", -1);
                                }
                            }
                            // There is one save per linked receipt bill. Ids that load as null are
                            // skipped silently.
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
        // This call sits outside the XK check, so it runs in every mode and for every bill,
        // including ones with no receipt entries.
        EventualConsistencyUtil.invokeCasWhenSubmitOrAudit(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityType = billEntityType.getName();
        ErEntityTypeUtils.getEntityType(entityType);
        //付款银行校验
        e.addValidator(new payerBankCheck());
    }
   
}
