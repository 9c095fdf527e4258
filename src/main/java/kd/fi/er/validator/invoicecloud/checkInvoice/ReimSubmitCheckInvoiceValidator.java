/*
 * Answers, for the daily reimbursement bill, the hooks of the abstract invoice check. The answers
 * cover which rows to check, when a row needs an invoice, whether one is attached, whether
 * currencies match, and how each message is worded. The abstract class drives the order of the
 * calls, and this class only answers per row. The trip subclass keeps the row-level rules and
 * replaces the row source and the messages.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单提交的发票校验：费用明细为 expenseentryentity 的各行
 */
public class ReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    @Override
    public InvoiceBillMappingType getEntityType() {
        // The mapping supplies the entry and field keys read below, such as expenseEntryKey and
        // amountKey, so a subclass that returns another mapping changes which fields are read.
        return DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Each row becomes a model holding its index and -1 as parent index, since daily rows have
        // no trip above them.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(getEntityType().expenseEntryKey);
        List<DetailExpenseModel> models = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            models.add(new DetailExpenseModel(rows.get(i), i, -1));
        }
        return models;
    }

    /** 金额为 0 的明细不需要发票 */
    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject bill, ExtendedDataEntity dataEntity, int rowIndex, int entityRowIndex) {
        // signum is 0 for both 0 and 0.00, so any zero amount needs no invoice, while a negative
        // amount still does.
        return detailExpense.getBigDecimal(getEntityType().amountKey).signum() != 0;
    }

    /** 费用项目设为需要发票（needinvoice）时才校验 */
    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject bill, ExtendedDataEntity dataEntity, int rowIndex, int entityRowIndex) {
        DynamicObject item = detailExpense.getDynamicObject("expenseitem");
        // A row without an expense item is treated as not needing an invoice.
        return item != null && item.getBoolean("needinvoice");
    }

    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity,
                                    ErrorLevel errorLevel, int rowIndex, int entityRowIndex) {
        // Compares the row currency with each related invoice's currency by primary key, and
        // Objects.equals treats two nulls as equal.
        Long currency = ErCommonUtils.getPk(detailExpense.get("entrycurrency"));
        for (DynamicObject invoice : InvoiceUtils.getRelatedInvoices(billObject, getEntityType(), detailExpense)) {
            if (!Objects.equals(currency, ErCommonUtils.getPk(invoice.get("invoicecurrency")))) {
                // Returning after the first mismatch keeps one currency message per row, even when
                // several invoices differ.
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, entityRowIndex);
                return;
            }
        }
    }

    /** 填写了发票号或关联了发票即为已录入发票 */
    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject bill, ExtendedDataEntity dataEntity, int rowIndex, int entityRowIndex) {
        // Either a typed invoice number or at least one related invoice counts, and the
        // related-invoice lookup runs only when the number is blank.
        return StringUtils.isNotBlank(detailExpense.getString("invoiceno_entry"))
                || !InvoiceUtils.getRelatedInvoices(bill, getEntityType(), detailExpense).isEmpty();
    }

    @Override
    public void addNoneInvoiceErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int entityRowIndex) {
        // rowIndex is zero-based, so the message shows rowIndex + 1.
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用明细未附发票，请关联发票或勾选未附发票。", "ReimSubmitCheckInvoiceValidator_0", "fi-er-opplugin"), rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int entityRowIndex) {
        // Uses addMessage with the level the caller passes, so the caller decides how severe a
        // currency mismatch is.
        addMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用明细币别与关联发票币别不一致。", "ReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin"), rowIndex + 1), errorLevel);
    }
}
