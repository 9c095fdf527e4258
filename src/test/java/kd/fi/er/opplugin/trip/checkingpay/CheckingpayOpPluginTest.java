/*
 * Runs submit or save on a checking-pay bill and reads the header: status, reimburse amount and
 * totals of the invoice and expense entries. The reimburse amount is expected to be recomputed in
 * local currency only when the web-API tag is set.
 */
package kd.fi.er.opplugin.trip.checkingpay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class CheckingpayOpPluginTest {

    /**
     * Invoice total is 100+50=150 and offset tax is 10+5=15. Expense tax is 8+10=18, so the
     * difference is 15−18=−3.
     */
    private static final String DATA = """
            {"entities": {"er_checkingpaybill": [{"id": 1,
               "invoiceentry": [{"totalamount": 100, "offsetamount": 10}, {"totalamount": 50, "offsetamount": 5}],
               "entryentity": [{"expenseamount": 100, "exchangerate": 1, "taxamount": 8}, {"expenseamount": 33.33, "exchangerate": 7.1234, "taxamount": 10}]}]},
             "option": {"webapitag_of_datasource": "%s"}}""";

    @Test
    void submitTotalsRowsAndRecalculatesCurrencyAmountsOnlyForWebApi() {
        // 100×1 + 33.33×7.1234 = 100 + 237.422922 = 337.42 after rounding to two places. The two
        // cases differ in both the operation and the tag.
        assertEquals("B 337.42 150 18 15 -3", header("submit", "TRUE"));
        assertEquals("A 0 150 18 15 -3", header("save", "false"));
    }

    private static String header(String op, String webApi) {
        JSONObject b = Host.rows(Host.run("er_checkingpaybill", op, DATA.formatted(webApi)), "er_checkingpaybill", "changed").getJSONObject(0);
        return String.join(" ", b.getString("billstatus"), b.getString("reimburseamount"), b.getString("invamount"),
                b.getString("settaxamount"), b.getString("invffsettaxamount"), b.getString("differentffsettax"));
    }
}
