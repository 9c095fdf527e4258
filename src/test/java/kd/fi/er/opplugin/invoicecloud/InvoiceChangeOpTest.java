/*
 * Checks how invoice and expense tax figures on daily reimbursement bills are reconciled, reading
 * the same sample file for a save run and for an audit run. bills flattens each changed bill into
 * one line of expense row figures, invoice offsets, offset totals and the reimbursement total, so
 * a whole run is compared as one text block.
 */
package kd.fi.er.opplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class InvoiceChangeOpTest {

    /** Per bill: expense rows tax/untaxed/deductible/transfer/price/local price, invoice offsets, offset totals. */
    private static String bills(JSONObject r) {
        // Expense rows are separated by spaces with six values joined by '/'. Each invoice adds "
        // i" plus its offset, and the line ends with invoice/total offsets and the reimbursement
        // amount.
        StringBuilder sb = new StringBuilder();
        for (Object o : Host.rows(r, "er_dailyreimbursebill", "changed")) {
            JSONObject b = (JSONObject) o;
            sb.append(b.getString("billno"));
            b.getJSONArray("expenseentryentity").forEach(e -> sb.append(' ').append(String.join("/",
                    ((JSONObject) e).getString("taxamount"), ((JSONObject) e).getString("notaxamount"), ((JSONObject) e).getString("deductibletax"),
                    ((JSONObject) e).getString("inoutamount"), ((JSONObject) e).getString("price"), ((JSONObject) e).getString("curprice"))));
            b.getJSONArray("invoiceentry").forEach(i -> sb.append(" i").append(((JSONObject) i).getString("offsetamount")));
            sb.append(' ').append(b.getString("invoiceoffsetamount")).append('/').append(b.getString("totaloffsetamount"))
                    .append(' ').append(b.getString("reimburseamount")).append('\n');
        }
        return sb.toString();
    }

    private static String sample() throws Exception {
        // The path is relative to the working directory the tests run in.
        return Files.readString(Path.of("samples", "invoice-tax-smoothing.json"));
    }

    @Test
    void saveSmoothsSmallTaxDifferencesFromBothSidesAndTotalsOffsets() throws Exception {
        assertEquals("""
                R-1 13/100/13/0/100/100 i13 13/13 0
                R-2 11.5/0/0/0/0/0 11.5/88.5/0/11.5/100/100 11.5/0/0/0/0/0 i0 0/0 0
                R-3 13.5/0/13.5/0/0/0 i13.5 13.5/13.5 0
                R-4 19.5/150/19.5/0/150/21.43 i0 i0 0/19.5 0
                """, bills(Host.run("er_dailyreimbursebill", "save", sample())));
    }

    @Test
    void operationTypeNotConfiguredOnlyTotalsAndWebApiDataGetsHeaderTotals() throws Exception {
        JSONObject data = JSON.parseObject(sample());
        data.put("option", JSON.parseObject("{\"webapitag_of_datasource\": \"TRUE\"}"));
        assertEquals("""
                R-1 13.01/0/13.01/0/0/0 i0 0/13.01 113
                R-2 11.5/0/0/0/0/0 11.51/0/0/0/0/0 11.5/0/0/0/0/0 i0 0/0 300
                R-3 13.5/0/13.5/0/0/0 i0 0/13.5 113
                R-4 19.49/0/19.49/0/0/0 i0 i0 0/19.49 1186.5
                """, bills(Host.run("er_dailyreimbursebill", "audit", data.toJSONString())));
    }
}
