/*
 * Lists expense bill kinds with their entity identifiers; ErEntityTypeUtils.getEntityType finds a
 * constant by scanning these in declaration order.
 */
package kd.fi.er.common;

/**
 * 费用核算单据实体类型
 */
public enum EntityTypeEnum {
    DAILYAPPLYBILL("er_dailyapplybill"),
    DAILYLOANBILL("er_dailyloanbill"),
    DAILYREIMBURSEBILL("er_dailyreimbursebill"),
    PUBLICREIMBURSEBILL("er_publicreimbursebill"),
    PREPAYBILL("er_prepaybill"),
    TRIPREQBILL("er_tripreqbill"),
    TRIPREQBILLINTER("er_tripreqbill_inter"),
    TRIPREIMBURSEBILL("er_tripreimbursebill"),
    TRIPREIMBURSE_CARDGRID("er_tripreimburse_cardgrid"),
    REIMCTLAPPLYBILL("er_reimctlapplybill");

    /**
     * Identifiers are distinct across the constants, so a lookup by identifier finds at most one.
     */
    private final String entityId;

    EntityTypeEnum(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
