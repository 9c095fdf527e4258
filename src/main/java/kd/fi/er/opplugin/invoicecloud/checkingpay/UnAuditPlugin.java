/*
 * Runs the inherited unaudit flow, reads the invoice organization from the bill header field
 * company, and adds one extra unaudit validator after the inherited ones.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillUnAuditPlugin;
import kd.fi.er.validator.UnAuditXKValidator;

public class UnAuditPlugin extends BillUnAuditPlugin {

    @Override
    protected String getInvoiceOrgName() {
        // 发票对应审核校验的公司字段名->单据头company
        return "company";
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new UnAuditXKValidator());
    }
}
