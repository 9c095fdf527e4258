/*
 * Stand-in for the integration flow service, reached through DispatchServiceHelper. It holds the
 * external system's bills as rows of the entity isc_external_bill ({formid, number}) and runs a
 * flow on the request's data: each bill named by form id and number is un-audited and deleted.
 * A number it does not hold answers a failure and changes nothing. A rolled back operation leaves
 * its rows as they are.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class IscFlowService {

    public Map<String, Object> execute(String flowNumber, List<Object> inputs) {
        JSONObject data = JSON.parseObject((String) inputs.get(0)).getJSONArray("parameters").getJSONObject(0).getJSONObject("data");
        List<Object> numbers = new ArrayList<>(data.getJSONArray("numbers"));
        numbers.addAll(data.getJSONArray("oneToManyNumbers"));
        Map<Long, Map<String, Object>> rows = Store.get().outsideRows("isc_external_bill");
        List<Long> ids = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (Object number : numbers) {
            rows.entrySet().stream().filter(e -> data.getString("formId").equals(e.getValue().get("formid"))
                    && number.equals(e.getValue().get("number"))).findFirst()
                    .ifPresentOrElse(e -> ids.add(e.getKey()), () -> errors.add(data.getString("formId") + " " + number + " not found"));
        }
        if (errors.isEmpty()) {
            ids.forEach(rows::remove);
        }
        return Map.of("output", Map.of("v_return", errors.isEmpty() ? Map.of("errCode", "0000")
                : Map.of("errCode", "1001", "Error", errors)));
    }
}
