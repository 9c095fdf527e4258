/*
 * Stand-in for the AI application's prompt service, which runs a prompt on a language model. Here
 * the answer is built from what the prompt is sent, and comes back fenced as a model writes it:
 * for a trip ({"from", "to", "startdate", "enddate"}) the plan names the agents the trip needs
 * (transport when the cities differ, hotel when it lasts a night or more); for "name,{json}" it
 * is a summary of the JSON's fields under that name.
 */
package kd.bos.host.service;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class GaiPromptService {

    public Map<String, Object> syncCall(Object promptId, String input, Map<String, String> variables) {
        JSONObject answer = new JSONObject(true);
        int comma = input.indexOf(',');
        if (input.startsWith("{")) {
            JSONObject trip = JSON.parseObject(input);
            JSONArray agents = new JSONArray();
            if (!Objects.equals(trip.get("from"), trip.get("to"))) {
                agents.add("er_agent_transport");
            }
            if (nights(trip) > 0) {
                agents.add("er_agent_hotel");
            }
            answer.put("agents", agents);
            answer.put("planning", trip.getString("from") + " -> " + trip.getString("to") + " "
                    + trip.getString("startdate") + "~" + trip.getString("enddate") + ": " + agents);
        } else if (comma > 0) {
            JSONObject fields = JSON.parseObject(input.substring(comma + 1), Feature.OrderedField);
            List<String> parts = new ArrayList<>();
            fields.forEach((k, v) -> parts.add(k + " " + v));
            answer.put("title", input.substring(0, comma));
            answer.put("summary", String.join("; ", parts));
        } else {
            return new HashMap<>(Map.of("status", false, "message", "prompt " + promptId + " got no input it can use"));
        }
        return new HashMap<>(Map.of("status", true, "data", Map.of("llmValue", "```json\n" + answer.toJSONString() + "\n```")));
    }

    static long nights(JSONObject trip) {
        return ChronoUnit.DAYS.between(LocalDate.parse(trip.getString("startdate")), LocalDate.parse(trip.getString("enddate")));
    }
}
