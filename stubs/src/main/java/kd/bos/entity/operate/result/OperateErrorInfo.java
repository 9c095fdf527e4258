/* Stand-in for the platform's operation error message. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private String message;
    private String title;
    private Object pkValue;
    private String level = ErrorLevel.Error.name();
    private String errorCode;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this(errorCode, null, level, pkValue);
    }

    public OperateErrorInfo(String errorCode, String message, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.level = level.name();
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level.name();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
