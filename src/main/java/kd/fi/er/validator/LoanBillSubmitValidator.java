/*
 * Checks loan and prepayment bills on submit, one data entity at a time, and skips any bill with
 * no expense rows. It sums the approved amounts of the expense rows and, when the cost company's
 * world config enables withholding and the bill bears it, subtracts the withholding tax. The
 * receive amounts of the payment rows must equal that figure exactly. Only when they match does it
 * go on to flag disabled payer banks, apply the loan balance limit and, for prepayment bills,
 * check currencies and amounts against the linked contracts. Each of the first three failures
 * stops the later checks for that bill.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.lang3.StringUtils;

/**
 * 借款单提交校验，比较费用明细分录合计金额与付款信息分录合计行的收款金额
 *
 */
public class LoanBillSubmitValidator extends AbstractValidator {
    /**
     * Used only to trace the two totals that are compared before the first error check.
     */
    private static final Log logger = LogFactory.getLog(LoanBillSubmitValidator.class);

    @Override
    public void validate() {
        // Errors are attached to the entity that caused them, so one bill failing does not block
        // checks on the others.
        ExtendedDataEntity[] dataEntitys = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 1、明细借款金额
            DynamicObjectCollection expenseEntrys =
                    dynamicObject.getDynamicObjectCollection("expenseentryentity");
            // A bill with no expense rows gets no payment, bank, limit or contract check at all.
            if (expenseEntrys == null || expenseEntrys.isEmpty()) {
                continue;
            }
            // Adds up the approved amounts of all expense rows, for example 100 and 50 give 150.
            BigDecimal approveAmount = expenseEntrys.stream()
                    .map(v -> v.getBigDecimal("expeapprovecurramount"))
                    .reduce((v1, v2) -> v1.add(v2))
                    .orElse(BigDecimal.ZERO);
            // 如果开启世界版本配置，并且开关打开，申请金额已扣除预提扣税
            String name = dynamicObject.getDynamicObjectType().getName();
            // The mapping type is looked up by the entity type name; when it is null, the approved
            // total is used without any withholding deduction.
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(name);
            if (invoiceMappingType != null) {
                DynamicObject costCompany = null;
                if (StringUtils.isNotEmpty(invoiceMappingType.costCompanyKey)) {
                    costCompany = dynamicObject.getDynamicObject(invoiceMappingType.costCompanyKey);
                }
                Long costCompanyId = ErCommonUtils.getPk(costCompany);
                // Withholding is deducted only when the cost company has a world config and that
                // config enables withholding tax.
                if (ErWorldConfig.hasConfig(costCompanyId)) {
                    WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                    // 预提预扣抵扣配置
                    if (configBO.enableWithholdingTax()) {
                        WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dynamicObject);
                        WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                        // Defaults to true, so a bill type without the whtaxbear field always has
                        // the deduction applied.
                        boolean whTaxBear = true;
                        if (dynamicObject.containsProperty("whtaxbear")) {
                            whTaxBear = dynamicObject.getBoolean("whtaxbear");
                        }
                        // 预提扣税-抵扣 true
                        if (whTaxBear) {
                            BigDecimal withholdingTax = BigDecimal.ZERO;
                            DynamicObjectCollection whEntrys =
                                    dynamicObject.getDynamicObjectCollection(whTaxType.getEntryKey());
                            DynamicObjectType dynamicObjectType = whEntrys.getDynamicObjectType();
                            // If the withholding entry type has no parent-currency tax field, the
                            // tax stays zero. Otherwise an approved total of 1000 with 60 tax
                            // leaves 940, which the payment rows must then match.
                            if (dynamicObjectType.getProperty(whTaxField.parentCurTaxAmount) != null) {
                                withholdingTax = AmountUtils.getEntryAmount(whEntrys, whTaxField.parentCurTaxAmount);
                            }
                            approveAmount = approveAmount.subtract(withholdingTax);
                        }
                    }
                }
            }

