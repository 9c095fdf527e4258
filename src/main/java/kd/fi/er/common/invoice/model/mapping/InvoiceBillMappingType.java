package kd.fi.er.common.invoice.model.mapping;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票与业务单据字段映射：费用承担公司，费用明细分录及其金额、税额字段，发票与费用的关联分录
 */
public class InvoiceBillMappingType {

    /** 费用承担公司字段 */
    public final String costCompanyKey;
    /** 费用明细分录 */
    public final String expenseEntryKey;
    /** 费用金额 */
    public final String expenseAmountKey;
    /** 费用审批金额 */
    public final String approveAmountKey;
    /** 费用税额 */
    public final String taxAmountKey;
    /** 发票与费用关联分录（expenseentryid、invoiceentryid） */
    public final String relationEntryKey;

    public InvoiceBillMappingType(String costCompanyKey) {
        this(costCompanyKey, null, null, null, null, null);
    }

    public InvoiceBillMappingType(String costCompanyKey, String expenseEntryKey, String expenseAmountKey,
                                  String approveAmountKey, String taxAmountKey, String relationEntryKey) {
        this.costCompanyKey = costCompanyKey;
        this.expenseEntryKey = expenseEntryKey;
        this.expenseAmountKey = expenseAmountKey;
        this.approveAmountKey = approveAmountKey;
        this.taxAmountKey = taxAmountKey;
        this.relationEntryKey = relationEntryKey;
    }

    /** 费用明细行：分录标识可含父分录（如 "tripentry.entryentity"），取各父分录行下的明细行 */
    public List<DynamicObject> getExpenseRows(DynamicObject bill) {
        List<DynamicObject> rows = List.of(bill);
        for (String key : expenseEntryKey.split("\\.")) {
            rows = rows.stream().flatMap(r -> r.getDynamicObjectCollection(key).stream()).collect(Collectors.toList());
        }
        return rows;
    }
}
