/*
 * Invoice-side handling for deleting an expense bill: the target invoice status is unused. Besides
 * the inherited status update, it removes the link between the bill's invoices and the bill
 * through the invoice switch service. If the operation rolls back, the status to restore comes
 * from the bill status, and rollback is skipped when that status equals the target.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ErBillStatusEnum;

public class BillDeletePlugin extends BillOpPlugin {
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.unused;
    }

    /**
     * Maps the bill status to the invoice status to restore: A gives submitted, H gives unused, D
     * depends on configuration, and any other status gives unused.
     */
    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {

        String billStatus = dataEntity.getString("billstatus");

        // A 已审核：回退为已提交
        // H 已支付：回退为未使用
        // D 已提交：按参数回退为未使用或已提交
        if (ErBillStatusEnum.A.toString().equals(billStatus)) {
            return InvoiceStatusEnum.submitted;
        } else if (ErBillStatusEnum.H.toString().equals(billStatus)) {
            return InvoiceStatusEnum.unused;

        } else if (ErBillStatusEnum.D.toString().equals(billStatus)) {
            // When the config flag is true, D restores unused; otherwise it restores submitted.
            boolean isSetInvoiceStatusUnusedWhenUnsubmit = ErStdConfig.isSetInvoiceStatusUnusedWhenUnsubmit();
            if(isSetInvoiceStatusUnusedWhenUnsubmit){
                return InvoiceStatusEnum.unused;

            }else {
                return InvoiceStatusEnum.submitted;

            }

        } else {

            return InvoiceStatusEnum.unused;

        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntitys();
        if (dataEntities.length > 0) {
            // Each bill's own status decides for that bill. For example, a paid bill (H) maps to
            // unused, the same as the target, so no rollback runs for it.
            dataEntities = Arrays.stream(dataEntities)
                    .filter(o -> this.getTargetStatus().getValue() != getRollbackStatus(o).getValue()).toArray(DynamicObject[]::new);
            if (dataEntities.length == 0) {// 目标状态与回滚状态相同，无需回滚
                return;
            }
        }
        super.rollbackOperation(new RollbackOperationArgs(args.getOperationKey(), dataEntities));
    }

    @Override
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject targetDynamicObject, String taxRegNum)
            throws Exception {
        // 更新单据发票状态
        super.updateInvoiceStatus(targetDynamicObject, taxRegNum);

        DynamicObject invoiceOrgDO = getInvoiceOrgDO(targetDynamicObject);

        // The invoice organization's primary key is sent to the service as costCompanyId.
        Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);

        Map<String, Object> param = new HashMap<>();
        param.put("fireKey", operateMeta.get("type"));
        param.put("pluginName", getPluginName());
        param.put("costCompanyId", invoiceOrgId);
        DeleteInvoiceRespParam delRespParam = InvoiceSwitchService.getInstanceService().deleteRelationBetweenInvoiceAndBill(targetDynamicObject, param);

        // Only the error code of the unlink call is returned; the result of the inherited status
        // update is not passed on.
        UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
        result.setErrcode(delRespParam.getErrcode());
        return result;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("删除", "BillDeletePlugin_0", "fi-er-opplugin", new Object[0]);
    }

}
