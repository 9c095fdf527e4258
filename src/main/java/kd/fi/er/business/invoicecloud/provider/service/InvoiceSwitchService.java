/*
 * Client for the invoice cloud. Each public method builds a request map, and invoke turns it into
 * JSON text with fastjson and calls the InvoiceCloudService of the invoicecloud service through
 * DispatchServiceHelper by method name. The errcode and description of the answer map are copied
 * into a fresh response object, which callers test with isSuccess. The class keeps no state, so
 * getInstanceService hands out a single shared instance.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.BaseRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;

/**
 * 发票云服务：请求以 JSON 文本发往发票云，应答的 errcode、description 转为应答参数。
 */
public class InvoiceSwitchService {

    private static final InvoiceSwitchService INSTANCE = new InvoiceSwitchService();

    public static InvoiceSwitchService getInstanceService() {
        return INSTANCE;
    }

    /**
     * 更新单据所用发票的状态，并记下发票与单据的关联。
     */
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, Map<String, Object> param) {
        // param is forwarded as built by the caller; BillingPoolUtils fills fireKey, billType,
        // entityId, billId, billNo, status and invoiceData.
        return invoke("updateInvoiceStatus", param, new UpdateInvoiceStatusRespParam());
    }

    /**
     * 删除单据与其发票的关联。
     */
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject bill, Map<String, Object> param) {
        // Copies the map so the caller's map is not changed by the puts below.
        Map<String, Object> request = new HashMap<>(param);
        // These three keys are set after the copy, so they overwrite any billId, billNo or
        // entityId the caller passed in param.
        request.put("billId", bill.getPkValue());
        request.put("billNo", bill.getString("billno"));
        request.put("entityId", bill.getDataEntityType().getName());
        return invoke("deleteRelationBetweenInvoiceAndBill", request, new DeleteInvoiceRespParam());
    }

    /**
     * 修改单据所用发票的票面信息。
     */
    public BaseRespParam editInvoice(DynamicObject bill, List<EditInvoiceReqParam> params) {
        Map<String, Object> request = new HashMap<>();
        request.put("billNo", bill.getString("billno"));
        // Sent as a list of EditInvoiceReqParam, serialized by their getters.
        request.put("invoices", params);
        return invoke("editInvoice", request, new BaseRespParam());
    }

    /**
     * The answer must be a Map whose errcode and description are Strings, or the casts throw; resp
     * is filled in place and returned so each caller gets its own response subtype.
     */
    private static <T extends BaseRespParam> T invoke(String method, Map<String, Object> request, T resp) {
        Map<?, ?> answer = (Map<?, ?>) DispatchServiceHelper.invokeBizService("invoicecloud", "invoicecloud",
                "InvoiceCloudService", method, JSON.toJSONString(request));
        resp.setErrcode((String) answer.get("errcode"));
        resp.setDescription((String) answer.get("description"));
        return resp;
    }
}
