/*
 * Holds one bill DynamicObject in a final field set at construction.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交给发票云二开服务的单据
 */
public class InvoiceServiceProxyDynamicObject {

    private final DynamicObject dynamicObject;

    public InvoiceServiceProxyDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }
}
