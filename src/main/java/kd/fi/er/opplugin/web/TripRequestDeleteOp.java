/*
 * Runs the delete operation for trip request bills. It loads ischange, billno and company and
 * registers a nested validator that can refuse deletion for two reasons. The first is that a
 * change bill belongs to a company whose system parameter forbids deleting change bills. The
 * second is that any er_allorderbill row names the bill's number as its oabillnum.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * <h1>差旅申请单删除操作插件</h1>
 */
public class TripRequestDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> preparePropertys = e.getFieldKeys();
        preparePropertys.add("ischange");
        preparePropertys.add("billno");
        preparePropertys.add("company");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 变更申请单及已有商旅订单的申请单不允许删除
        e.addValidator(new DeleteOpForTripChangeValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    /**
     * <h2>差旅申请变更单删除校验器</h2>
     */
    private static class DeleteOpForTripChangeValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = getDataEntities();

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject reqbill = dataEntity.getDataEntity();
                //组织
                DynamicObject company = reqbill.getDynamicObject("company");
                //差旅申请变更单标识
                boolean isChange = reqbill.getBoolean("ischange");
                //判断根据配置是否不能删除变更申请单
                if (isChange && company != null) {
                    // A true value from getTripChangeDelete for the company's primary key means
                    // the change bill must not be deleted.
                    if (SystemParamterUtil.getTripChangeDelete(ErCommonUtils.getPk(company))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已变更的出差申请单不允许删除。", "TripRequestDeleteOp_1", "fi-er-opplugin",
                                new Object[]{}));
                    }
                }
                // 校验商旅订单是否存在
                QFilter[] filters = {
                        new QFilter("oabillnum", "=", reqbill.getString("billno"))
                };
                if (QueryServiceHelper.exists("er_allorderbill", filters)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已存在商旅订单不允许删除。", "TripRequestDeleteOp_0", "fi-er-opplugin",
                            new Object[]{}));
                }
            }
        }
    }
}
