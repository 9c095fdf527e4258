/*
 * Supports payee handling: it reads the company's storage-limit setting for a bill and loads a
 * payer's other default accounts from er_payeer.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 收款人
 */
public final class PayeeServiceHelper {

    private PayeeServiceHelper() {
    }

    /**
     * 单据公司对该单据启用存量借款控制（参数 storagelimits）时，全额代付的收款币别不受费用币别限制
     */
    public static boolean storageLimits(DynamicObject bill) {
        return ErCommonUtils.storageLimits(ErCommonUtils.getPk(bill.get("company")), bill.getDataEntityType().getName());
    }

    /**
     * 收款人除 excludeId 外的默认收款信息（er_payeer）；enableOnly 时只取启用的。
     */
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, long excludeId, boolean enableOnly) {
        // The id != excludeId condition leaves out the account being edited, so a non-empty result
        // means another default already exists.
        QFilter filter = new QFilter("payer", "=", payerId).and("isdefault", "=", true).and("id", "!=", excludeId);
        if (enableOnly) {
            filter = filter.and("enable", "=", true);
        }
        // Only id is loaded, and the array is wrapped in a new ArrayList so callers can add to or
        // remove from the result.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("er_payeer", "id", new QFilter[]{filter})));
    }
}
