/*
 * Stand-in for the AI application's agents: an agent, called by its number on a trip
 * ({"from", "to", "startdate", "enddate"}), answers with its part of the trip's plan, built from
 * the trip. An agent it does not hold answers with status false.
 */
package kd.bos.host.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GaiAgentService {

    public Map<String, Object> call(String agentNumber, String input) {
        JSONObject trip = JSON.parseObject(input);
        String output;
        if ("er_agent_transport".equals(agentNumber)) {
            output = trip.getString("startdate") + " " + trip.getString("from") + " -> " + trip.getString("to")
                    + ", " + trip.getString("enddate") + " " + trip.getString("to") + " -> " + trip.getString("from");
        } else if ("er_agent_hotel".equals(agentNumber)) {
            output = trip.getString("to") + " " + GaiPromptService.nights(trip) + " nights from " + trip.getString("startdate");
        } else {
            return new HashMap<>(Map.of("status", false, "message", "no agent " + agentNumber));
        }
        return new HashMap<>(Map.of("status", true, "data", Map.of("output", output)));
    }
}
