/*
 * Reuses the daily invoice rules but walks the expense rows nested under each trip, and words its
 * messages with both the trip number and the row number. The mapping type it returns changes the
 * entry and amount keys that the parent reads.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 差旅报销单提交的发票校验：费用明细为各行程（tripentry）下的明细 entryentity，消息指明行程与明细行
 */
public class TripReimSubmitCheckInvoiceValidator extends ReimSubmitCheckInvoiceValidator {

    @Override
    public InvoiceBillMappingType getEntityType() {
        return TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        List<DetailExpenseModel> models = new ArrayList<>();
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            DynamicObjectCollection rows = trips.get(i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < rows.size(); j++) {
                // The model stores the row index within its trip and the trip index as parent, so
                // row numbering restarts at 0 for every trip. For example, the first row of the
                // second trip is stored as (0, 1).
                models.add(new DetailExpenseModel(rows.get(j), j, i));
            }
        }
        return models;
    }

    @Override
    public void addNoneInvoiceErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int entityRowIndex) {
        // entityRowIndex is the trip index and rowIndex the row within that trip, both shown
        // one-based, so (0, 1) reads as trip 2, row 1.
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d段行程第%d行明细未附发票，请关联发票或勾选未附发票。", "TripReimSubmitCheckInvoiceValidator_0", "fi-er-opplugin"), entityRowIndex + 1, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int entityRowIndex) {
        // Uses the same indexing as the missing-invoice message, and the level passed by the
        // caller sets its severity.
        addMessage(dataEntity, String.format(ResManager.loadKDString("第%d段行程第%d行明细币别与关联发票币别不一致。", "TripReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin"), entityRowIndex + 1, rowIndex + 1), errorLevel);
    }
}
