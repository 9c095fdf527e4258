/*
 * Saves reimbursement control records. Before saving, it loads the fields that later steps read
 * and registers an amount validator. Inside the transaction, each record gets its modifier and
 * modify time stamped. A record whose total is zero or negative gets its total rebuilt from its
 * monthly or quarterly fields, following its expense item's control method. After the transaction
 * step, source apply bills of type er_reimctlapplybill that these records point to are loaded and
 * saved with a new status.
 */
package kd.fi.er.opplugin.web.reimctl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.fi.er.validator.ErReimburseAmountValidator;

import org.apache.commons.lang3.StringUtils;

public class ErReimCtlSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(ErReimCtlSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the fields that beginOperationTransaction and writeBackState read, so they are
        // added to the loaded set here.
        List<String> keys = e.getFieldKeys();
        keys.add("totalamount");
        keys.add("wbsrcbilltype");
        keys.add("expenseitem.reimburseamountctlmethod");
        keys.add("wbsrcbillid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new ErReimburseAmountValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        RequestContext requestContext = RequestContext.get();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("modifier", requestContext.getUserId());
            dataEntity.set("modifytime", new Date());
            BigDecimal totalAmount = dataEntity.getBigDecimal("totalamount");
            // Only a total of zero or less is rebuilt, and a positive total is kept as entered.
            // For example, month1 to month12 at 100 each under the Monthly or Accumulative method
            // gives 1200.
            if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
                String ctrlMethod = dataEntity.getDynamicObject("expenseitem").getString("reimburseamountctlmethod");
                BigDecimal totalYearAmount = BigDecimal.ZERO;
                // Monthly and Accumulative both sum month1 to month12, and Quarterly sums quarter1
                // to quarter4. Any other method leaves totalYearAmount at zero, so the total is
                // overwritten with zero.
                if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
                        || StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {
                    String monthPrefix = "month";
                    BigDecimal monthAmount;
                    for (int i = 1; i <= 12; i++) {
                        monthAmount = dataEntity.getBigDecimal(monthPrefix + "" + i);
                        totalYearAmount = totalYearAmount.add(monthAmount);
                    }
                } else if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) {
                    String quarterPrefix = "quarter";
                    BigDecimal quarterAmount;
                    for (int i = 1; i <= 4; i++) {
                        quarterAmount = dataEntity.getBigDecimal(quarterPrefix + "" + i);
                        totalYearAmount = totalYearAmount.add(quarterAmount);
                    }
                }
                dataEntity.set("totalamount", totalYearAmount);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first, and then the source bills are updated as part of this
        // operation's end-of-transaction step.
        super.endOperationTransaction(e);
        writeBackState(e);
    }


    private void writeBackState(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set means several records that point to the same apply bill add one id and cause one
        // update.
        Set<Long> srcBillIds = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            String srcType = (String) dataEntity.get("wbsrcbilltype");
            if ("er_reimctlapplybill".equals(srcType)) {
                Long srcId = (Long) dataEntity.get("wbsrcbillid");
                // Ids that are null or 0 are skipped, so a record with no real source bill causes
                // no load.
                if (srcId != null && srcId != 0) {
                    srcBillIds.add((Long) dataEntity.get("wbsrcbillid"));
                }
            }
        }
        if (srcBillIds.size() > 0) {
            log.info("反写额度申请单“关闭”状态,更新的数据:" + SerializationUtils.toJsonString(srcBillIds));
            QFilter qf = new QFilter("id", "in", srcBillIds);
            // Only id and billstatus are loaded, which is enough to change the status and save. An
            // id with no matching bill simply adds no entry to the array.
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("er_reimctlapplybill", "id,billstatus", new QFilter[]{qf});
            for (int i = 0; i < applyBills.length; i++) {
                DynamicObject applyBill = applyBills[i];
                // 'I' marks the source apply bill as closed
                applyBill.set("billstatus", 'I');
            }
            SaveServiceHelper.save(applyBills);
        }
    }
}
