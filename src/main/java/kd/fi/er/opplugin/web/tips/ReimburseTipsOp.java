/*
 * Enforces that each tips bill has at least one tips-info row, and after the operation commits it
 * resets the first-login flag for every page named in those rows. onPreparePropertys loads the
 * entry and its billtype field. The validator reads the entry to reject bills with no rows.
 * afterExecuteOperationTransaction reads billtype to pick which bos_devp_firstlogin records to
 * reset.
 */
package kd.fi.er.opplugin.web.tips;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作完成后，更新相关页面的用户“首次登录”标识
 */
public class ReimburseTipsOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entry and its billtype field must both be requested, or the billtype read after the
        // transaction may not be loaded.
        e.getFieldKeys().add("tipsinfoentry");
        e.getFieldKeys().add("tipsinfoentry.billtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = getDataEntities();
                if (extendedDataEntities == null) return;
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();

                    // 检验单据是否填写提示信息
                    DynamicObjectCollection tipsInfo = dataEntity.getDynamicObjectCollection("tipsinfoentry");
                    // A missing entry and an empty entry are treated alike, and the message asks
                    // for the first row to be filled.
                    if (tipsInfo == null || tipsInfo.isEmpty()) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“提示信息”第1行:“单据”“提示内容”。",
                                "ReimburseTipsOp_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only delegates to the parent; the flag reset happens after commit in
        // afterExecuteOperationTransaction, not inside the transaction.
        super.endOperationTransaction(e);
    }

    /**
     * 事务提交后，将用户对应页面的“首次登录”标识置为“0”
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills, return before building an empty page filter and running a pointless load.
        if (dataEntities.length == 0) {
            return;
        }

        // 单据集合
        Set<String> billTypes = Arrays.stream(dataEntities)
                .flatMap(bill -> bill.getDynamicObjectCollection("tipsinfoentry").stream())
                .map(r -> r.getString("billtype")).collect(Collectors.toSet());

        // 差旅报销单：同时更新移动端页面标识
        if (billTypes.contains("er_tripreimbill_grid")) {
            // The stream collects distinct billtype values across all rows of all bills, so two
            // bills both listing er_tripreimbill_grid give one entry, and the mobile page id is
            // added alongside it.
            billTypes.add("er_tripreim_grid_mb");
        }

        // Matches first-login records of every user whose pageid is one of the collected bill
        // types; only isfirstlogin is requested in the load.
        QFilter formIdFilter = new QFilter("pageid", "in", billTypes);
        DynamicObject[] usersFirstLoginInfo = BusinessDataServiceHelper.load("bos_devp_firstlogin", "isfirstlogin", new QFilter[]{formIdFilter});
        if (usersFirstLoginInfo != null && usersFirstLoginInfo.length != 0) {
            // The flags are only changed in memory here; the single save call after it writes all
            // of them, and nothing is saved when no record matched.
            Arrays.stream(usersFirstLoginInfo).parallel().forEach(user -> user.set("isfirstlogin", "0"));
            SaveServiceHelper.save(usersFirstLoginInfo);
        }
    }
}
