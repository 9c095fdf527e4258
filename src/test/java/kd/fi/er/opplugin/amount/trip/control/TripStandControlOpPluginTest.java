/*
 * Submits er_tripreimburse_cardgrid bills and checks the trip-standard messages and the
 * over-standard flags written back. In bos_sysparameter, companies 100 and 200 enable the standard
 * with different control levels, company 300 has no parameters, and CG4 has no company at all. The
 * @ placeholder is replaced on every detail row by the same route and one-day dates, so rows
 * differ only in the fields written out.
 */
package kd.fi.er.opplugin.amount.trip.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class TripStandControlOpPluginTest {

    private static final String DATA = """
            {"entities": {"bos_org": [{"id": 100}, {"id": 200}, {"id": 300}], "bos_user": [{"id": 10, "name": "张三"}, {"id": 11, "name": "李四"}],
              "er_expenseitemedit": [{"id": 41, "attribute": "1"}, {"id": 42, "name": "住宿费", "attribute": "2"}, {"id": 43, "attribute": "8"}, {"id": 44, "attribute": "4"}],
              "er_tripstandard": [{"id": 71, "expenseitem": 42, "amount": 400}, {"id": 72, "expenseitem": 42, "area": 32, "amount": 600},
                {"id": 73, "expenseitem": 41, "seatgrade": "1"}, {"id": 74, "expenseitem": 43, "amount": 500, "distance": 100}],
              "bos_sysparameter": [{"app": "er", "org": 100, "key": "enabletripstandard", "value": true}, {"app": "er", "org": 100, "key": "tripstandardcontrollevel", "value": "2"},
                {"app": "er", "org": 100, "key": "vehiclestdcontrollevel", "value": "2"}, {"app": "er", "org": 100, "key": "tripstdsummarycheck", "value": "yes"},
                {"app": "er", "org": 200, "key": "enabletripstandard", "value": true}, {"app": "er", "org": 200, "key": "tripstandardcontrollevel", "value": "1"},
                {"app": "er", "org": 200, "key": "vehiclestdcontrollevel", "value": "3"}],
              "er_tripreimburse_cardgrid": [
               {"id": 1, "billno": "CG1", "company": 100, "tripentry": [
                 {"startdate": "2024-05-01", "enddate": "2024-05-03", "tripentryarea": 31, "tripamount": 2305, "entryentity": [
                   {"expenseitem": 42, "trip2to": 32, "daycount": 2, "trip2travelers": [10], "entryamount": 1300, "orientryamount": 1300, @},
                   {"expenseitem": 41, "trip2to": 31, "expenseseatgrade": "2", "entryamount": 900, "orientryamount": 900, @},
                   {"expenseitem": 43, "trip2to": 31, "distance": 150, "entryamount": 100, "orientryamount": 100, @},
                   {"expenseitem": 44, "trip2to": 31, "entryamount": 5, "orientryamount": 5, "isover": "1", @}]},
                 {"startdate": "2024-05-10", "enddate": "2024-05-11", "tripentryarea": 31, "tripamount": 800, "entryentity": [
                   {"id": 121, "expenseitem": 42, "trip2to": 31, "daycount": 2, "trip2travelers": [10], "entryamount": 500, "orientryamount": 500, @},
                   {"id": 122, "expenseitem": 42, "trip2to": 31, "daycount": 1, "trip2travelers": [10, 11], "entryamount": 300, "orientryamount": 300, @}]}]},
               {"id": 2, "billno": "CG2", "company": 200, "tripentry": [{"startdate": "2024-05-01", "enddate": "2024-05-02", "tripentryarea": 31,
                 "tripamount": 10449, "entryentity": [
                   {"expenseitem": 42, "trip2to": 31, "daycount": 1, "trip2travelers": [10], "entryamount": 450, "orientryamount": 450, @},
                   {"expenseitem": 41, "trip2to": 31, "expenseseatgrade": "2", @},
                   {"expenseitem": 41, "trip2to": 31, "expenseseatgrade": "3", "overdesc": "客户安排", @},
                   {"expenseitem": 42, "trip2to": 31, "useroutstdctrl": true, "entryamount": 9999, "orientryamount": 9999, @}]}]},
               {"id": 3, "billno": "CG3", "company": 300, "tripentry": [{"tripentryarea": 31, "tripamount": 9999,
                 "entryentity": [{"expenseitem": 42, "trip2to": 31, "entryamount": 9999, "orientryamount": 9999, @}]}]},
               {"id": 4, "billno": "CG4", "tripentry": [{"tripentryarea": 31}]}]}}"""
            .replace("@", "\"trip2from\": 31, \"trip2startdate\": \"2024-05-01\", \"trip2enddate\": \"2024-05-01\"");

    @Test
    void submitFlagsDetailsAndTipsByControlLevel() {
        // Ids 1 to 3 choose the bills; CG3, whose company has no parameters, is expected to
        // produce no message.
        JSONObject r = Host.run("er_tripreimburse_cardgrid", "submit", DATA, 1, 2, 3);
        // Messages are compared in full, order included. CG1 tips: 150 km against 100; 张三's hotel
        // days 2 + 1 = 3 on trip 2; 1300 for 2 days against area 32's 600 a day, which is 1200;
        // seat grade 2 against grade 1. In CG2, 450 for one day against the default 400 blocks
        // submission. The seat-grade row without overdesc must get one, while the row with
        // overdesc and the useroutstdctrl row are not reported.
        assertEquals("""
                CG1: 行程1：第3行明细，里程150公里（标准100公里）已超标。
                CG1: 行程2：张三的住宿费天数合计3天，超过行程天数2天。
                CG1: 行程1：第1行明细，报销金额已超标。
                CG1: 行程1：第2行明细，座位等级已超标。
                CG2: 行程1：第1行明细，报销金额已超标，不允许提交。
                CG2: 行程1，第2行明细，座位等级已超标，请填写超标说明。
                """, Host.messages(r));
        JSONObject cg1 = Host.rows(r, "er_tripreimburse_cardgrid", "changed").getJSONObject(0);
        StringBuilder flags = new StringBuilder(cg1.getString("stdover"));
        cg1.getJSONArray("tripentry").forEach(t -> {
            flags.append(' ').append(((JSONObject) t).getString("isoverstd")).append(':');
            ((JSONObject) t).getJSONArray("entryentity").forEach(e -> flags.append(((JSONObject) e).getString("isover")));
        });
        // CG1's stdover is true. Trip 1 has isoverstd 1 and rows 1,1,0,1, so the reported mileage
        // row is left at 0 and row 4 keeps its preset 1. Trip 2 has an empty isoverstd and rows
        // 1,1.
        assertEquals("true 1:1101 :11", flags.toString());
        // The second changed bill is expected to keep stdover false.
        assertEquals("false", Host.rows(r, "er_tripreimburse_cardgrid", "changed").getJSONObject(1).getString("stdover"));
    }

    @Test
    void billWithoutCompanyLeavesLaterBillsChecked() {
        // CG4 goes first, showing that its missing-company error does not stop CG2 from being
        // checked after it.
        JSONObject r = Host.run("er_tripreimburse_cardgrid", "submit", DATA, 4, 2);
        assertEquals("CG4: 申请人公司为空，请联系管理员设置。\nCG2: 行程1：第1行明细，报销金额已超标，不允许提交。\n"
                + "CG2: 行程1，第2行明细，座位等级已超标，请填写超标说明。\n", Host.messages(r));
    }
}
