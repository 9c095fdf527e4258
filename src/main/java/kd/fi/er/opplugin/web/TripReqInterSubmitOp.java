/*
 * Runs the submit operation for trip request bills. It loads every field of the bill and registers
 * four validators. Before the transaction it removes trip detail rows whose original amount is
 * null or zero, unless the orientryamount_of_tripreimbill setting is on, and renumbers seq in the
 * rows that remain. Inside the transaction each bill's redundant fields are refreshed through
 * CommonServiceHelper.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.TripDateValidator;
import kd.fi.er.validator.TripReqInterSubmitValidator;
import kd.fi.er.validator.TripReqSubmitValidator;

/**
 * 出差申请单提交
 */
public class TripReqInterSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(TripReqInterSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //加载全部字段，防止部分字段被精简掉
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are appended directly to the list that the event args return, in the order
        // shown.
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new TripReqSubmitValidator()); //差旅申请单提交校验器
        validators.add(new SameCurrencySubmitValidator());
        //业务日期范围校验器
        validators.add(new TripDateValidator());
        validators.add(new TripReqInterSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            //更新冗余字段
            CommonServiceHelper.executeRedundancyField(dynamicObject);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripEntry : tripEntrys) {
                // 行程下面的行程分录
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> entrysIterator = entrys.iterator();
                int index = 1;
                while (entrysIterator.hasNext()) {
                    DynamicObject entry = entrysIterator.next();
                    BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount");
                    // Only orientryamount decides removal. There is no exemption for invoice
                    // numbers or monthly settlement here, and rowseq is not set. Example: with the
                    // setting off, a row with original amount 0 is removed, while a row with 30
                    // stays and gets the next seq.
                    if (!ErStdConfig.getBoolean("orientryamount_of_tripreimbill") && (null == oriEntryAmount || oriEntryAmount.compareTo(BigDecimal.ZERO) == 0)) {
                        // 未开启参数且原币金额为空或0时移除行
                        entrysIterator.remove();
                    } else {
                        // Numbering restarts at 1 for each trip entry.
                        entry.set("seq", index);
                        index++;
                    }
                }
            }
        }
    }

}
