/*
 * Describes where a bill keeps its cost company, expense detail rows, amount and tax fields and
 * the invoice-expense relation entry, so the same invoice logic can run on differently shaped
 * bills. Instances are immutable, and the shorter constructors set the keys they do not take to
 * null.
 */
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
    /** 费用明细分录，可含父分录（如 "tripentry.entryentity"） */
    public final String expenseEntryKey;
    /** 费用金额 */
    public final String amountKey;
    /** 费用审批金额 */
    public final String approveAmountKey;
    /** 费用税额 */
    public final String taxAmountKey;
    /** 发票与费用关联分录（expenseentryid、invoiceentryid） */
    public final String relationEntryKey;
    /** 不含税金额、核定税额、可抵扣税额、进项转出、价格（不含可抵扣税）、本位币价格、是否抵扣、换算方式 */
    public final String noTaxAmountKey;
    public final String approveTaxKey;
    public final String deductibleTaxKey;
    public final String inOutAmountKey;
    public final String priceKey;
    public final String curPriceKey;
    public final String offsetKey;
    public final String quoteTypeKey;

    public InvoiceBillMappingType(String costCompanyKey) {
        // Only the cost company is known; every other key, including all tax keys, is null.
        this(costCompanyKey, null, null, null, null, null);
    }

    public InvoiceBillMappingType(String costCompanyKey, String expenseEntryKey, String amountKey,
                                  String approveAmountKey, String taxAmountKey, String relationEntryKey) {
        // Passes an eight-slot array of nulls, so all tax keys are null.
        this(costCompanyKey, expenseEntryKey, amountKey, approveAmountKey, taxAmountKey, relationEntryKey,
                new String[8]);
    }

    /** taxKeys：noTaxAmountKey、approveTaxKey、deductibleTaxKey、inOutAmountKey、priceKey、curPriceKey、offsetKey、quoteTypeKey */
    public InvoiceBillMappingType(String costCompanyKey, String expenseEntryKey, String amountKey,
                                  String approveAmountKey, String taxAmountKey, String relationEntryKey, String... taxKeys) {
        this.costCompanyKey = costCompanyKey;
        this.expenseEntryKey = expenseEntryKey;
        this.amountKey = amountKey;
        this.approveAmountKey = approveAmountKey;
        this.taxAmountKey = taxAmountKey;
        this.relationEntryKey = relationEntryKey;
        // taxKeys needs at least eight elements in the order noted above, or
        // ArrayIndexOutOfBoundsException is thrown; extra elements are ignored.
        this.noTaxAmountKey = taxKeys[0];
        this.approveTaxKey = taxKeys[1];
        this.deductibleTaxKey = taxKeys[2];
        this.inOutAmountKey = taxKeys[3];
        this.priceKey = taxKeys[4];
        this.curPriceKey = taxKeys[5];
        this.offsetKey = taxKeys[6];
        this.quoteTypeKey = taxKeys[7];
    }

    /** 单据的全部费用明细行（分录含父分录时取各父分录行下的明细行） */
    public List<DynamicObject> getAllExpenseEntityEntities(DynamicObject bill) {
        // Starts from the bill itself and replaces the row list one level at a time;
        // expenseEntryKey must be non-null.
        List<DynamicObject> rows = List.of(bill);
        // E.g. "tripentry.entryentity" splits into two keys: the first pass yields all trip rows,
        // the second each trip's detail rows joined in trip order; a key with no dot takes one
        // pass.
        for (String key : expenseEntryKey.split("\\.")) {
            rows = rows.stream().flatMap(r -> r.getDynamicObjectCollection(key).stream()).collect(Collectors.toList());
        }
        return rows;
    }
}
