/*
 * Maps each stored transfer-out reason code to its display text.
 */
package kd.fi.er.common.model.invoice.bo;

/**
 * 进项税额转出原因：单据上保存的编码与其原因
 */
public enum ReasonForTransferOut {
    EXEMPT("1", "免税项目用"),
    WELFARE("2", "集体福利、个人消费"),
    ABNORMAL_LOSS("3", "非正常损失"),
    SIMPLE_TAX("4", "简易计税方法征税项目用"),
    OTHER("5", "其他");

    /**
     * code is the value the bill stores; reason is the Chinese text returned to callers.
     */
    private final String code;
    private final String reason;

    ReasonForTransferOut(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * 编码对应的原因，无此编码为 null。
     */
    public static String getReason(String code) {
        // Linear search; a null or unknown code returns null rather than throwing.
        for (ReasonForTransferOut r : values()) {
            if (r.code.equals(code)) {
                return r.reason;
            }
        }
        return null;
    }
}
