/*
 * For each invoice row produced by the caller's function that was not picked from a billing pool,
 * checks whether the company's pool already holds an invoice with the same number and date. If it
 * does, the user is told to pick that invoice from the pool instead. Whether a row is checked
 * depends on the company's pool configuration and the invoice's origin. One pool query is run for
 * each row that qualifies.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.PoolSyncRange;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;

/**
 * 账单池管控：公司配置了账单池时，同步范围内的发票若已在该公司的账单池中（按发票号码与开票日期），须从账单池选取，
 * 不得再直接录入。
 */
public class BillingPoolControlValidator extends AbstractValidator {

    /**
     * Set at construction; it turns each bill into its invoice rows, so the same check can serve
     * different bill layouts.
     */
    private final Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> argsFunc;

    public BillingPoolControlValidator(Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> argsFunc) {
        this.argsFunc = argsFunc;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (BillingPoolControlValidatorArgs args : argsFunc.apply(dataEntity)) {
                // A nonzero billing id means the row already came from the pool and needs no
                // check, while null and 0 both mean no pool record was chosen.
                if (args.billingId != null && args.billingId != 0L) {
                    continue;
                }
                List<BillingPoolConfigModel> configs = BillingPoolConfigUtils.queryPoolConfigs(args.accountOrg);
                // Because && binds tighter than ||, a row is skipped when the company has no
                // config at all, or when the first config's range is not ALL and the invoice is
                // neither added manually nor multi-reimbursable. Under range ALL every row is
                // checked, and only the first config is ever consulted.
                if (configs.isEmpty() || !PoolSyncRange.ALL.equalRange(configs.get(0).getRangOfSync())
                        && !(InvoiceFrom.ManualAdd.equalsFrom(args.invoiceFrom) || args.ismutilreimburse)) {
                    continue;
                }
                // A pool record matches only when cost company, invoice number and invoice date
                // are all equal.
                DynamicObject pool = QueryServiceHelper.queryOne("er_billingpool", "billno", new QFilter[]{
                        new QFilter("costcompany", "=", args.accountOrg), new QFilter("invoiceno", "=", args.invoiceNo),
                        new QFilter("invoicedate", "=", args.invoiceDate)});
                if (pool != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票%s已在账单池%s中，请从账单池选取。", "BillingPoolControlValidator_0", "fi-er-opplugin"), args.invoiceNo, pool.getString("billno")));
                }
            }
        }
    }

    /**
     * 一行发票：费用承担公司、开票日期、发票号码、所选账单池、是否多次报销、发票来源
     */
    public static class BillingPoolControlValidatorArgs {

        /**
         * An immutable holder read only by the enclosing validator; every field is final and set
         * once in the constructor.
         */
        private final Long accountOrg;
        private final Date invoiceDate;
        private final String invoiceNo;
        private final Long billingId;
        private final boolean ismutilreimburse;
        private final String invoiceFrom;

        public BillingPoolControlValidatorArgs(Long accountOrg, Date invoiceDate, String invoiceNo, Long billingId,
                                               boolean ismutilreimburse, String invoiceFrom) {
            this.accountOrg = accountOrg;
            this.invoiceDate = invoiceDate;
            this.invoiceNo = invoiceNo;
            this.billingId = billingId;
            this.ismutilreimburse = ismutilreimburse;
            this.invoiceFrom = invoiceFrom;
        }
    }
}