            // 2、付款信息收款金额
            DynamicObjectCollection accountEntrys =
                    dynamicObject.getDynamicObjectCollection("accountentry");
            // index is the 1-based row number that is reported in the disabled-bank message.
            BigDecimal sumAmount = BigDecimal.ZERO;
            boolean isHavePayee = false;
            List<Integer> indexs = new ArrayList<>();
            int index = 1;
            for (DynamicObject accountEntry : accountEntrys) {
                // 收款金额
                sumAmount = sumAmount.add(accountEntry.getBigDecimal("receiveamount"));
                String payerType = accountEntry.getString("payertype");
                // If any row has the PAYER type, the loan limit check later runs whatever the
                // storage-limit setting says.
                if (PayerTypeEnum.PAYER.getType().equals(payerType)) {
                    isHavePayee = true;
                }
                DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                // Rows with no payer bank are not flagged. Only a bank whose enable flag is false
                // adds its row number.
                if (payerbank != null && !payerbank.getBoolean("enable")) {
                    indexs.add(index);
                }
                index ++;
            }
            logger.info("approveAmount:" + approveAmount + ",sumAmount:" + sumAmount);
            // 校验收款金额合计与申请金额是否相等
            if (sumAmount.compareTo(approveAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录的收款金额之和不等于付现金额。",
                        "LoanBillSubmitValidator_4", "fi-er-opplugin"));
            } else if (!indexs.isEmpty()) {
                // For rows [2, 5], the first replace keeps only digits, '|' and commas, giving
                // "2,5". The second turns the commas into full-width commas for the message.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "LoanBillSubmitValidator_5",
                        "fi-er-opplugin", indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
            } else {
                // The loan limit check runs when a payee row exists or when storageLimits reports
                // a limit for the bill's company and this entity key.
                if (isHavePayee || (ErCommonUtils.storageLimits(
                        ErCommonUtils.getPk(((DynamicObject) dynamicObject.get("company")).getPkValue()), getEntityKey()))) {
                    //借款限制,结合关联存量是否开关,是否严格控制
                    Set<Long> itemSet = dynamicObject.getDynamicObjectCollection("expenseentryentity")
                            .stream().map(row -> ErCommonUtils.getPk(row.getDynamicObject("expenseitem")))
                            .filter(pk -> pk != null).collect(Collectors.toSet());
                    // The item set holds the distinct non-null expense item ids. A non-blank
                    // message is a fatal error, and continue skips the contract checks for this
                    // bill.
                    String msg = LoanBalanceServiceHelper.getloanBillMsg(dynamicObject.getDynamicObject("company"),
                            dynamicObject.getDynamicObject("applier"), itemSet);
                    if (StringUtils.isNotBlank(msg)) {
                        addFatalErrorMessage(dataEntity, msg);
                        continue;
                    }
                }

                // 3、关联合同金额校验
                if (ErEntityTypeUtils.isPrePayBill(dynamicObject.getDataEntityType().getName())) {

                    // 3.1、关联合同 - 是否框架合同关联合同明细 校验
                    String writeOffType = (String) ErCommonUtils.getEMParameter(
                            ErCommonUtils.getPk(((DynamicObject) dynamicObject.get("company")).getPkValue()),
                            "er010");
                    // currAmountTO sums currexpenseamount and is compared with the base-currency
                    // prepayable total. expenseAmountTO sums expenseamount and is compared with
                    // the original-currency total.
                    BigDecimal currAmountTO = BigDecimal.ZERO;
                    BigDecimal expenseAmountTO = BigDecimal.ZERO;

                    if (expenseEntrys != null && !expenseEntrys.isEmpty()) {
                        currAmountTO = expenseEntrys.stream().map(e -> (BigDecimal) e.get("currexpenseamount"))
                                .reduce((a, b) -> a.add(b))
                                .orElse(BigDecimal.ZERO);

                        expenseAmountTO = expenseEntrys.stream().map(e -> (BigDecimal) e.get("expenseamount"))
                                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                    }
                    // 框架合同，则不校验合同
                    boolean frameworkcontract = dynamicObject.getBoolean("frameworkcontract");
                    // For a framework contract bill, no currency or amount check is made against
                    // the contracts.
                    if (!frameworkcontract) {
                        // 有关联合同则校验
                        DynamicObjectCollection contracts = dynamicObject.getDynamicObjectCollection("contractentry");

                        if (contracts.size() > 0) {
                            // 原币核销时，预付明细币种与关联合同币种必须一致
                            if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)
                                    && contracts != null && contracts.size() > 0) {
                                // Collects the currency ids of all contract rows and all expense
                                // rows. A union larger than one means mixed currencies: contracts
                                // in A and one expense row in B give {A, B}, which is an error,
                                // and continue skips the amount checks.
                                Set<Long> contractCurrency = contracts.stream().map(v -> (Long) ((DynamicObject) v.get("contractexpcurrency")).getPkValue()).collect(Collectors.toSet());
                                Set<Long> expcurrency = expenseEntrys.stream().map(p -> (Long) ((DynamicObject) p.get("entrycurrency")).getPkValue()).collect(Collectors.toSet());
                                Set<Long> totalIds = Sets.newHashSet();
                                totalIds.addAll(contractCurrency);
                                totalIds.addAll(expcurrency);
                                if (totalIds.size() > 1) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "所有预付明细分录币种、关联合同分录币种必须一致。",
                                            "RelationContractAmountValidator_11", "fi-er-opplugin")));
                                    continue;
                                }
                            }

                            // The diff range from ErStdConfig is passed to compareWithTail. An
                            // error is raised only when that comparison of the requested total
                            // against the available total returns a positive result.
                            BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
                            // 本位币，可预付总和
                            BigDecimal currCanAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("concurrcanloanamount"))
                                    .reduce((a, b) -> a.add(b))
                                    .orElse(BigDecimal.ZERO);

                            // 原币，可预付总和
                            BigDecimal canloanAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractcanloanamount"))
                                    .reduce((a, b) -> a.add(b))
                                    .orElse(BigDecimal.ZERO);

                            // The write-off type read from the company's er010 parameter decides
                            // the comparison. Original-currency write-off compares the
                            // original-currency totals; any other type compares the base-currency
                            // totals.
                            if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
                                //申请金额原币合计不能超出关联合同可预付金额原币合计，超过提示，不能提交
                                if (PublicBillUtil.compareWithTail(expenseAmountTO, canloanAmountTO, diff) > 0) {
                                    this.addErrorMessage(dataEntity,
                                            ResManager.loadKDString(
                                                    "预付信息申请金额原币合计不能超出关联合同可预付金额原币合计，请修改后再提交。",
                                                    "RelationContractAmountValidator_17", "fi-er-opplugin"));
                                }
                            } else if (PublicBillUtil.compareWithTail(currAmountTO, currCanAmountTO, diff) > 0) {
                                // 预付金额本位币合计不能超过可预付金额本位币合计
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("预付信息申请金额本位币合计不能超出关联合同可预付金额本位币合计，请修改后再提交。",
                                                "RelationContractAmountValidator_4", "fi-er-opplugin"));
                            }
                        }
                    }
                }
            }
        }

    }

}
