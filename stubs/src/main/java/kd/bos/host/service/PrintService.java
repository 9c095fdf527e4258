/*
 * Stand-in for the platform's print service, reached through DispatchServiceHelper: prints one
 * stored bill with a print template as a small PDF; a bill it cannot find gives no file.
 */
package kd.bos.host.service;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class PrintService {

    public byte[] createSinglePdf(String pageId, String formId, String printTplFormId, Object billId) {
        DynamicObject bill = Store.get().loadObject(formId, Values.toLong(billId));
        if (bill == null) {
            return null;
        }
        return ("%PDF-1.4\n% " + printTplFormId + " " + bill.getString("billno") + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
    }
}
