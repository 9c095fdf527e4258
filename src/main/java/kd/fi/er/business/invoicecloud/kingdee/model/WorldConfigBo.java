/*
 * Wraps one er_worldconfig row and reads its withholding tax settings directly from it.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;

/**
 * 公司的世界版本配置（er_worldconfig 一行）
 */
public class WorldConfigBo {

    private final DynamicObject config;

    public WorldConfigBo(DynamicObject config) {
        this.config = config;
    }

    /** 是否启用预提预扣 */
    public boolean enableWithholdingTax() {
        return config.getBoolean("enablewhtax");
    }

    /** 单据的预提扣税计算明细：配置的明细，单据无其分录时按费用明细 */
    public WhDetailType getCalWithholdingTaxType(DynamicObject bill) {
        WhDetailType type = WhDetailType.of(config.getString("whdetailtype"));
        // An unknown code, or a code whose entry key the bill lacks, falls back to EXPENSE. For
        // example, a configured type whose entry is missing on this bill gives EXPENSE.
        return type != null && bill.containsProperty(type.getEntryKey()) ? type : WhDetailType.EXPENSE;
    }
}
