/*
 * Keeps an invoice unique within its billing pool entity. The invoice type gives, as a
 * comma-separated list, the fields that must not all match another record, and one query looks for
 * such a record. Bills with no invoice type, or with a blank list, are skipped.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账单池基础校验：按发票类型的检查方案（uniquecondition，逗号分隔的字段）校验发票在账单池中唯一。
 */
public class BillingPoolBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject invoiceType = bill.getDynamicObject("invoicetype");
            String condition = invoiceType == null ? null : invoiceType.getString("uniquecondition");
            if (StringUtils.isBlank(condition)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            // The bill's own id is excluded so that saving it again does not find itself.
            filters.add(new QFilter("id", "!=", bill.getPkValue()));
            for (String key : condition.split(",")) {
                Object value = bill.get(key.trim());
                // Reference fields are compared by primary key and plain fields by value, and
                // field names are trimmed so "invoiceno, invoicedate" works.
                filters.add(new QFilter(key.trim(), "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
            DynamicObject other = QueryServiceHelper.queryOne(bill.getDataEntityType().getName(), "billno", filters.toArray(new QFilter[0]));
            if (other != null) {
                // Only the first matching record's number is named, even when several records
                // match.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票已在账单池%s中，不能重复录入。", "BillingPoolBaseValidator_0", "fi-er-opplugin"), other.getString("billno")));
            }
        }
    }
}
