/*
 * A contract for turning invoice rows of type T into pool generation models, one call per batch of
 * rows.
 */
package kd.fi.er.business.billingpool.service;

import java.util.List;

import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

/**
 * 把单据的发票转为账单池生成模型
 */
public interface BillingPoolTransformService<T> {

    List<PoolGenerateModel> transform(List<T> invoices);
}
