/*
 * Walks every detail row of every trip segment. For each row that carries both an order number and
 * an invoice number, it looks up that order's invoice and reports a mismatch with 1-based segment
 * and row positions.
 */
package kd.fi.er.opplugin.web.validator.tripreimbursebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票匹配订单校验：明细同时有订单号 ordernum 与发票号 invoiceno_entry 时，订单（er_allorderbill）已开的发票 invoiceno
 * 须是该发票。
 */
public class TripInvoiceMatchOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection trips = dataEntity.getDataEntity().getDynamicObjectCollection("tripentry");
            // Index loops are used because the positions feed the message as i + 1 and j + 1.
            for (int i = 0; i < trips.size(); i++) {
                DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entrys.size(); j++) {
                    DynamicObject entry = entrys.get(j);
                    String invoiceNo = entry.getString("invoiceno_entry");
                    // If either value is blank the row is skipped and no query runs.
                    if (StringUtils.isBlank(entry.getString("ordernum")) || StringUtils.isBlank(invoiceNo)) {
                        continue;
                    }
                    // There is one query per qualifying row. When no order matches, the result is
                    // null and the row passes.
                    DynamicObject order = QueryServiceHelper.queryOne("er_allorderbill", "invoiceno",
                            new QFilter[]{new QFilter("ordernum", "=", entry.getString("ordernum"))});
                    // A missing order, or an order without an invoice number, passes. The
                    // comparison is an exact string match, so "001" and "1" count as different.
                    if (order != null && StringUtils.isNotBlank(order.getString("invoiceno")) && !invoiceNo.equals(order.getString("invoiceno"))) {
                        // For example, the second detail row of the first segment is reported as
                        // "第1段行程第2行".
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s段行程第%2$s行明细的发票与订单%3$s不匹配。",
                                "TripInvoiceMatchOrderValidator_0", "fi-er-opplugin"), i + 1, j + 1, entry.getString("ordernum")));
                    }
                }
            }
        }
    }
}
