/* Stand-in for the platform's operation message contract. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    String getTitle();

    Object getPkValue();

    String getLevel();

    default boolean isError() {
        return !ErrorLevel.Warning.name().equals(getLevel());
    }
}
