/*
 * Default helpers that fill a billing pool bill's number and serial number only when they are
 * blank, so existing values are kept.
 */
package kd.fi.er.opplugin.billingpool;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * 账单池操作：保存前补齐单据编号与业务编号。
 */
public interface BillingPoolOp {

    /**
     * 单据编号为空时取发票号码。
     */
    default void genName(DynamicObject bill) {
        if (StringUtils.isBlank(bill.getString("billno"))) {
            bill.set("billno", bill.getString("invoiceno"));
        }
    }

    /**
     * 业务编号（发票流水号）为空时新生成一个。
     */
    default void genSerialNo(DynamicObject bill) {
        if (StringUtils.isBlank(bill.getString("serialno"))) {
            // The new serial is an ORM-generated long id for the bill's entity type, stored as a
            // decimal string.
            bill.set("serialno", String.valueOf(ORM.create().genLongId(bill.getDataEntityType())));
        }
    }
}
