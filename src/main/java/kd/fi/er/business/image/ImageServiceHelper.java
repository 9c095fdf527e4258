/*
 * Bill image helpers: choose a print template, look up the image number, print a bill to pdf and
 * Base64-encode bytes.
 */
package kd.fi.er.business.image;

import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据影像
 */
public final class ImageServiceHelper {

    private ImageServiceHelper() {
    }

    /**
     * 单据影像打印模板（er_imageprinttpl：billentity、company、printtpl）：公司的设置优先，未设公司的设置适用于所有公司；未设置为 null
     */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long companyId) {
        String common = null;
        // Every template row is loaded on each call, with no filter.
        for (DynamicObject row : BusinessDataServiceHelper.load("er_imageprinttpl", "billentity,company,printtpl", null)) {
            if (mainEntityId.equals(row.getString("billentity"))) {
                Long company = ErCommonUtils.getPk(row.get("company"));
                // companyId must be non-null. The first row for that company returns at once.
                if (companyId.equals(company)) {
                    return row.getString("printtpl");
                }
                // A row with a null or 0 company is kept as the fallback; the last such row wins.
                // For example, rows for company 5 and for no company return the first when
                // companyId is 5, and the second otherwise.
                common = company == null || company == 0L ? row.getString("printtpl") : common;
            }
        }
        return common;
    }

    /**
     * 单据的影像编码（task_billimagemap），没有为 null
     */
    public static String getImageNumber(String entityId, Long billId) {
        DynamicObject map = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber",
                new QFilter[]{new QFilter("billid", "=", String.valueOf(billId))});
        return map == null ? null : map.getString("imagenumber");
    }

    /**
     * 按打印模板把单据打印为一份 pdf
     */
    public static byte[] createSinglePdf(String pageId, String formId, String printTplFormId, Object billId) {
        // Delegates to the bos print service and casts its result to bytes.
        return (byte[]) DispatchServiceHelper.invokeBizService("bos", "print", "PrintService", "createSinglePdf",
                pageId, formId, printTplFormId, billId);
    }

    public static String convertBase64Str(byte[] bytes) {
        // Standard Base64 with padding.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
