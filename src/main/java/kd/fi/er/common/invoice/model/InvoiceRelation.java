package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 主视角一行分录与另一方关联分录的关系
 */
public class InvoiceRelation {

    private final Set<Long> otherViewIds = new LinkedHashSet<>();

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }
}
