/*
 * Keeps an expense share bill's header totals in step with its share entries and to-be-shared
 * entries when the bill is saved or submitted. onPreparePropertys asks for the fields that the
 * later hooks read. The validator adds up the four totals and writes them to the header. On every
 * operation except save, it then rejects a bill whose two approved totals differ. Before the
 * transaction, submit operations copy the first share entry's cost company to the header, and save
 * and submit operations shorten overlong invoice numbers on the to-be-shared entries.
 */
package kd.fi.er.opplugin.share;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 单据操作插件
 */
public class ExpenseShareBillOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Operation keys: both submit keys set sharecompany, all three shorten invoice numbers, and
     * only save skips the amount check in the validator.
     */
    private static final String OP_SUBMIT = "submit";

    private static final String OP_APPROVE_SUBMIT = "approveandsubmit";

    private static final String OP_SAVE = "save";

    /**
     * Used only to record a submitted bill that has no share entries.
     */
    private static final Log logger = LogFactory.getLog(AbstractOperationServicePlugIn.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Keys added here are loaded onto the bills that the validator and
        // beforeExecuteOperationTransaction receive; dotted keys load a sub-property of an entry
        // or of referenced base data.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("shareway");

        // The billhead_lk entry and its link columns are loaded alongside the bill.
        fieldKeys.add("billhead_lk");
        fieldKeys.add("billhead_lk.billhead_lk_stableid");
        fieldKeys.add("billhead_lk.billhead_lk_sbillid");
        fieldKeys.add("billhead_lk.billhead_lk_sid");

        fieldKeys.add("currency");
        fieldKeys.add("currency.amtprecision");

        fieldKeys.add("expenseentryentity");
        fieldKeys.add("currexpenseamount");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("expenseentryentity_wait");
        fieldKeys.add("expenseamount_wait");
        fieldKeys.add("currexpenseamount_wait");
        fieldKeys.add("expeapprovecurramount_w");
        fieldKeys.add("approvetax_wait");

        fieldKeys.add("reimburseamount");// 报销总额
        fieldKeys.add("approveamount");// 核定总额
        fieldKeys.add("waitamount");// 待分摊总额
        fieldKeys.add("waitapproveamount");// 待核定总额

        fieldKeys.add("expenseentryentity_rule");
        fieldKeys.add("sharerate_comrule");
        fieldKeys.add("expeapproveamount_wait");
        fieldKeys.add("entrycurrency_wait");
        fieldKeys.add("sumsharerate");
        fieldKeys.add("taxamount_wait");
        fieldKeys.add("deductibletax_wait");
        fieldKeys.add("this_e_applyamount");
        fieldKeys.add("this_e_currapplyamount");
        fieldKeys.add("this_e_approveamount");
        fieldKeys.add("this_e_approvecurramount");
        fieldKeys.add("this_e_approvetax");
        fieldKeys.add("this_e_tax");
        fieldKeys.add("this_e_notax");
        fieldKeys.add("this_e_apporvetax");
        fieldKeys.add("this_e_approvenotax");
        fieldKeys.add("sharemethod");
        fieldKeys.add("exchangerate_wait");
        fieldKeys.add("this_e_curprice");
        fieldKeys.add("expquotetype_wait");
        fieldKeys.add("sharecompany");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();

                    // Each total is a reduce with orElse(ZERO), so an empty entry collection gives
                    // zero; for example, entry amounts 100 and 50 give 150.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity");
                    // 报销总额 = 分录报销金额合计
                    BigDecimal totalReimAmount = entrys.stream()
                            .map(v -> v.getBigDecimal("currexpenseamount"))
                            .reduce((b1, b2) -> b1.add(b2))
                            .orElse(BigDecimal.ZERO);
                    // 核定总额 = 分录核定金额合计
                    BigDecimal totalApproveAmount = entrys.stream()
                            .map(v -> v.getBigDecimal("expeapprovecurramount"))
                            .reduce((b1, b2) -> b1.add(b2))
                            .orElse(BigDecimal.ZERO);

                    // The to-be-shared totals use the entry's this_e_currapplyamount and
                    // this_e_approvecurramount, not the _wait amount columns loaded above.
                    DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");
                    // 待分摊总额 = 待摊分录申请金额合计
                    BigDecimal totalWaitAmount = waitEntrys.stream()
                            .map(v -> v.getBigDecimal("this_e_currapplyamount"))
                            .reduce((b1, b2) -> b1.add(b2))
                            .orElse(BigDecimal.ZERO);
                    // 待核定总额 = 待摊分录核定金额合计
                    BigDecimal thisApproveAmount = waitEntrys.stream()
                            .map(v -> v.getBigDecimal("this_e_approvecurramount"))
                            .reduce((b1, b2) -> b1.add(b2))
                            .orElse(BigDecimal.ZERO);

                    // The totals are written to the header before the check and on every
                    // operation, so a bill that fails the check still holds the recomputed values.
                    bill.set("reimburseamount", totalReimAmount);
                    bill.set("approveamount", totalApproveAmount);
                    bill.set("waitamount", totalWaitAmount);
                    bill.set("waitapproveamount", thisApproveAmount);

                    // 校验金额合计
                    if (!OP_SAVE.equalsIgnoreCase(this.getOperateKey())
                            && thisApproveAmount.compareTo(totalApproveAmount) != 0) {
                        this.addErrorMessage(billEntity,
                                ResManager.loadKDString("分摊后核定金额合计不等于本次待摊核定金额合计，请修改。", "ExpenseShareBillOpPlugin_1", "fi-er-opplugin"));
                        continue;
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        // These keys are matched exactly and case-sensitively, while the validator compares the
        // save key ignoring case.
        if (opKey.equals(OP_SUBMIT) || opKey.equals(OP_APPROVE_SUBMIT)) {
            for (DynamicObject bill : e.getDataEntities()) {
                DynamicObjectCollection shareEntries = bill.getDynamicObjectCollection("expenseentryentity");
                if (!CollectionUtils.isEmpty(shareEntries)) {
                    // Only the first share entry's cost company is copied; the cost companies of
                    // later entries do not affect sharecompany.
                    DynamicObject costCompany = (DynamicObject) shareEntries.get(0).get("entrycostcompany");
                    bill.set("sharecompany", costCompany);
                } else {
                    logger.info("ShareEntries is empty!");
                }
            }
        }
        // Save is included here, so a bill saved as a draft also gets its invoice numbers
        // shortened.
        if (opKey.equals(OP_SAVE) || opKey.equals(OP_SUBMIT) || opKey.equals(OP_APPROVE_SUBMIT)) {
            for (DynamicObject bill : e.getDataEntities()) {
                DynamicObjectCollection waitEntries = bill.getDynamicObjectCollection("expenseentryentity_wait");
                if (!CollectionUtils.isEmpty(waitEntries)) {
                    for (DynamicObject waitEntry : waitEntries) {
                        // A null invoice number becomes an empty string, so it passes the length
                        // check unchanged.
                        String invoiceno = waitEntry.get("invoiceno_entry_wait") == null ? "" : String.valueOf(waitEntry.get("invoiceno_entry_wait"));
                        if (invoiceno.length() > 255) {
                            // For example, a 300-character value keeps its first 252 characters
                            // plus "...", giving 255 characters, which is the largest length left
                            // unchanged.
                            waitEntry.set("invoiceno_entry_wait", invoiceno.substring(0, 252) + "...");
                        }
                    }
                }
            }
        }
    }
}
