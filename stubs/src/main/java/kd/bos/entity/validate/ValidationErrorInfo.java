/* Stand-in for the platform's validator message: one message for one bill. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final int dataEntityIndex;
    private final String billNo;

    public ValidationErrorInfo(Object pkValue, int dataEntityIndex, String billNo, String title, String message, ErrorLevel level) {
        super("", message, level, pkValue);
        setTitle(title);
        this.dataEntityIndex = dataEntityIndex;
        this.billNo = billNo;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getBillNo() {
        return billNo;
    }
}
