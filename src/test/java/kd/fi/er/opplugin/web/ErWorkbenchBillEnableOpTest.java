/*
 * Checks that disabling workbench bill records also disables the workbench settings whose formid
 * matches a record's billentity. Record 2 has no billentity, so setting 11 (formid 501) is the
 * only changed row, now with enable "0", and setting 12 stays out of the changes.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.testing.Host;

class ErWorkbenchBillEnableOpTest {

    @Test
    void disableRunsOnSettingsOfTheRecordsBillEntities() {
        JSONArray settings = Host.rows(Host.run("er_workbench_bill", "disable", """
                {"entities": {"er_workbench_bill": [{"id": 1, "billentity": 501, "enable": "1"}, {"id": 2, "enable": "1"}],
                  "er_workbench_setting": [{"id": 11, "formid": 501, "enable": "1"}, {"id": 12, "formid": 502, "enable": "1"}]}}"""),
                "er_workbench_setting", "changed");
        assertEquals("1 11 0", settings.size() + " " + settings.getJSONObject(0).getString("id") + " " + settings.getJSONObject(0).getString("enable"));
    }
}
