/*
 * Saves three pay bills and expects a write-back for each one in status G, each followed by
 * write-back of the er_publicreimbursebill rows its account entries reference. Bill 1 references
 * 21 twice and 31, but only 21 is a public reimbursement, so one source id is written. Bill 3, in
 * status C, gets no write-back.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.testing.Host;

class ErPayBillSaveOpTest {

    @Test
    void saveOfPaidBillWritesBackItselfAndItsPublicReimbursementSources() {
        List<String> ops = Host.run("er_applypaybill", "save", """
                {"entities": {"er_publicreimbursebill": [{"id": 21}, {"id": 22}],
                  "er_applypaybill": [{"id": 1, "billstatus": "G", "accountentry": [{"recsrcbillid": 21}, {"recsrcbillid": 31}, {"recsrcbillid": 21}]},
                    {"id": 2, "billstatus": "G", "accountentry": [{"recsrcbillid": 31}]}, {"id": 3, "billstatus": "C", "accountentry": [{"recsrcbillid": 22}]}]}}""")
                .getJSONArray("operations").toJavaList(String.class);
        assertEquals(List.of("save er_applypaybill [1, 2, 3]", "wbsourcebill er_applypaybill [1]", "wbsourcebill er_publicreimbursebill [21]",
                "wbsourcebill er_applypaybill [2]"), ops);
    }
}
