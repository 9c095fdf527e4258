/*
 * Runs the public reimbursement bill's submit operation through Host on an in-memory data set,
 * then checks which refusal each bill draws and which bill is stored. DATA is a format template
 * whose one %d sets bill R6's contract receive amount. With it, the same fixtures put R6's amount
 * either just over or exactly at contract HT-31's unpaid amount of 500. Bills are chosen by id. R9
 * is never submitted: it is an existing bill in status C holding 200 against contract 31, which
 * the checks count as amount in transit.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class PublicReimBillSubmitOpTest {

    /**
     * R4 and R10 write off YF-51, which has status C, while R1 writes off YF-50, which has status
     * G. R8 writes off in currency 2 against expense currency 1. R3 writes off a daily loan bill
     * rather than a prepayment. R5's expense of 400 exceeds its contract unpaid amount of 300.
     * R1's 300.04 against the same 300 is still expected to pass.
     */
    private static final String DATA = """
            {"entities": {"bos_org": [{"id": 100}, {"id": 200}], "bd_currency": [{"id": 1}, {"id": 2}],
              "bos_sysparameter": [{"id": 1, "app": "er", "org": 100, "key": "enablepushfinapbill", "value": true}],
              "er_stdconfig": [{"id": 1, "key": "accentrydiffrange", "value": "0.05"}],
              "er_prepaybill": [{"id": 50, "billno": "YF-50", "billstatus": "G"}, {"id": 51, "billno": "YF-51", "billstatus": "C"}],
              "er_dailyloanbill": [{"id": 60, "billno": "JK-60", "billstatus": "G"}],
              "er_publicreimbursebill": [
               {"id": 1, "billno": "R1", "company": 100, "expenseentryentity": [{"entrycurrency": 1, "currexpenseamount": 300.04}],
                "writeoffmoney": [{"sourcebillid": 50, "srcbilltype": "er_prepaybill", "loanbillnov1": "YF-50", "loancurrency": 1}],
                "accountentry": [{"payertype": "bd_supplier", "payername": "甲", "accountcurrency": 1}, {"payertype": "bd_supplier", "payername": "甲"}],
                "contractentry": [{"contractsid": 31, "loancontractno": "HT-31", "orireceiveamount": 300, "oricontractnotpayamount": 500, "contractnotpayamount": 300}]},
               {"id": 2, "billno": "R2", "company": 100, "accountentry": [{"payername": "甲"}, {"payername": "乙"}]},
               {"id": 3, "billno": "R3", "company": 100, "writeoffmoney": [{"sourcebillid": 60, "srcbilltype": "er_dailyloanbill", "loanbillnov1": "JK-60"}]},
               {"id": 4, "billno": "R4", "company": 100, "writeoffmoney": [{"sourcebillid": 51, "srcbilltype": "er_prepaybill", "loanbillnov1": "YF-51"}]},
               {"id": 5, "billno": "R5", "company": 200, "expenseentryentity": [{"currexpenseamount": 400}],
                "contractentry": [{"contractsid": 31, "loancontractno": "HT-31", "orireceiveamount": 100, "oricontractnotpayamount": 500, "contractnotpayamount": 300}]},
               {"id": 6, "billno": "R6", "company": 200, "contractentry": [{"contractsid": 31, "loancontractno": "HT-31", "orireceiveamount": %d, "oricontractnotpayamount": 500}]},
               {"id": 7, "billno": "R7", "company": 200, "contractentry": [{"contractsid": 32, "loancontractno": "HT-32"}, {"contractsid": 32, "loancontractno": "HT-32"}]},
               {"id": 8, "billno": "R8", "company": 100, "expenseentryentity": [{"entrycurrency": 1}],
                "writeoffmoney": [{"sourcebillid": 50, "srcbilltype": "er_prepaybill", "loanbillnov1": "YF-50", "loancurrency": 2}]},
               {"id": 10, "billno": "R10", "company": 100, "writeoffmoney": [{"sourcebillid": 51, "srcbilltype": "er_prepaybill", "loanbillnov1": "YF-51"}]},
               {"id": 9, "billno": "R9", "billstatus": "C", "company": 200, "contractentry": [{"contractsid": 31, "orireceiveamount": 200}]}]}}""";

    @Test
    void submitRunsSevenValidatorsAndStoresPassingBills() {
        JSONObject r = Host.run("er_publicreimbursebill", "submit", String.format(DATA, 301), 1, 2, 3, 4, 5, 6, 7, 8, 10);
        assertEquals("""
                R2: 与应付集成时，收款信息只能有一个收款人。
                R3: 与应付集成时，冲借款只能冲销预付单，JK-60不是预付单。
                R5: 报销金额本位币合计不能超出关联合同未付金额本位币合计，请修改后再提交。
                R6: 关联合同HT-31的本次收款金额加在途金额200超出合同未付金额500。
                R7: 关联合同HT-32重复，请删除重复的合同分录。
                R4: 冲借款的源单YF-51尚未付款，不能冲销。
                R10: 冲借款的源单YF-51尚未付款，不能冲销。
                R8: 与应付集成时，币种必须一致。
                """, Host.messages(r));
        // The first changed row must be R1 with status B after submit.
        assertEquals("R1 B", Host.rows(r, "er_publicreimbursebill", "changed").getJSONObject(0).getString("billno") + " "
                + Host.rows(r, "er_publicreimbursebill", "changed").getJSONObject(0).getString("billstatus"));
    }

    @Test
    void onWayAmountUpToContractUnpaidAmountPasses() {
        assertEquals("", Host.messages(Host.run("er_publicreimbursebill", "submit", String.format(DATA, 300), 1, 6)));
    }
}
