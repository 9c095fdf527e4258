/*
 * Runs viewrelbill with the ids selected as 6 then 5 and expects one er_billingpool_relview window
 * whose billId is 6, the first selected id rather than the lower one.
 */
package kd.fi.er.opplugin.billingpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.er.testing.Host;

class BillingBillRelViewOpTest {

    @Test
    void viewRelatedBillsOpensRelatedViewOfFirstRow() {
        assertEquals("[{\"formId\":\"er_billingpool_relview\",\"parentFormId\":\"er_billingpool\",\"showType\":\"NewWindow\",\"customParams\":{\"billId\":\"6\"}}]",
                Host.run("er_billingpool", "viewrelbill", "{\"entities\": {\"er_billingpool\": [{\"id\": 5}, {\"id\": 6}]}}", 6L, 5L)
                        .getJSONArray("views").toJSONString());
    }
}
