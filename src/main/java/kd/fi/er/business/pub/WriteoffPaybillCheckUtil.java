/*
 * Checks that a bill being written off against a loan or prepayment exists and is paid (status
 * "G"), returning null on pass or a localized message on failure.
 */
package kd.fi.er.business.pub;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 冲借款源单校验：被冲销的借款单、预付单须已付款（单据状态 G）
 */
public final class WriteoffPaybillCheckUtil {

    private WriteoffPaybillCheckUtil() {
    }

    /**
     * 校验一张源单，通过为 null，否则为提示。ignoreMissing 为 true 时源单不存在也通过。
     */
    public static String validateSingleBill(String srcBillType, Long sourceBillId, String sourceBillNo, boolean ignoreMissing) {
        // A blank source bill type is treated as not found without querying.
        DynamicObject source = StringUtils.isBlank(srcBillType) ? null
                : QueryServiceHelper.queryOne(srcBillType, "billstatus", new QFilter[]{new QFilter("id", "=", sourceBillId)});
        if (source == null) {
            // With ignoreMissing true a missing source bill passes; otherwise the message names
            // sourceBillNo.
            return ignoreMissing ? null : String.format(ResManager.loadKDString("冲借款的源单%s不存在。",
                    "WriteoffPaybillCheckUtil_0", "fi-er-business"), sourceBillNo);
        }
        // Any status other than "G", including null, fails.
        if (!"G".equals(source.getString("billstatus"))) {
            return String.format(ResManager.loadKDString("冲借款的源单%s尚未付款，不能冲销。",
                    "WriteoffPaybillCheckUtil_1", "fi-er-business"), sourceBillNo);
        }
        // null means the source bill passed.
        return null;
    }
}
