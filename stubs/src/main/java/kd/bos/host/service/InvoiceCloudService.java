/*
 * Stand-in for the invoice cloud, reached through DispatchServiceHelper. It holds invoices by
 * serial number with their status and the ids of the bills they are linked to, as rows of the
 * entity invoicecloud_invoice ({serialno, status, bills, and face values once edited}), and notes
 * each request it answers as a row of invoicecloud_request (method, bill number, status, cover,
 * invoice data, bill operation, error code). An invoice it does not hold is an error and changes
 * nothing. Its rows are an outside system's: a rolled back operation leaves them as they are.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.bos.host.Values;

public class InvoiceCloudService {

    /** Sets the status of the request's invoices and links them to its bill. */
    public Map<String, Object> updateInvoiceStatus(String request) {
        JSONObject req = JSON.parseObject(request);
        Map<String, Object> refused = refuseNotHeld("updateInvoiceStatus", req, req.getJSONArray("invoiceData"));
        if (refused != null) {
            return refused;
        }
        for (Object data : req.getJSONArray("invoiceData")) {
            Map<String, Object> invoice = invoice(((JSONObject) data).getString("serialNo"));
            invoice.put("status", req.getString("status"));
            List<Object> bills = bills(invoice);
            if (!bills.contains(req.getLong("billId"))) {
                bills.add(req.getLong("billId"));
            }
        }
        return answer("updateInvoiceStatus", req, "0000", "");
    }

    /** Removes the request's bill from the links of every invoice. */
    public Map<String, Object> deleteRelationBetweenInvoiceAndBill(String request) {
        JSONObject req = JSON.parseObject(request);
        for (Map<String, Object> invoice : Store.get().outsideRows("invoicecloud_invoice").values()) {
            bills(invoice).remove(req.getLong("billId"));
        }
        return answer("deleteRelationBetweenInvoiceAndBill", req, "0000", "");
    }

    /** Writes the edited face values onto the request's invoices, all or none. */
    public Map<String, Object> editInvoice(String request) {
        JSONObject req = JSON.parseObject(request);
        Map<String, Object> refused = refuseNotHeld("editInvoice", req, req.getJSONArray("invoices"));
        if (refused != null) {
            return refused;
        }
        for (Object edit : req.getJSONArray("invoices")) {
            invoice(((JSONObject) edit).getString("serialNo")).putAll((JSONObject) edit);
        }
        return answer("editInvoice", req, "0000", "");
    }

    /** The error answer for the first item whose invoice is not held, or null when all are. */
    private static Map<String, Object> refuseNotHeld(String method, JSONObject req, JSONArray items) {
        for (Object item : items) {
            String serialNo = ((JSONObject) item).getString("serialNo");
            if (invoice(serialNo) == null) {
                return answer(method, req, "1001", "invoice " + serialNo + " not found");
            }
        }
        return null;
    }

    private static Map<String, Object> invoice(String serialNo) {
        return Store.get().outsideRows("invoicecloud_invoice").values().stream()
                .filter(r -> String.valueOf(r.get("serialno")).equals(serialNo)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> bills(Map<String, Object> invoice) {
        List<Object> bills = new ArrayList<>();
        for (Object id : (List<Object>) invoice.getOrDefault("bills", List.of())) {
            bills.add(Values.toLong(id));
        }
        invoice.put("bills", bills);
        return bills;
    }

    private static Map<String, Object> answer(String method, JSONObject req, String errcode, String description) {
        long id = Store.get().nextId();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("method", method);
        row.put("billno", req.getString("billNo"));
        row.put("status", req.getString("status"));
        JSONObject cover = req.getJSONObject("coverData");
        row.put("cover", cover == null ? null : cover.getString("coveNo"));
        row.put("invoicedata", req.getJSONArray("invoiceData"));
        row.put("billoperation", req.getJSONObject("billOperation"));
        row.put("errcode", errcode);
        Store.get().outsideRows("invoicecloud_request").put(id, row);
        return Map.of("errcode", errcode, "description", description);
    }
}
