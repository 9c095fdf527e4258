/*
 * Checks that the daily reimbursement bill's save refuses an import or web API update unless the
 * stored status is A or D and the status does not change. The first test runs an Excel-tagged
 * import through Host.run, and only R3, stored with status C, is refused. The second test goes
 * through saveAsD, which loads the data into Runner and saves one bill with its status changed.
 * That save is refused until an er_stdconfig row sets the switch to "1".
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.testing.Host;

class BillSaveOpTest {

    /**
     * The %s slot takes extra entities placed before the bill list, so an empty string gives only
     * the three bills, stored with statuses A, D and C.
     */
    private static final String DATA = """
            {"entities": {%s"er_dailyreimbursebill": [{"id": 1, "billstatus": "A"},
              {"id": 2, "billstatus": "D"}, {"id": 3, "billno": "R3", "billstatus": "C"}]},
             "option": {"importtag_of_datasource": "excel"}}""";
    private static final String REFUSED = "单据状态必须是暂存或审核不通过，且导入数据不改变单据状态，才能更新。";

    @Test
    void importSaveRefusesStoredStatusOtherThanAOrD() {
        assertEquals("R3: " + REFUSED + "\n", Host.messages(Host.run("er_dailyreimbursebill", "save", DATA.formatted(""))));
    }

    @Test
    void webApiSaveRefusesChangedStatusUnlessConfigSwitchIsSet() {
        assertEquals(REFUSED, saveAsD(DATA.formatted("")));
        assertEquals("", saveAsD(DATA.formatted("\"er_stdconfig\": [{\"id\": 9, \"key\": \"import_or_webapi_updateValidate\", \"value\": \"1\"}],")));
    }

    /**
     * Runner.load must run before loadSingle so that bill 1 exists, stored as A. Setting it to D
     * makes the saved status differ from the stored one, which is what the web API check looks at.
     * The result is the validation message, empty when the save passes.
     */
    private static String saveAsD(String data) {
        Runner.load(JSON.parseObject(data));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "er_dailyreimbursebill");
        bill.set("billstatus", "D");
        OperateOption option = OperateOption.create();
        option.setVariableValue("webapitag_of_datasource", "True");
        return OperationServiceHelper.executeOperate("save", "er_dailyreimbursebill", new DynamicObject[]{bill}, option)
                .getValidateResult().getMessage();
    }
}
