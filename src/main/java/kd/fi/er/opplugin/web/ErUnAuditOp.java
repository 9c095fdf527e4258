/*
 * Reverses the receipt linkage of expense bills when they are unaudited. onPreparePropertys
 * declares the receipt-entry, repayment-entry and total fields that beginOperationTransaction
 * later reads and writes, because the operation loads only declared fields. Inside the
 * transaction, each bill whose first receipt entry is marked manually related has its linked
 * cas_recbill receipts visited. It also has its repayment received amounts and actual received
 * total zeroed, its outstanding total reset to the bill amount, and its status set to A. The
 * consistency callback then runs for all bills, and repayment-receipt rows for the collected
 * receipt ids are deleted in one batch.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.EventualConsistencyUtil;
import kd.fi.er.common.ErBillStatusEnum;

public class ErUnAuditOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // billstatus is overwritten for manually related bills, so it must be loaded.
        e.getFieldKeys().add("billstatus");

        // Of these receipt-entry fields, only ismanualrelated, actrecamt and recbillid are read
        // below.
        e.getFieldKeys().add("recentry.recbillno");
        e.getFieldKeys().add("recentry.payeedate");
        e.getFieldKeys().add("recentry.receivingtype");
        e.getFieldKeys().add("recentry.payeebank");
        e.getFieldKeys().add("recentry.accountbank");
        e.getFieldKeys().add("recentry.reccurrency");
        e.getFieldKeys().add("recentry.recexchangerate");
        e.getFieldKeys().add("recentry.oriactrecamt");
        e.getFieldKeys().add("recentry.actrecamt");
        e.getFieldKeys().add("recentry.recbillid");
        e.getFieldKeys().add("recentry.accountname");
        e.getFieldKeys().add("recentry.ismanualrelated");

        // orirecamount and recamount are zeroed in the transaction, and the repayment amounts are
        // loaded alongside them.
        e.getFieldKeys().add("repaymententry.orirepayamount");
        e.getFieldKeys().add("repaymententry.repayamount");
        e.getFieldKeys().add("repaymententry.orirecamount");
        e.getFieldKeys().add("repaymententry.recamount");

        // amount supplies the new totalnotactrecamt, and both totals are rewritten.
        e.getFieldKeys().add("totalactrecamt");
        e.getFieldKeys().add("totalnotactrecamt");
        e.getFieldKeys().add("amount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object[]> ids = Lists.newArrayList();
        // The flag is reassigned for each bill and read only inside the branch where it was just
        // set, so a bill without receipt entries never uses the previous bill's value.
        boolean ismanualrelated = false;
        for(DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            if(recentryCollectoin != null && !recentryCollectoin.isEmpty()) {
                // The flag comes from the first receipt entry alone and governs every entry of the
                // whole bill.
                ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");

                BigDecimal totalActrecamt = BigDecimal.ZERO;
                if(ismanualrelated) {
                    for (int i = 0; i < recentryCollectoin.size(); i++) {
                        BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                        totalActrecamt = totalActrecamt.add(actrecamt);
                        Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                        // Each receipt is loaded by id from the cache; a missing receipt is
                        // skipped entirely, so it is neither cleared nor queued for deletion.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                        if (dynamicObject != null) {
                            //星空反审核需要清空源单启用
                            if(ErCommonUtils.isXkModeType()){
                                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                                if (entrys != null && !entrys.isEmpty()) {
                                    for (int j = 0; j < entrys.size(); j++) {
                                        entrys.get(j).set("e_sourcebillid", 0);
                                        entrys.get(j).set("e_corebillno", "");
                                        entrys.get(j).set("e_corebilltype", "");
                                        entrys.get(j).set("e_sourcebillentryid", 0);
                                    }
                                }
                                // The cleared receipt is saved at once, one receipt per save call,
                                // inside this operation's transaction.
                                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                            }
                            // Receipts in status D are left out of the batch delete, and every
                            // other status has its repayment-receipt rows removed. Each id goes in
                            // its own one-element array because executeBatch binds one parameter
                            // row per execution.
                            if(!"D".equals(dynamicObject.getString("billstatus"))) {
                                Object[] res = new Object[1];
                                res[0] = recbillid;
                                ids.add(res);
                            }
                        }
                    }

                    DynamicObjectCollection repaymententryCollectoin = dataEntity.getDynamicObjectCollection("repaymententry");

                    if(repaymententryCollectoin != null && !repaymententryCollectoin.isEmpty()) {
                        for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                            repaymententryCollectoin.get(i).set("orirecamount", BigDecimal.ZERO);
                            repaymententryCollectoin.get(i).set("recamount", BigDecimal.ZERO);
                        }
                    }

                    dataEntity.set("totalactrecamt", BigDecimal.ZERO);
                    // Nothing counts as received any more, so the outstanding total becomes the
                    // full amount: amount 500 with 300 received gives totalactrecamt 0 and
                    // totalnotactrecamt 500.
                    BigDecimal totalnotactrecamt = dataEntity.getBigDecimal("amount");
                    dataEntity.set("totalnotactrecamt", totalnotactrecamt);
                    dataEntity.set("billstatus", ErBillStatusEnum.A.toString());
                }
            }
        }

        // This runs for every bill in the batch, manually related or not, after the in-memory
        // changes above.
        EventualConsistencyUtil.invokeCasWhenUnsubmitOrUnaudit(dataEntities);

        // ids only holds receipts of manually related bills
        if(ids != null && !ids.isEmpty()) {
            //删除还款明细
            DB.executeBatch(DBRoute.of("er"), "delete from t_er_repayrecentry where frecbillid = ?", ids);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }
}
