/*
 * Undoes the receipt linkage for repayment bills whose first receipt entry is flagged as manually
 * related. For each such bill, beginOperationTransaction clears the source fields on every entry
 * of each linked cas_recbill. It records the same cleared values per receipt entry id in a map
 * keyed by the bill id. It then removes the bill's receipt entries that carry a receipt id. In XK
 * mode each cleared receipt bill is saved directly. Otherwise the collected maps go to
 * EventualConsistencyUtil.invoke once, after the loop.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.EventualConsistencyUtil;

/**
 * 还款单关联收款单取消保存操作插件
 */
public class ErReapymentUnSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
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
        // Holds one map per handled bill, shaped as id plus an entry list of rows. Only the non-XK
        // path uses it.
        List param = new ArrayList(dataEntities.length);
        boolean isXk = ErCommonUtils.isXkModeType();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            if(recentryCollectoin.isEmpty()){//没有收款分录的不需要处理
                continue;
            }
            boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            if(ismanualrelated){
                Map<String,Object> map = new HashMap(4);
                map.put("id",dataEntity.getPkValue());
                // The map is added to param before its rows exist, so it holds the list by
                // reference and fills as entries are cleared. A bill whose receipts all load as
                // null still adds a map with an empty entry list.
                List list = new ArrayList(recentryCollectoin.size());
                map.put("entry",list);
                param.add(map);
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    //清空收款单分录上的来源单据信息
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                    if(dynamicObject!=null) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                        if (!entrys.isEmpty()) {
                            for (int j = 0; j < entrys.size(); j++) {
                                entrys.get(j).set("e_sourcebillid", 0);
                                entrys.get(j).set("e_corebillno", "");
                                entrys.get(j).set("e_corebilltype", "");
                                entrys.get(j).set("e_sourcebillentryid", 0);

                                // Each row names the receipt entry by its primary key and repeats
                                // the cleared values. This lets the non-XK path carry the same
                                // reset that the XK path saves directly.
                                Map<String, Object> row = new HashMap<>(8);
                                row.put("entryId",entrys.get(j).getPkValue());
                                row.put("e_sourcebillid", 0);
                                row.put("e_corebillno", "");
                                row.put("e_corebilltype", "");
                                row.put("e_sourcebillentryid", 0);
                                list.add(row);
                            }
                        }

                        if (isXk){
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
                // Removal comes after the loop because the loop reads recbillid from these
                // entries. Entries with recbillid 0 stay.
                recentryCollectoin.removeIf(v-> v.getLong("recbillid")!=0);

            }
        }

        // Outside XK mode the cleared values reach the receipt bills only through this call,
        // because the direct save above is skipped.
        if (!ErCommonUtils.isXkModeType()){
            EventualConsistencyUtil.invoke(param);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }
}
