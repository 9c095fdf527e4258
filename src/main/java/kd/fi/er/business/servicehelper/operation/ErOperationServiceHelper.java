/*
 * Runs a named operation on bills through OperationServiceHelper. The bills are given either as an
 * entity id with primary keys or as loaded data entities, and the operation result is returned to
 * the caller.
 */
package kd.fi.er.business.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 费用核算操作服务：在本应用内执行单据操作
 */
public final class ErOperationServiceHelper {

    private ErOperationServiceHelper() {
    }

    /**
     * 对实体的单据（按主键）执行操作，返回操作结果。
     */
    public static OperationResult localInvokeOperation(String operationKey, String entityId, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityId, pks, option);
    }

    /**
     * 执行单据所属表单的操作
     */
    public static OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        // The entity name comes from the first element, so the array must not be empty and every
        // entry is treated as that entity.
        return OperationServiceHelper.executeOperate(operationKey, dataEntities[0].getDataEntityType().getName(), dataEntities, option);
    }
}
