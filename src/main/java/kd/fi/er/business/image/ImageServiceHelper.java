package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        for (DynamicObject row : BusinessDataServiceHelper.load("er_imageprinttpl", "billentity,company,printtpl", null)) {
            if (mainEntityId.equals(row.getString("billentity"))) {
                long company = Values.toLong(row.get("company"));
                if (company == companyId) {
                    return row.getString("printtpl");
                }
                common = company == 0L ? row.getString("printtpl") : common;
            }
        }
        return common;
    }
}
