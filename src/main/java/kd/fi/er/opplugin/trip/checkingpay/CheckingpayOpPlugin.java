/*
 * Keeps the header totals of a checking-pay bill in step with its invoice and expense rows during
 * an operation. The framework first calls onPreparePropertys, which loads every field. It then
 * calls onAddValidators, which recomputes currency totals for bills sent through the web API. Last
 * comes beforeExecuteOperationTransaction, which sums the rows into header fields. Because of this
 * order, the values written to the header come from fully loaded rows just before the transaction
 * saves them.
 */
package kd.fi.er.opplugin.trip.checkingpay;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.OperateUtils;

public class CheckingpayOpPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRYENTITY = "entryentity";
    private static final String INVOICEENTRY = "invoiceentry";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded, not a chosen list, because the later steps read several
        // entry-level amounts and AmountUtils recalculates the whole bill.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // webapi 来源的单据先重算金额
        String isWebapi = getOption().getVariableValue("webapitag_of_datasource", "");
        // Recalculation happens only when the option variable equals "true" in any letter case;
        // when the variable is absent, the default empty string skips it.
        if ("true".equalsIgnoreCase(isWebapi) && null != e.getDataEntities()) {
            for(DynamicObject dataEntity: e.getDataEntities()){
                AmountUtils.calcCurrTotalAmount(dataEntity);
            }
        }
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject d : e.getDataEntities()) {
            DynamicObjectCollection invoiceentry = d.getDynamicObjectCollection("invoiceentry");
            DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
            BigDecimal invamount = BigDecimal.ZERO;
            BigDecimal settaxamount = BigDecimal.ZERO;
            BigDecimal invffsettaxamount = BigDecimal.ZERO;
            // Example: invoices with totalamount 100 and 50 and offsetamount 10 and 5 give
            // invamount 150 and invffsettaxamount 15; with no invoice rows both stay zero.
            for (DynamicObject invoice : invoiceentry) {
                invamount = invamount.add(invoice.getBigDecimal("totalamount"));
                invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
            }
            for (DynamicObject entry : entryentity) {
                settaxamount = settaxamount.add(entry.getBigDecimal("taxamount"));
            }
            // Example: offsets summing to 15 against entry taxes summing to 12 give 3; the result
            // is negative when the entry taxes exceed the offsets.
            BigDecimal differentffsettax = invffsettaxamount.subtract(settaxamount);// 冲抵金额与税额的差额
            d.set("invamount", invamount);
            d.set("settaxamount", settaxamount);
            d.set("invffsettaxamount", invffsettaxamount);
            d.set("differentffsettax", differentffsettax);
        }
    }
}
