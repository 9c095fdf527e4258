/* Stand-in for the platform's InitOperationArgs. */
package kd.bos.entity.plugin.args;

public class InitOperationArgs extends OperationArgs {

    public InitOperationArgs(String operationKey) {
        super(operationKey, new kd.bos.dataentity.entity.DynamicObject[0]);
    }
}
