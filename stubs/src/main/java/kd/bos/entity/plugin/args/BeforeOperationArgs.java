/* Stand-in for the platform's BeforeOperationArgs: the operation key and the bills of one operation step. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** The bills the operation runs on, as the user selected them. */
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getSelectedRows() {
        return getValidExtDataEntities();
    }
}
