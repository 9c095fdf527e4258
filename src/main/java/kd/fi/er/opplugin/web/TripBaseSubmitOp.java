/*
 * The platform calls these hooks in its operation order: field preparation, then validator
 * registration, then the pre-transaction step. Fields added here are therefore loaded before the
 * validator and the redundancy update read the bill.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.validator.SensetiveFieldSubmitValidator;

/**
 * 差旅报销单保存、提交操作基类：加载订单校验与冗余字段用到的字段，注册敏感字段校验，事务前刷新行程冗余字段。
 */
public class TripBaseSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The platform's field list is changed in place. A key left out here is not loaded onto
        // the data entities, so downstream readers would not see it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("company");
        fieldKeys.add("comment");
        // The entry keys tripentry and entryentity are added alongside their fields, which are
        // listed below.
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("ordernum");
        fieldKeys.add("orderentry");
        fieldKeys.add("ordernumber");
        fieldKeys.add("from");
        fieldKeys.add("to");
        fieldKeys.add("vehicle");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is registered each time the operation builds its validators.
        e.addValidator(new SensetiveFieldSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each bill in the operation is processed in turn before the save transaction opens.
        for (DynamicObject bill : e.getDataEntities()) {
            CommonServiceHelper.executeRedundancyField(bill);
        }
    }
}
