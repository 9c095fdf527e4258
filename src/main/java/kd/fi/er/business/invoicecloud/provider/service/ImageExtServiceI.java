/*
 * Optional extension hook that receives the bill and its image info so an implementation can
 * adjust the image info before the image code is created.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.image.pojo.ImageInfo;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;

/**
 * 影像二开服务（可选）：创建影像编码前调整影像信息
 */
public interface ImageExtServiceI {

    /**
     * Returns nothing, so any change must be made on imageInfo in place.
     */
    void beforeNotifyImage(InvoiceServiceProxyDynamicObject bill, ImageInfo imageInfo);
}
