/*
 * Runs the er_dailyreimbursebill save operation on one bill whose attachment panel holds two
 * files, one of which (/a.pdf) is already listed in invoiceattachinfo. DATA is a template that
 * fills in the enable_ocr value, so the two tests compare the OCR-on and OCR-off outcomes on the
 * same data.
 */
package kd.fi.er.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.testing.Host;

class AttachmentAfterSaveOPTest {

    private static final String DATA = """
            {"entities": {"er_stdconfig": [{"id": 1, "key": "enable_ocr", "value": "%s"}, {"id": 2, "key": "ocr_cls_number", "value": "CLS"}],
              "er_dailyreimbursebill": [{"id": 11, "invoiceattachinfo": [{"id": 111, "attachurl": "/a.pdf"}]}],
              "bos_attachment": [
                {"id": 21, "formid": "er_dailyreimbursebill", "billid": 11, "panel": "attachmentpanel", "relativeUrl": "/a.pdf"},
                {"id": 22, "formid": "er_dailyreimbursebill", "billid": 11, "panel": "attachmentpanel", "uid": "u2", "name": "b.jpg", "relativeUrl": "/b.jpg", "fileSource": 2}]}}""";

    @Test
    void saveAddsNewPanelFilesWithOcrTaskOfThoseFiles() {
        JSONObject r = Host.run("er_dailyreimbursebill", "save", DATA.formatted("true"));
        // With OCR on, one cvp_ocrtask is expected, carrying the configured classifier CLS and
        // only the new file /b.jpg.
        JSONObject task = Host.rows(r, "cvp_ocrtask", "added").getJSONObject(0);
        assertEquals("CLS [\"/b.jpg\"]", task.getString("classifier") + " " + task.getString("files"));
        // Index 1 is the row appended for /b.jpg after the existing /a.pdf row. Its number, name
        // and type come from that attachment's uid, name and fileSource; its OCR status is 0, and
        // it points at the task id.
        JSONObject row = Host.rows(r, "er_dailyreimbursebill", "changed").getJSONObject(0).getJSONArray("invoiceattachinfo").getJSONObject(1);
        assertEquals("u2 b.jpg 2 0 " + task.getString("id"), row.getString("attachno") + " " + row.getString("originalname") + " "
                + row.getString("attachtype") + " " + row.getString("ocrstatus") + " " + row.getString("taskid"));
    }

    @Test
    void saveWithOcrOffAddsFilesWithoutTask() {
        JSONObject r = Host.run("er_dailyreimbursebill", "save", DATA.formatted("false"));
        // The expected "[]" matches only when no task is added and the new row's taskid is an
        // empty string, because a null would append "null".
        assertEquals("[]", Host.rows(r, "cvp_ocrtask", "added") + "" + Host.rows(r, "er_dailyreimbursebill", "changed").getJSONObject(0)
                .getJSONArray("invoiceattachinfo").getJSONObject(1).getString("taskid"));
    }
}
