/*
 * Static lookups used during import: users, organizations, companies and expense items by number,
 * organization status checks, exchange rates, and turning a loaded record into an id/number/name
 * JSON reference. All reads go through BusinessDataServiceHelper. Most use its cached
 * single-record loads, while the exchange rate uses a plain load sorted by effective date.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导入公共方法
 */
public final class ImportUtils {

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private ImportUtils() {
    }

    public static DynamicObject getUserByNumber(String number) {
        // Selects the enable flag and the entry rows' department along with the identity fields.
        // Returns null when no user has that number.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name,enable,entryentity.dpt",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject getOrgByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 未封存的公司，没有时为 null。
     */
    public static DynamicObject getCompany(String number) {
        // The three filters are ANDed. An organization that exists but is disabled, or that is not
        // a company, also yields null.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{
                new QFilter("number", "=", number), new QFilter("iscompany", "=", true), new QFilter("enable", "=", true)});
    }

    /**
     * 组织已封存（不存在或未启用）。
     */
    public static boolean orgFreeze(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // A missing organization counts as frozen, so an unknown id returns true.
        return org == null || !org.getBoolean("enable");
    }

    /**
     * 组织在该视图中已启用（views 含该视图编码）。
     */
    public static boolean orgEnable(Long orgId, String viewNumber) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // Returns false when the organization is missing or its views value is not a Collection.
        return org != null && org.get("views") instanceof Collection && ((Collection<?>) org.get("views")).contains(viewNumber);
    }

    /**
     * 费用项目已启用、为叶子节点且适用于该单据。
     */
    public static boolean isenableExpenseItem(String number, String entityName) {
        // Disabled and non-leaf items are filtered out in the query itself, so they come back as
        // null and the method returns false.
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id,enable,isleaf,bills", new QFilter[]{
                new QFilter("number", "=", number), new QFilter("enable", "=", true), new QFilter("isleaf", "=", true)});
        // The item's bills collection must contain the entity name for the item to apply.
        return item != null && item.get("bills") instanceof Collection && ((Collection<?>) item.get("bills")).contains(entityName);
    }

    /**
     * 原币到本位币的汇率：公司汇率表（bd_exrate）中生效日期不晚于业务日期的最新一条，
     * 其换算方式写入分录 expquotetype；币别相同为 1。
     */
    public static BigDecimal getExchangeRate(String fromCurrency, String toCurrency, String companyNumber, Date bizDate,
                                             Map<String, Object> row, int entryType) {
        // When both currencies are equal, the method returns before any query and does not write
        // expquotetype into the row.
        if (fromCurrency.equals(toCurrency)) {
            return BigDecimal.ONE;
        }
        // Only rates effective on or before the business date qualify, and the current time is
        // used when bizDate is null. The descending sort puts the newest qualifying rate first.
        // For example, with rates effective on day 1 and day 10 and a business date of day 5, only
        // the day 1 rate qualifies.
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval,quotetype", new QFilter[]{
                new QFilter("company", "=", companyNumber), new QFilter("fromcurrency", "=", fromCurrency),
                new QFilter("tocurrency", "=", toCurrency),
                new QFilter("effectdate", "<=", bizDate == null ? new Date() : bizDate)}, "effectdate desc");
        // No qualifying rate aborts with a localized KDBizException naming both currencies.
        if (rates.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到%1$s到%2$s的汇率。", "ImportUtils_0", "fi-er-opplugin"),
                    fromCurrency, toCurrency));
        }
        // This side effect on the caller's row happens only when a rate was found.
        row.put("expquotetype", rates[0].getString("quotetype"));
        return rates[0].getBigDecimal("excval");
    }

    public static JSONObject packageJsonObject(DynamicObject obj) {
        // A null record maps to null. Otherwise the id comes from the primary key, not from an id
        // field.
        if (obj == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", obj.getPkValue());
        json.put("number", obj.getString("number"));
        json.put("name", obj.getString("name"));
        return json;
    }
}
