/*
 * Default invoice checks for an expense bill. Each check builds a new InvoiceValidateResult, adds
 * one localized message with an ErrorLevel per problem found, and returns it, so an empty result
 * means that check passed. The checks share no state and can run in any order. Amounts are
 * totalled with the private sum helper, and the expense entry and amount field names come from the
 * InvoiceBillMappingType passed in.
 */
package kd.fi.er.business.invoicecloud.validate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票校验：发票分录 invoiceentry（totalamount 价税合计、buyername、buyertaxno），
 * 发票明细分录 invoiceitementry（excludeamount、invoiceitemtaxamout），以及单据的发票与费用关联分录
 */
public class DefaultInvoiceValidateService implements InvoiceValidateService {

    @Override
    public InvoiceValidateResult checkUnbindInvoice(DynamicObject bill) {
        InvoiceValidateResult result = new InvoiceValidateResult();
        // Collects the invoice entry ids referenced by the invoice-and-expense relation rows; a
        // Set, so an invoice linked to several rows counts once.
        Set<Long> bound = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                .map(r -> r.getLong("invoiceentryid")).collect(Collectors.toSet());
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            // Each invoice entry missing from the set gets its own Error; e.g. invoices 11 and 12
            // with relation rows only for 11 yield one message, for 12.
            if (!bound.contains(invoice.getLong("id"))) {
                result.add(String.format(ResManager.loadKDString("发票%s未关联费用明细。", "DefaultInvoiceValidateService_0", "fi-er-opplugin"), invoice.getString("invoiceno")), ErrorLevel.Error);
            }
        }
        return result;
    }

    @Override
    public InvoiceValidateResult checkTotalAmount(DynamicObject bill, InvoiceBillMappingType billType) {
        InvoiceValidateResult result = new InvoiceValidateResult();
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        // A bill without invoices passes, so its expenses are not held to an invoice total.
        if (invoices.isEmpty()) {
            return result;
        }
        // Expense rows from every expense entity of the bill are summed by the mapping's amount
        // field.
        BigDecimal expense = sum(billType.getAllExpenseEntityEntities(bill), billType.amountKey);
        BigDecimal invoice = sum(invoices, "totalamount");
        // Only a strictly larger expense total fails; e.g. 1000 against 980 gives an Error, while
        // 980 against 980 passes.
        if (expense.compareTo(invoice) > 0) {
            result.add(String.format(ResManager.loadKDString("费用金额合计%s大于发票金额合计%s。", "DefaultInvoiceValidateService_1", "fi-er-opplugin"), expense.toPlainString(), invoice.toPlainString()), ErrorLevel.Error);
        }
        return result;
    }

    @Override
    public InvoiceValidateResult checkCurrAmount(DynamicObject bill, InvoiceBillMappingType billType, Long companyId) {
        InvoiceValidateResult result = new InvoiceValidateResult();
        // The company's excess-reimbursement parameter "2" makes overruns blocking Errors; any
        // other value makes them Warnings.
        ErrorLevel level = "2".equals(SystemParamterUtil.isExcessReim(companyId)) ? ErrorLevel.Error : ErrorLevel.Warning;
        List<DynamicObject> rows = billType.getAllExpenseEntityEntities(bill);
        // An index loop so the message can show the 1-based row number i + 1.
        for (int i = 0; i < rows.size(); i++) {
            List<DynamicObject> invoices = InvoiceUtils.getRelatedInvoices(bill, billType, rows.get(i));
            BigDecimal invoiceAmount = invoices.stream().map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Rows with no related invoice are skipped; e.g. row 2 approved at 500 against
            // invoices of 300 and 150 reports 450.
            if (!invoices.isEmpty() && rows.get(i).getBigDecimal(billType.approveAmountKey).compareTo(invoiceAmount) > 0) {
                result.add(String.format(ResManager.loadKDString("第%d行费用明细审批金额超出关联发票金额%s。", "DefaultInvoiceValidateService_2", "fi-er-opplugin"), i + 1, invoiceAmount.toPlainString()), level);
            }
        }
        return result;
    }

    @Override
    public InvoiceValidateResult checkInvoiceItemEqual(DynamicObject bill) {
        InvoiceValidateResult result = new InvoiceValidateResult();
        DynamicObjectCollection items = bill.getDynamicObjectCollection("invoiceitementry");
        // A bill with no invoice item rows passes this check.
        if (items.isEmpty()) {
            return result;
        }
        // Compares bill-wide totals, not each invoice with its own items: the sum of all item
        // amounts plus tax against the sum of all invoice totals.
        BigDecimal itemAmount = sum(items, "excludeamount").add(sum(items, "invoiceitemtaxamout"));
        // compareTo ignores scale, so 100.0 and 100.00 count as equal.
        if (itemAmount.compareTo(sum(bill.getDynamicObjectCollection("invoiceentry"), "totalamount")) != 0) {
            result.add(ResManager.loadKDString("发票明细金额合计与发票金额合计不一致。", "DefaultInvoiceValidateService_3", "fi-er-opplugin"), ErrorLevel.Error);
        }
        return result;
    }

    @Override
    public InvoiceValidateResult checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject org, boolean checkTaxNo) {
        InvoiceValidateResult result = new InvoiceValidateResult();
        // Skipped when no org is given or when the bill's pass flag is set, the tax-number flag or
        // the name flag depending on checkTaxNo.
        if (org == null || bill.getBoolean(checkTaxNo ? "passverifybuyertaxno" : "passverifybuyername")) {
            return result;
        }
        // The org's tax number or name, picked by the same flag.
        String expected = org.getString(checkTaxNo ? "taxno" : "name");
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            String buyer = invoice.getString(checkTaxNo ? "buyertaxno" : "buyername");
            // A blank buyer value is not checked; the comparison is exact, so case or spacing
            // differences are reported, and a null expected value makes every non-blank buyer a
            // mismatch.
            if (StringUtils.isNotBlank(buyer) && !buyer.equals(expected)) {
                result.add(String.format(checkTaxNo
                        ? ResManager.loadKDString("发票%s的购方税号与费用承担公司税号不一致。", "DefaultInvoiceValidateService_4", "fi-er-opplugin")
                        : ResManager.loadKDString("发票%s的购方名称与费用承担公司名称不一致。", "DefaultInvoiceValidateService_5", "fi-er-opplugin"),
                        invoice.getString("invoiceno")), ErrorLevel.Error);
            }
        }
        return result;
    }

    /**
     * Adds each row's field value starting from zero; an empty list gives 0.
     */
    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
