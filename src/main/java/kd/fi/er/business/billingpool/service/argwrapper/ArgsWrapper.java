/*
 * Turns a bill after an operation, its earlier state (which may be null) and its current invoice
 * rows into write-back arguments for BillingPoolAPI.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

/**
 * 由单据操作后与操作前的状态得出账单池回写参数
 */
public interface ArgsWrapper {

    List<BillingWrtieBackArgs> wrap(DynamicObject bill, DynamicObject oldBill, DynamicObjectCollection invoiceEntries);
}
