/*
 * Keeps expense-claim amounts consistent with their linked invoices when a bill is saved,
 * submitted or audited. For data that arrives through the web API, header totals are recalculated
 * before validators run. Inside the operation transaction, each bill first has its small tax
 * differences against its invoices smoothed, and then its invoice-level and bill-level offset
 * totals recalculated. Smoothing works from two sides. From the expense side, each expense row is
 * matched against the invoices it maps to. From the invoice side, several expenses sharing one
 * invoice are handled together. Invoice rows can then take their offset amount and input-transfer
 * amount from a matched expense.
 */
package kd.fi.er.opplugin.invoicecloud;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class InvoiceChangeOp extends AbstractOperationServicePlugIn {

    /**
     * Shared by all instances; records the recalculated offset totals and each tax adjustment made
     * from the invoice side.
     */
    private static final Log log = LogFactory.getLog(InvoiceChangeOp.class);

    /**
     * Asks the platform to load every field of the bill, because the smoothing and total steps
     * below read and write many entry fields by key.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预置字段
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    /**
     * Runs before validators are registered, so totals recalculated here are what the validators
     * later check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 仅处理通过 webapi 传入的数据
        String isWebapi = getOption().getVariableValue("webapitag_of_datasource", "");
        // The option value must equal "true", ignoring case; a missing option defaults to an empty
        // string and skips the recalculation.
        if ("true".equalsIgnoreCase(isWebapi) && null != args.getDataEntities()) {
            // 重算汇总金额
            for (DynamicObject dataEntity : args.getDataEntities()) {
                AmountUtils.calcCurrTotalAmount(dataEntity);
            }
        }
        // Validators are still registered normally whether or not totals were recalculated.
        super.onAddValidators(args);
    }

    /**
     * Applies only to save, audit and submit, compared in lower case, so "Save" or "SUBMIT" also
     * match.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Other operation keys pass through untouched.
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> statusSet = Sets.newHashSet("save", "audit", "submit");
        if (statusSet.contains(opKey.toLowerCase())) {
            for (DynamicObject dataEntity : dataEntities) {
                // Smoothing must run first: it rewrites deductible tax on expense rows and
                // offsetamount on invoice rows, and the totals computed next sum those same
                // values.
                clearAmountDif(dataEntity);
                calculateTotalOffsetAmount(dataEntity);
            }
        }
    }

    /**
     * 计算合计冲抵值
     *  1. 发票级
     *  2. 行程或单据级
     * @param dataEntity
     */
    private void calculateTotalOffsetAmount(final DynamicObject dataEntity){
        // 1. 发票VAT冲抵公式字段计算
        final IDataEntityType entityType = dataEntity.getDataEntityType();
        // Every field is looked up by key before use, because the same plugin serves bill types
        // whose models may lack invoice or trip entries.
        final DataEntityPropertyCollection properties = entityType.getProperties();
        // The invoice-level total is written only when the bill has both the invoice entry and its
        // total field. For example, rows with offsetamount 1.20 and 0.80 give 2.00.
        if (properties.get("invoiceentry") != null && properties.get("invoiceoffsetamount") != null) {
            BigDecimal invoiceOffsetAmount = BigDecimal.ZERO;
            final DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            // An empty entry leaves the total at zero; reduce would yield no value on an empty
            // stream.
            if (!invoiceEntry.isEmpty()) {
                invoiceOffsetAmount =
                        invoiceEntry.stream().map(invoice -> invoice.getBigDecimal("offsetamount"))
                                .reduce(BigDecimal::add).get();
            }
            log.info("invoiceoffsetamount:" + invoiceOffsetAmount);
            dataEntity.set("invoiceoffsetamount", invoiceOffsetAmount);
        }
        // 2. 合计冲抵公式字段计算
        if (properties.get("totaloffsetamount") != null) {

            // When the bill has a trip entry, only the trip path is tried, even if an expense
            // entry also exists.
            BigDecimal totalOffsetAmount = BigDecimal.ZERO;
            if (properties.get("tripentry") != null) { // 清洗行程公式字段
                final DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
                final DynamicObjectType tripDynamicType = tripEntry.getDynamicObjectType();
                // Deductible tax is collected from expense rows nested under every trip. If the
                // trip type has no nested entry, the total field is left unchanged.
                if (tripDynamicType.getProperty("entryentity") != null) {
                    final List<DynamicObject> allEntryEntity =
                            tripEntry.stream().flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream())
                                    .collect(Collectors.toList());
                    if (!allEntryEntity.isEmpty()) {
                        totalOffsetAmount = allEntryEntity.stream()
                                .map(expenseEntity -> expenseEntity.getBigDecimal("deductibletax"))
                                .reduce(BigDecimal::add).get();
                    }
                    // Every trip's expense rows feed one bill-level sum, e.g. 0.50 + 0.30 + 0.20
                    // gives 0.80.
                    dataEntity.set("totaloffsetamount", totalOffsetAmount);
                }
            } else if (properties.get("expenseentryentity") != null) { // 清洗单据公式字段
                final DynamicObjectCollection expenseEntryEntity =
                        dataEntity.getDynamicObjectCollection("expenseentryentity");
                if (!expenseEntryEntity.isEmpty()) {
                    totalOffsetAmount = expenseEntryEntity.stream()
                            .map(expenseEntity -> expenseEntity.getBigDecimal("deductibletax")).reduce(BigDecimal::add)
                            .get();
                }
                // The value is written even when the entry is empty, so an emptied bill resets the
                // total to zero.
                dataEntity.set("totaloffsetamount", totalOffsetAmount);
            }
            log.info("invoiceoffsetamount:" + totalOffsetAmount);
        }
    }

    /**
     * 处理单据与发票金额之间的尾差，仅对配置的操作类型生效
     *
     * @param dataEntity
     */
    private void clearAmountDif(final DynamicObject dataEntity) {
        // Smoothing runs only for operation types listed in the configuration, judged by the type
        // of the current operation's metadata.
        final Set<?> clearDifOpSet = ErStdConfig.getClearDifOp();
        final Object type = operateMeta.get("type");
        if (!clearDifOpSet.contains(type)) {
            return;
        }
        final InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(dataEntity);
        // This runs before either pass below fetches relation groups.
        InvoiceUtils2.clearInvoiceTypeCacheRelation(invoiceMappingType);
        // 处理费用级与费用到发票
        clearExpenseAmountDif(dataEntity);
        // 若开启发票云可抵扣开关，则处理发票到费用
        clearInvoiceAmountDif(dataEntity);
    }

    /**
     * Does nothing for bill types that have no invoice mapping. Otherwise it smooths from the
     * expense side first and then from the invoice side. It fetches the relation groups again, so
     * the invoice pass sees the expense rows the first pass already changed.
     */
    private void clearExpenseAmountDif(final DynamicObject dataEntity) {
        final InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(dataEntity);
        if (invoiceMappingType == null) {
            return;
        }
        // 处理费用视角
        handleExpenseView(dataEntity, invoiceMappingType);
        // 处理发票视角
        handleInvoiceView(dataEntity, invoiceMappingType);
    }

    /**
     * Copies figures from expenses back onto invoice rows. It runs after the expense-side
     * smoothing, so invoices receive the smoothed deductible tax and input-transfer amounts.
     */
    private void clearInvoiceAmountDif(final DynamicObject dataEntity) {
        final InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(dataEntity);
        if (invoiceMappingType == null) {
            return;
        }
        // The copy happens only when the configured invoice-cloud deductible switch is on.
        if (!ErStdConfig.getInvoiceCloudDeductible()) {
            return;
        }
        if (!dataEntity.containsProperty("invoiceentry")) {
            return;
        }
        final DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        if (CollectionUtils.isEmpty(invoiceEntry)) {
            return;
        }
        // The relations here are grouped from the invoice side, keyed by the invoice row's primary
        // key.
        final Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_INVOICE, invoiceMappingType);
        for (final DynamicObject invoiceEntity : invoiceEntry) {
            final Long invoiceId = (Long)invoiceEntity.getPkValue();
            final InvoiceRelation invoiceRelation = allInvoiceRelationGroup.get(invoiceId);
            if (invoiceRelation == null) {
                continue;
            }
            final Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
            // Only one-to-one relations are copied. Shared or split invoices keep their own
            // values, because one expense's figures would not describe them.
            if (ItemInvoiceRelationEnum.IsOneForOne == invoiceRelation.getRelationEnum()) {
                // Each pass overwrites both fields, so if the set ever held several models, the
                // last one iterated would win.
                for (final DetailExpenseModel expenseModel : otherViewModels) {
                    final DynamicObject expenseObj = expenseModel.getDynamicObject();
                    final BigDecimal deductibleTax = expenseObj.getBigDecimal(invoiceMappingType.deductibleTaxKey);
                    final BigDecimal inOutAmount = expenseObj.getBigDecimal(invoiceMappingType.inOutAmountKey);
                    invoiceEntity.set("offsetamount", deductibleTax);
                    invoiceEntity.set("inoutamount", inOutAmount);
                }
            }
        }
    }

    /**
     * Walks every expense row that has at least one invoice relation. It picks the auto-mapped or
     * manual path from the bill header's automapinvoice flag, which counts as false when the field
     * is absent. The price formula is fetched once and shared by all rows.
     */
    private void handleExpenseView(final DynamicObject dataEntity, final InvoiceBillMappingType invoiceMappingType) {
        final AmountFunction priceFormulaFunction = ErStdConfig.getApproveTaxFormulaFunction();
        // 视角-费用
        final Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_EXPENSE, invoiceMappingType);
        // The mapping type supplies all expense rows of the bill, whatever entry they sit in; rows
        // without a relation are skipped.
        final List<DynamicObject> expEntry = invoiceMappingType.getAllExpenseEntityEntities(dataEntity);
        for (final DynamicObject expEntity : expEntry) {
            final Long pkValue = (Long)expEntity.getPkValue();
            final InvoiceRelation invoiceRelation = allInvoiceRelationGroup.get(pkValue);
            if (invoiceRelation == null) {
                continue;
            }
            boolean autoMap = false;
            if (ErCommonUtils.hasProperties(dataEntity, new String[] {"automapinvoice"})) {
                autoMap = dataEntity.getBoolean("automapinvoice");
            }
            // 区分自动贴票与非自动贴票
            if (autoMap) {
                // With auto-mapping, totals come from individual invoice items rather than from
                // whole invoices.
                handleAutoExpenseView(dataEntity, expEntity, invoiceRelation, invoiceMappingType, priceFormulaFunction);
            } else {
                handleNonAutoExpenseView(dataEntity, expEntity, invoiceRelation, invoiceMappingType,
                        priceFormulaFunction);
            }
        }
    }

    /**
     * 视角-发票处理
     *
     * @param dataEntity
     * @param invoiceMappingType
     */
    private void handleInvoiceView(final DynamicObject dataEntity, final InvoiceBillMappingType invoiceMappingType) {
        // 差额阈值
        final BigDecimal clearDif = ErStdConfig.taxDifferenceClear();
        // Only relations where several expenses share one invoice are handled here. The other
        // relation kinds are smoothed from the expense side.
        final AmountFunction priceFormulaFunction = ErStdConfig.getApproveTaxFormulaFunction();
        // 视角-发票
        final Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_INVOICE, invoiceMappingType);
        final DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (final DynamicObject invoiceEntity : invoiceEntry) {
            final Long invoiceId = (Long)invoiceEntity.getPkValue();
            final InvoiceRelation invoiceRelation = allInvoiceRelationGroup.get(invoiceId);
            if (invoiceRelation == null) {
                continue;
            }
            // 多条费用对一张发票：在阈值内的税额差全部调整到税额最大的费用上
            if (ItemInvoiceRelationEnum.IsNForOne != invoiceRelation.getRelationEnum()) {
                continue;
            }
            // The invoice's total including tax and its tax amount are compared with the sums over
            // all expenses linked to it.
            final BigDecimal invoiceAmount_total = invoiceEntity.getBigDecimal("totalamount");// 发票价税合计
            final BigDecimal invoiceTaxAmount_total = invoiceEntity.getBigDecimal("taxamount_invoice");// 发票税额
            BigDecimal expenseAmount_total = BigDecimal.ZERO;// 费用审批金额合计
            BigDecimal expenseTaxAmount_total = BigDecimal.ZERO;// 费用税额合计
            final Set<DetailExpenseModel> expenseModelSet = invoiceRelation.getOtherViewModels();
            for (final DetailExpenseModel expenseModel : expenseModelSet) {
                final DynamicObject expenseObj = expenseModel.getDynamicObject();
                final BigDecimal expApproveAmount = expenseObj.getBigDecimal(invoiceMappingType.approveAmountKey);
                final BigDecimal expTaxAmount = expenseObj.getBigDecimal(invoiceMappingType.taxAmountKey);
                expenseAmount_total = expenseAmount_total.add(expApproveAmount);
                expenseTaxAmount_total = expenseTaxAmount_total.add(expTaxAmount);
            }
            // 费用金额与发票价税合计一致
            if (expenseAmount_total.compareTo(invoiceAmount_total) == 0) {
                final BigDecimal difAmount = expenseTaxAmount_total.subtract(invoiceTaxAmount_total);
                // The difference must be nonzero and, in absolute value, no more than the
                // configured threshold; the bound is inclusive.
                if (difAmount.compareTo(BigDecimal.ZERO) != 0 && difAmount.abs().compareTo(clearDif) <= 0) {
                    // The expense with the largest tax amount takes the difference. Among equal
                    // maxima, the stream's iteration order over the set decides.
                    final Optional<DetailExpenseModel> maxObj = expenseModelSet.stream().max(Comparator
                            .comparing(model -> model.getDynamicObject().getBigDecimal(invoiceMappingType.taxAmountKey)));
                    if (maxObj.isPresent()) {
                        final DynamicObject expEntity = maxObj.get().getDynamicObject();
                        final BigDecimal expApproveAmount =
                                expEntity.getBigDecimal(invoiceMappingType.approveAmountKey);
                        final BigDecimal expTaxAmount = expEntity.getBigDecimal(invoiceMappingType.taxAmountKey);
                        final boolean offset = expEntity.getBoolean(invoiceMappingType.offsetKey);
                        final BigDecimal oldDeductibleTax =
                                expEntity.getBigDecimal(invoiceMappingType.deductibleTaxKey);
                        final BigDecimal oldInOutAmount = expEntity.getBigDecimal(invoiceMappingType.inOutAmountKey);
                        // Example: invoice 300.00 with tax 34.50, and three expenses of 100.00
                        // each with tax 11.51, 11.50 and 11.50. The difference is 0.01, so the
                        // 11.51 row becomes tax 11.50 and untaxed amount 88.50.
                        final BigDecimal newTaxAmount_exp = expTaxAmount.subtract(difAmount);
                        final BigDecimal newNoTaxAmount_exp = expApproveAmount.subtract(newTaxAmount_exp);
                        BigDecimal newDeductibleTax = BigDecimal.ZERO;
                        BigDecimal newInOutAmount = oldInOutAmount;
                        // For deductible rows, the difference is removed from deductible tax when
                        // that is nonzero. Otherwise it is removed from the input-transfer amount.
                        // Non-deductible rows zero their deductible tax and move the full new tax
                        // to input transfer.
                        if (offset) {
                            if (oldDeductibleTax.compareTo(BigDecimal.ZERO) != 0) {
                                newDeductibleTax = oldDeductibleTax.subtract(difAmount);
                            } else {
                                newInOutAmount = oldInOutAmount.subtract(difAmount);
                            }
                        } else {
                            newInOutAmount = newTaxAmount_exp;
                        }
                        // The price is recalculated from the approved amount, the new deductible
                        // tax and the new tax through the configured formula.
                        final BigDecimal newPrice =
                                (BigDecimal)priceFormulaFunction.cal(expApproveAmount, newDeductibleTax, newTaxAmount_exp);
                        final BigDecimal changeRate = expEntity.getBigDecimal("exchangerate");
                        final DynamicObject currency = dataEntity.getDynamicObject("currency");
                        // Converts the new price into the local amount using the row's exchange
                        // rate and the header currency's amount precision. A missing quote type
                        // counts as "0".
                        final int precision = currency.getInt("amtprecision");
                        final String detailQuoteType = ObjectUtils
                                .defaultIfNull(expEntity.getString(invoiceMappingType.quoteTypeKey), "0");
                        final BigDecimal newCurPrice =
                                AmountUtils.getCurrencyAmount(newPrice, changeRate, precision, detailQuoteType);
                        // 修改费用数据
                        expEntity.set(invoiceMappingType.taxAmountKey, newTaxAmount_exp);
                        expEntity.set(invoiceMappingType.noTaxAmountKey, newNoTaxAmount_exp);
                        expEntity.set(invoiceMappingType.approveTaxKey, newTaxAmount_exp);
                        expEntity.set(invoiceMappingType.deductibleTaxKey, newDeductibleTax);
                        expEntity.set(invoiceMappingType.inOutAmountKey, newInOutAmount);
                        expEntity.set(invoiceMappingType.priceKey, newPrice);
                        expEntity.set(invoiceMappingType.curPriceKey, newCurPrice);
                        // Records every rewritten value so adjustments can be traced in the log.
                        log.info(String.format(
                                "税额抹平 taxAmount：%s  noTaxAmount：%s  approveTax：%s  deductibleTax：%s  inOutAmount：%s  price：%s  curPrice：%s",
                                newTaxAmount_exp, newNoTaxAmount_exp, newTaxAmount_exp, newDeductibleTax, newInOutAmount,
                                newPrice, newCurPrice));
                    }
                }
            }
        }
    }

    /**
     * 处理自动贴票视角下的费用
     *
     * @param dataEntity
     * @param expEntity
     * @param invoiceRelation
     * @param invoiceMappingType
     * @param priceFormulaFunction
     */
    private void handleAutoExpenseView(final DynamicObject dataEntity, final DynamicObject expEntity,
            final InvoiceRelation invoiceRelation, final InvoiceBillMappingType invoiceMappingType,
            final AmountFunction priceFormulaFunction) {
        // The auto-map lookup is built again for every expense row. Rows without mapped items get
        // an empty list, which leaves both invoice totals at zero.
        final Map<Long, List<DynamicObject>> autoMapItemMappingInvoiceItem =
                InvoiceUtils2.getAutoMapItemMappingInvoiceItem(dataEntity);
        final Long pkValue = (Long)expEntity.getPkValue();
        // 自动贴票关联的发票项目
        final List<DynamicObject> invoiceItems =
                autoMapItemMappingInvoiceItem.getOrDefault(pkValue, Collections.emptyList());
        BigDecimal expAmount = expEntity.getBigDecimal(invoiceMappingType.amountKey);
        BigDecimal expApproveAmount = expEntity.getBigDecimal(invoiceMappingType.approveAmountKey);
        BigDecimal expTaxAmount = expEntity.getBigDecimal(invoiceMappingType.taxAmountKey);
        BigDecimal expApproveTax = expEntity.getBigDecimal(invoiceMappingType.approveTaxKey);
        BigDecimal invoiceAmount_total = BigDecimal.ZERO;
        BigDecimal invoiceTaxAmount_total = BigDecimal.ZERO;
        for (final DynamicObject invoiceItem : invoiceItems) {
            // The total for each item is its untaxed amount plus its item tax, e.g. 100.00 + 13.00
            // = 113.00.
            BigDecimal invoiceItemExcludeAmount = invoiceItem.getBigDecimal("excludeamount");
            BigDecimal invoiceItemTaxAmount = invoiceItem.getBigDecimal("invoiceitemtaxamout");
            BigDecimal invoiceItemAmount = invoiceItemExcludeAmount.add(invoiceItemTaxAmount);
            invoiceAmount_total = invoiceAmount_total.add(invoiceItemAmount);
            invoiceTaxAmount_total = invoiceTaxAmount_total.add(invoiceItemTaxAmount);
        }
        // The invoice totals are written before the tail-difference check, so the extension fields
        // are filled even when no smoothing follows.
        calTotalInvoiceAmount(expEntity, invoiceAmount_total, invoiceTaxAmount_total);
        // 尾差判断
        dataSmoothing(dataEntity, expEntity, invoiceMappingType, priceFormulaFunction, expAmount, expApproveAmount,
                expTaxAmount, expApproveTax, invoiceAmount_total, invoiceTaxAmount_total);
    }

    /**
     * 处理非自动贴票视角下的费用
     *
     * @param dataEntity
     * @param expEntity
     * @param invoiceRelation
     * @param invoiceMappingType
     * @param priceFormulaFunction
     */
    private void handleNonAutoExpenseView(final DynamicObject dataEntity, final DynamicObject expEntity,
            final InvoiceRelation invoiceRelation, final InvoiceBillMappingType invoiceMappingType,
            final AmountFunction priceFormulaFunction) {
        // Covers one expense to one invoice and one expense to several invoices. Several expenses
        // sharing one invoice are left to the invoice-side pass.
        if (ItemInvoiceRelationEnum.IsOneForOne == invoiceRelation.getRelationEnum()
                || ItemInvoiceRelationEnum.IsOneForN == invoiceRelation.getRelationEnum()) {
            final Set<DetailExpenseModel> invoiceModelSet = invoiceRelation.getOtherViewModels();
            BigDecimal expAmount = expEntity.getBigDecimal(invoiceMappingType.amountKey);
            BigDecimal expApproveAmount = expEntity.getBigDecimal(invoiceMappingType.approveAmountKey);
            BigDecimal expTaxAmount = expEntity.getBigDecimal(invoiceMappingType.taxAmountKey);
            BigDecimal expApproveTax = expEntity.getBigDecimal(invoiceMappingType.approveTaxKey);
            BigDecimal invoiceAmount_total = BigDecimal.ZERO;
            BigDecimal invoiceTaxAmount_total = BigDecimal.ZERO;
            // With several invoices, totals add across all of them, e.g. 113.00 + 56.50 gives
            // 169.50.
            for (final DetailExpenseModel invoiceModel : invoiceModelSet) {
                final DynamicObject invoiceObj = invoiceModel.getDynamicObject();
                final BigDecimal invoiceTaxAmount = invoiceObj.getBigDecimal("taxamount_invoice");
                final BigDecimal invoiceAmount = invoiceObj.getBigDecimal("totalamount");
                invoiceAmount_total = invoiceAmount_total.add(invoiceAmount);
                invoiceTaxAmount_total = invoiceTaxAmount_total.add(invoiceTaxAmount);
            }
            calTotalInvoiceAmount(expEntity, invoiceAmount_total, invoiceTaxAmount_total);
            // 尾差判断
            dataSmoothing(dataEntity, expEntity, invoiceMappingType, priceFormulaFunction, expAmount, expApproveAmount,
                    expTaxAmount, expApproveTax, invoiceAmount_total, invoiceTaxAmount_total);
        }
    }

    /**
     * 费用与发票税额尾差平滑
     *
     * @param dataEntity
     * @param expEntity
     * @param invoiceMappingType
     * @param priceFormulaFunction
     */
    private void dataSmoothing(final DynamicObject dataEntity, final DynamicObject expEntity,
            final InvoiceBillMappingType invoiceMappingType, final AmountFunction priceFormulaFunction,
            BigDecimal expAmount, BigDecimal expApproveAmount, BigDecimal expTaxAmount, BigDecimal expApproveTax,
            BigDecimal invoiceAmount_total, BigDecimal invoiceTaxAmount_total) {
        // Three conditions must all hold. The claimed amount equals the approved amount, the
        // approved amount equals the invoice total exactly, and the row's tax differs from the
        // invoice tax. Any other row is left untouched.
        if (expAmount.compareTo(expApproveAmount) == 0 // 费用金额=审批金额
                && expApproveAmount.compareTo(invoiceAmount_total) == 0 // 审批金额=发票价税合计
                && expTaxAmount.compareTo(invoiceTaxAmount_total) != 0) { // 存在尾差
            final BigDecimal differenceClear = ErStdConfig.taxDifferenceClear();
            // The difference is measured from approved tax, while the trigger above compares tax
            // amount. A row therefore also skips when approved tax is far from the invoice tax.
            final BigDecimal difAmount = expApproveTax.subtract(invoiceTaxAmount_total);
            final BigDecimal difAmount_abs = difAmount.abs();
            // Differences larger than the configured threshold are left alone, since they are not
            // treated as rounding.
            if (difAmount_abs.compareTo(differenceClear) > 0) {
                return;
            }
            final boolean offset = expEntity.getBoolean(invoiceMappingType.offsetKey);
            final BigDecimal oldDeductibleTax = expEntity.getBigDecimal(invoiceMappingType.deductibleTaxKey);
            final BigDecimal oldInOutAmount = expEntity.getBigDecimal(invoiceMappingType.inOutAmountKey);
            // Example: approved 113.00, invoice total 113.00, invoice tax 13.00, approved tax
            // 13.01. The difference is 0.01, so tax becomes 13.00 and the untaxed amount 100.00.
            final BigDecimal newTaxAmount_exp = invoiceTaxAmount_total;
            final BigDecimal newNoTaxAmount_exp = expApproveAmount.subtract(newTaxAmount_exp);
            BigDecimal newDeductibleTax = BigDecimal.ZERO;
            BigDecimal newInOutAmount = oldInOutAmount;
            if (offset) {
                // 可抵扣税额与进项转出之和不等于发票税额
                if (oldDeductibleTax.add(oldInOutAmount).compareTo(invoiceTaxAmount_total) != 0) {
                    newDeductibleTax = oldDeductibleTax.subtract(difAmount);
                } else {
                    newDeductibleTax = oldDeductibleTax;
                }
            } else {
                // Non-deductible rows zero their deductible tax and move the whole new tax to
                // input transfer.
                newInOutAmount = newTaxAmount_exp;
            }
            final BigDecimal newPrice =
                    (BigDecimal)priceFormulaFunction.cal(expApproveAmount, newDeductibleTax, newTaxAmount_exp);
            final BigDecimal changeRate = expEntity.getBigDecimal("exchangerate");
            final DynamicObject currency = dataEntity.getDynamicObject("currency");
            final int precision = currency.getInt("amtprecision");
            final String detailQuoteType =
                    ObjectUtils.defaultIfNull(expEntity.getString(invoiceMappingType.quoteTypeKey), "0");
            // The local amount uses the header currency's precision and the row's rate. A missing
            // quote type counts as "0".
            final BigDecimal newCurPrice =
                    AmountUtils.getCurrencyAmount(newPrice, changeRate, precision, detailQuoteType);
            // Tax and approved tax both take the invoice tax, so later runs on this row find no
            // difference and skip.
            expEntity.set(invoiceMappingType.taxAmountKey, newTaxAmount_exp);
            expEntity.set(invoiceMappingType.noTaxAmountKey, newNoTaxAmount_exp);
            expEntity.set(invoiceMappingType.approveTaxKey, newTaxAmount_exp);
            expEntity.set(invoiceMappingType.deductibleTaxKey, newDeductibleTax);
            expEntity.set(invoiceMappingType.inOutAmountKey, newInOutAmount);
            expEntity.set(invoiceMappingType.priceKey, newPrice);
            expEntity.set(invoiceMappingType.curPriceKey, newCurPrice);
        }
    }

    /**
     * 根据费用对应发票关系带出发票价税合计与发票税额合计
     *
     * @param expEntity
     * @param invoiceAmountTotal
     * @param invoiceTaxAmount_total
     */
    private void calTotalInvoiceAmount(final DynamicObject expEntity, BigDecimal invoiceAmountTotal,
            BigDecimal invoiceTaxAmount_total) {
        // Each extension field is written only when the expense entity has it, so bill types
        // without these fields are left as they are.
        if (ErCommonUtils.hasProperties(expEntity, new String[] {"er_ext_totalinvoiceamount"})) {
            expEntity.set("er_ext_totalinvoiceamount", invoiceAmountTotal);
        }
        if (ErCommonUtils.hasProperties(expEntity, new String[] {"er_ext_totalinvoicetaxamount"})) {
            expEntity.set("er_ext_totalinvoicetaxamount", invoiceTaxAmount_total);
        }
    }
}
