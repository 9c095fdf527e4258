/*
 * Builds and caches, per bill, the links between expense detail rows and invoice rows recorded in
 * the bill's relation entry. getAllInvoiceRelationGroup consults a cache keyed by mapping type,
 * bill and main view, and only on a miss calls group, which indexes both sides through models and
 * then classifies each main row. Cached results are not refreshed when the bill changes;
 * clearInvoiceTypeCacheRelation drops everything stored under one mapping type.
 */
package kd.fi.er.common.invoice.utils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 单据内费用明细与发票的关联关系（按发票映射的关联分录），按单据缓存，可按发票映射清除
 */
public final class InvoiceUtils2 {

    /**
     * Outer keys compare by identity, since InvoiceBillMappingType does not override equals; under
     * each mapping, bills sit in a synchronized WeakHashMap.
     */
    private static final Map<InvoiceBillMappingType, Map<DynamicObject, Map<RelationMainView, Map<Long, InvoiceRelation>>>> CACHE =
            new ConcurrentHashMap<>();

    private InvoiceUtils2() {
    }

    /** 清除该发票映射下各单据缓存的关联关系 */
    public static void clearInvoiceTypeCacheRelation(InvoiceBillMappingType mappingType) {
        // Skipping null matters because ConcurrentHashMap.remove throws on a null key.
        if (mappingType != null) {
            CACHE.remove(mappingType);
        }
    }

    /**
     * 按主视角分组的关联关系：主视角行的主键 -> 其关联的另一视角的行与对应关系；没有关联的行不在其中
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(DynamicObject bill, RelationMainView view,
                                                                       InvoiceBillMappingType mappingType) {
        Map<DynamicObject, Map<RelationMainView, Map<Long, InvoiceRelation>>> bills =
                CACHE.computeIfAbsent(mappingType, k -> Collections.synchronizedMap(new WeakHashMap<>()));
        // Each view is computed once per bill and then served from the cache, including an empty
        // map when nothing links.
        return bills.computeIfAbsent(bill, k -> new EnumMap<>(RelationMainView.class))
                .computeIfAbsent(view, k -> group(bill, view, mappingType));
    }

    /** 自动贴票：费用明细行主键 -> 贴到该行的发票明细行（发票明细分录 invoiceitementry 的 expenseentryid） */
    public static Map<Long, List<DynamicObject>> getAutoMapItemMappingInvoiceItem(DynamicObject bill) {
        // Rebuilt on every call; groupingBy keeps row order within each list, and expense rows
        // with no items get no key.
        return bill.getDynamicObjectCollection("invoiceitementry").stream()
                .collect(Collectors.groupingBy(item -> item.getLong("expenseentryid")));
    }

    private static Map<Long, InvoiceRelation> group(DynamicObject bill, RelationMainView view, InvoiceBillMappingType mappingType) {
        boolean expenseView = view == RelationMainView.VIEW_EXPENSE;
        Map<Long, DetailExpenseModel> expenses = models(mappingType.getAllExpenseEntityEntities(bill));
        Map<Long, DetailExpenseModel> invoices = models(bill.getDynamicObjectCollection("invoiceentry"));
        Map<Long, DetailExpenseModel> mainModels = expenseView ? expenses : invoices;
        Map<Long, DetailExpenseModel> otherModels = expenseView ? invoices : expenses;
        Map<Long, Set<Long>> byMain = new LinkedHashMap<>();
        Map<Long, Set<Long>> byOther = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(mappingType.relationEntryKey)) {
            long main = row.getLong(view.getMainKey());
            long other = row.getLong(view.getOtherKey());
            // Links whose id is missing from either side are dropped, and a repeated link
            // collapses in the sets.
            if (mainModels.containsKey(main) && otherModels.containsKey(other)) {
                byMain.computeIfAbsent(main, k -> new LinkedHashSet<>()).add(other);
                byOther.computeIfAbsent(other, k -> new LinkedHashSet<>()).add(main);
            }
        }
        Map<Long, InvoiceRelation> result = new LinkedHashMap<>();
        byMain.forEach((id, others) -> {
            boolean many = others.size() > 1;
            // E.g. in the expense view, expense 1 is linked to invoices A and B, and B is also
            // linked to expense 2: many is true and shared is true through B, giving IsNForN.
            boolean shared = others.stream().anyMatch(o -> byOther.get(o).size() > 1);
            // The enum takes the expense-side flag first, so the two flags swap places between the
            // views.
            InvoiceRelation relation = new InvoiceRelation(expenseView ? ItemInvoiceRelationEnum.of(shared, many)
                    : ItemInvoiceRelationEnum.of(many, shared));
            relation.getOtherViewIds().addAll(others);
            others.forEach(o -> relation.getOtherViewModels().add(otherModels.get(o)));
            result.put(id, relation);
        });
        return result;
    }

    private static Map<Long, DetailExpenseModel> models(List<DynamicObject> rows) {
        Map<Long, DetailExpenseModel> models = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            // The row index is the position in the flattened list and the parent index is always
            // -1; a repeated id keeps the later row.
            models.put(rows.get(i).getLong("id"), new DetailExpenseModel(rows.get(i), i, -1));
        }
        return models;
    }
}
