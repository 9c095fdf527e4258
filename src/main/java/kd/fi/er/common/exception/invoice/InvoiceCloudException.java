/*
 * Carries only a message and passes it unchanged to KDBizException.
 */
package kd.fi.er.common.exception.invoice;

import kd.bos.exception.KDBizException;

/**
 * 调用发票云出错
 */
public class InvoiceCloudException extends KDBizException {

    public InvoiceCloudException(String message) {
        super(message);
    }
}
