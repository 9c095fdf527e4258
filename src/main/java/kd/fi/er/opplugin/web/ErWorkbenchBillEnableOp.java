/*
 * Propagates enable and disable operations from workbench bill records to their
 * er_workbench_setting rows. onPreparePropertys loads all fields so the billentity reference is
 * available. Inside the transaction, the primary keys of the referenced bill entities are
 * gathered, matching settings are looked up by formid, and the same operation key is invoked on
 * them locally. Any other operation key does nothing.
 */
package kd.fi.er.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

public class ErWorkbenchBillEnableOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ErWorkbenchBillEnableOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (this.operateMeta != null) {
            String key = (String) this.operateMeta.get("key");
            // Records with no billentity are dropped, so only bound records contribute a form id.
            if (Arrays.asList(new String[]{"enable", "disable"}).contains(key)) {
                List entityIds = Arrays.stream(e.getDataEntities()).filter(m -> m.get("billentity") != null)
                        .map(m -> ((DynamicObject) m.get("billentity")).getPkValue()).collect(Collectors.toList());
                this.applyToSettings(entityIds, key);
            }
        }

    }

    // Applies the same operation to the workbench settings of the given bill entities
    private void applyToSettings(List entityIds, String opKey) {
        // Only the setting ids are queried, since the operation is invoked by primary key.
        DynamicObjectCollection settings = QueryServiceHelper.query("er_workbench_setting",
                "id", new QFilter[]{new QFilter("formid", "in", entityIds)});
        Object[] ids = settings.stream().map(m -> m.get("id")).toArray();

        // A failed sub-operation is logged as a warning and not rethrown, so the outer enable or
        // disable carries on.
        try {
            ErOperationServiceHelper.localInvokeOperation(opKey, "er_workbench_setting", ids, OperateOption.create());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }

    }
}
