/*
 * Singleton exposing the write-off entry key and its field keys as public final instance fields,
 * plus all of them as one list.
 */
package kd.fi.er.common.field.writeoffmoney;

import java.util.Arrays;
import java.util.List;

/**
 * 日常报销单冲借款分录（writeoffmoney）字段
 */
public final class DailyReimburseWriteOffFields {

    private static final DailyReimburseWriteOffFields INSTANCE = new DailyReimburseWriteOffFields();

    /** 冲借款分录 */
    public final String entryKey = "writeoffmoney";
    /** 借款金额 */
    public final String loanAmount = "loanamount";
    /** 已核销金额 */
    public final String accLoanAmount = "accloanamount";
    /** 本次核销金额 */
    public final String currAccLoanAmount = "curraccloanamount";
    /** 借款币别 */
    public final String loanCurrency = "loancurrency";

    private DailyReimburseWriteOffFields() {
    }

    public static DailyReimburseWriteOffFields getInstance() {
        return INSTANCE;
    }

    /**
     * 冲借款分录及其字段
     */
    public List<String> getAllFiedName() {
        // The entry key comes first, then its four fields; the fixed-size list rejects add and
        // remove.
        return Arrays.asList(entryKey, loanAmount, accLoanAmount, currAccLoanAmount, loanCurrency);
    }
}
