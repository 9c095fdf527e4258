/*
 * Invoice handling for the save-supplementary-invoice operation on an expense bill. It loads the
 * header, expense, trip, invoice and link fields that the checks need. It adds a validator that,
 * per company setting, runs the total-amount check on bills with invoice items. On the saveinvoice
 * key, it recomputes each bill's image-scan setting inside the transaction. Invoices move to
 * audited, and back to unused on rollback. currenBillType and getAmount map an entity id to a
 * reimbursement type and its amount field.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.invoicecloud.validate.DefaultInvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.InvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateItem;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 保存后补发票操作
 *
 */
public class BillSupplementSavePlugin extends BillOpPlugin {

    private static final Log logger = LogFactory.getLog(BillSupplementSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make the operation load the listed properties; fields not added here are not
        // available to the validator or transaction code below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("company");
        fieldKeys.add("expenseentryentity.expeapproveamount");
        fieldKeys.add("entryentity.orientryappamount");
        fieldKeys.add("invoiceitementry");
        fieldKeys.add("invoiceitementry.totalamount");
        fieldKeys.add("invoiceitementry.itementryid");
        fieldKeys.add("invoiceitementry.invoiceheadentryid");

        fieldKeys.add("invoiceandexpense");
        fieldKeys.add("invoiceandexpense.expenseentryid");
        fieldKeys.add("invoiceandexpense.invoiceentryid");

        fieldKeys.add("invoiceentry.totalamount");
        fieldKeys.add("imageno");

        fieldKeys.add("creator");//创建人
        fieldKeys.add("createtime");//创建时间
        fieldKeys.add("modifier");//修改人
        fieldKeys.add("modifytime");//修改时间
        fieldKeys.add("company");//申请单位
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");

        fieldKeys.add("expenseentryentity");// 业务明细
        fieldKeys.add("tripentry");// 差旅明细
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");

        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");// 无需发票
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");// 无需发票
        fieldKeys.add("settlementtype");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Checks each bill separately; a failure adds messages to that bill only.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();

                    //公司
                    DynamicObject company = bill.getDynamicObject("company");
                    // A bill with no company skips all checks, because the amount-over parameter
                    // is looked up by company.
                    if (company == null) {
                        continue;
                    }
                    Long companyId = (Long) company.getPkValue();


                    DynamicObjectCollection invoiceItemEntryDOs = bill.getDynamicObjectCollection("invoiceitementry");
                    // Bills with no invoice item entries have nothing to compare and are not
                    // checked.
                    if (!invoiceItemEntryDOs.isEmpty()) {
                        /**
                         * 校验发票已填报金额低于单据费用明细金额
                         */
                        Boolean allowOver = SystemParamterUtil.isAmountOverInvoice(companyId);
                        // When the company's parameter allows amounts over the invoice, the
                        // total-amount check is skipped entirely.
                        if (!allowOver) {
                            // 校验当前发票已填报金额是否低于单据费用明细金额
                            InvoiceBillMappingType billType = ErEntityTypeUtils.getInvoiceMappingType(bill);
                            // Bill types with no invoice mapping type are not checked.
                            if (billType != null) {
                                InvoiceValidateService validateService = new DefaultInvoiceValidateService();
                                InvoiceValidateResult result = validateService.checkTotalAmount(bill, billType);

                                if (!result.isPassed()) {
                                    // Each failing item becomes a message at its own level, so one
                                    // bill can collect several messages.
                                    for (InvoiceValidateItem item : result.getItems()) {
                                        addMessage(dataEntity, item.getMessage(), item.getLevel());
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // The parent runs first; the image-scan recompute runs only for the saveinvoice operation
        // key.
        if ("saveinvoice".equals(args.getOperationKey())) {

            DynamicObject[] dataEntities = args.getDataEntities();
            for (DynamicObject dynamicObject : dataEntities) {
                HeadInvoiceStatusUtil.needScanSetting(dynamicObject);

            }
        }
    }

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.audited;
    }

    /**
     * Rollback always restores unused, whatever state the bill is in.
     */
    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.unused;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("保存后补发票", "BillSupplementSavePlugin_0", "fi-er-opplugin", new Object[0]);
    }

    /**
     * Returns null for any entity that is not a daily, public or trip reimbursement bill.
     */
    protected InvoiceUtils.BillEntityType currenBillType(String entityId) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.DailyReimburse;
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.PublicReimburse;
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.TripReimburse;
        } else {
            return null;
        }
    }

    /**
     * Daily and public reimbursement bills use expeapprovecurramount, trip bills use
     * entryappamount, and any other entity gets an empty string.
     */
    protected String getAmount(String entityId) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "expeapprovecurramount";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "expeapprovecurramount";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "entryappamount";
        } else {
            return "";
        }
    }

}
