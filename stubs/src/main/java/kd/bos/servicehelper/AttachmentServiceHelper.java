/*
 * Stand-in for the platform's attachment service: the files of a form's attachment panels, kept as
 * rows of the entity bos_attachment in the data file ({"formid", "billid", "panel", "uid", "name",
 * "relativeUrl", "fileSource"}).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** The files of one bill's attachment panel, in the order they were added. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("billid", "=", pkId).and("panel", "=", attachKey);
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "uid,name,relativeUrl,fileSource", filter.toArray(), "id")) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("uid", row.getString("uid"));
            file.put("name", row.getString("name"));
            file.put("relativeUrl", row.getString("relativeUrl"));
            file.put("fileSource", row.getInt("fileSource"));
            files.add(file);
        }
        return files;
    }
}
