/*
 * Invoice-side handling for unauditing an expense bill: its invoices go back to submitted at the
 * invoice cloud, and back to audited if the operation rolls back.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

public class BillUnAuditPlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("反审核", "BillUnAuditPlugin_0", "fi-er-opplugin", new Object[0]);
    }
}
