/*
 * Outcome of generating billing pool records; the constructor is private, so only the two
 * factories build it, which keeps the success flag consistent with the other fields.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.List;

/**
 * 生成账单池的结果：成功时为所建关系，失败时为原因
 */
public class PoolResultModel {

    private final Boolean success;
    private final String errorMsg;
    private final List<PoolRelation> poolRelation;

    private PoolResultModel(Boolean success, String errorMsg, List<PoolRelation> poolRelation) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.poolRelation = poolRelation;
    }

    public static PoolResultModel success(List<PoolRelation> poolRelation) {
        // On success the error message is null, and the success flag is never null.
        return new PoolResultModel(Boolean.TRUE, null, poolRelation);
    }

    public static PoolResultModel fail(String errorMsg) {
        // On failure the relation list is null, so callers read getSuccess before using it.
        return new PoolResultModel(Boolean.FALSE, errorMsg, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<PoolRelation> getPoolRelation() {
        return poolRelation;
    }
}
