/*
 * Stand-in for the travel service, its suppliers and the message queue in front of it, reached
 * through DispatchServiceHelper. What it holds lives in the host store under entities of its own,
 * so that a data file gives what the suppliers hold and a run shows what they were sent:
 *   tripsvc_account {server, user}               travellers a supplier has an account for
 *   tripsvc_bill    {server, billnum, amount}    a supplier's checking bills ("confirmed" once confirmed)
 *   tripsvc_message                              sync messages taken from the queue
 *   tripsvc_push                                 approval bills pushed to a supplier
 */
package kd.bos.host.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class TripService {

    /** Takes a sync message off the queue and keeps it. */
    public void publish(Map<String, Object> message) {
        record("tripsvc_message", message);
    }

    /** Keeps a pushed approval bill; it is taken when the supplier holds an account for its applier. */
    public Map<String, Object> push(String server, String function, Map<String, Object> bill) {
        Map<String, Object> pushed = new LinkedHashMap<>(bill);
        pushed.put("server", server);
        pushed.put("function", function);
        record("tripsvc_push", pushed);
        boolean known = held("tripsvc_account").stream().anyMatch(a -> server.equals(a.get("server"))
                && Values.toLong(a.get("user")) == Values.toLong(bill.get("applier")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", known);
        answer.put("message", known ? "" : "no account for traveller " + bill.get("applier"));
        return answer;
    }

    /**
     * Answers each confirmation body by its billNum: "success" when the supplier holds every bill
     * named and their amounts add up to the body's amount (they are then marked confirmed), else
     * the reason.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> confirm(String server, List<Object> bodies) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (Object b : bodies) {
            Map<String, Object> body = (Map<String, Object>) b;
            List<Map<String, Object>> bills = new ArrayList<>();
            BigDecimal sum = BigDecimal.ZERO;
            String answer = "success";
            for (Object num : (List<Object>) body.get("bills")) {
                Map<String, Object> bill = held("tripsvc_bill").stream()
                        .filter(x -> server.equals(x.get("server")) && num.equals(x.get("billnum"))).findFirst().orElse(null);
                if (bill == null) {
                    answer = "unknown bill " + num;
                    break;
                }
                bills.add(bill);
                sum = sum.add(Values.toDecimal(bill.get("amount")));
            }
            if ("success".equals(answer) && sum.compareTo(Values.toDecimal(body.get("amount"))) != 0) {
                answer = "amount " + body.get("amount") + " differs from " + sum;
            }
            if ("success".equals(answer)) {
                bills.forEach(x -> x.put("confirmed", true));
            }
            answers.put(String.valueOf(body.get("billNum")), answer);
        }
        return answers;
    }

    private static List<Map<String, Object>> held(String entity) {
        return new ArrayList<>(Store.get().rows(entity).values());
    }

    private static void record(String entity, Map<String, Object> values) {
        DynamicObject o = new DynamicObject(Store.get().typeOf(entity));
        o.getValues().putAll(values);
        Store.get().save(o);
    }
}
