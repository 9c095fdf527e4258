package kd.fi.er.common.invoice.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 发票与费用关联分录的读取
 */
public final class InvoiceUtils2 {

    private InvoiceUtils2() {
    }

    /**
     * 单据的发票与费用关系，按主视角一方的分录 id 分组。
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(DynamicObject bill, RelationMainView view,
                                                                        InvoiceBillMappingType mappingType) {
        Map<Long, InvoiceRelation> group = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(mappingType.relationEntryKey)) {
            group.computeIfAbsent(row.getLong(view.getMainKey()), k -> new InvoiceRelation())
                    .getOtherViewIds().add(row.getLong(view.getOtherKey()));
        }
        return group;
    }
}
