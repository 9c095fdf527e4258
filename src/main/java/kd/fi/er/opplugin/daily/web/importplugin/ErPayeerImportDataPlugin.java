/*
 * Checks imported payee rows before they are saved. save reads a cached app and entity pair for
 * the current user and, when one is found, fetches the orgs on which that user holds the
 * permission. Each row then goes through validate, which checks the create org, permission,
 * employee scope, uniqueness of the default payee and the currency requirement. Failing rows are
 * logged and dropped, and an empty account name is filled in before the base save runs. Default
 * payees already seen and the cached currency parameter are kept on the instance, so they carry
 * across all rows of one save.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

public class ErPayeerImportDataPlugin extends BatchImportPlugin {

    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();


        // The cache key puts the current user, account and tenant ids after a fixed prefix, so
        // each user reads only the value stored for that account and tenant.
        String appkeyandentitykey = "erpayeeimport_" + RequestContext.get().getCurrUserId() + RequestContext.get().getAccountId() + RequestContext.get().getTenantId();
        String appkeyandentity = AppCache.get("er").get(appkeyandentitykey, String.class);
        HasPermOrgResult orgsResult = null;
        // The cached value is split on ";" into the app and entity arguments of the permission
        // lookup. When nothing is cached, orgsResult stays null and hasDefaultPayee skips the
        // permission check.
        if (StringUtils.isNotEmpty(appkeyandentity)) {
            String[] appkeyandentityStr = appkeyandentity.split(";");
            orgsResult = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), "01", appkeyandentityStr[0], appkeyandentityStr[1], "47156aff000000ac");
        }


        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            // When the message is not blank, the row is logged at its start index, logger.fail is
            // called and the row is removed from rowdatas. As a result, the base save at the end
            // receives only the rows that passed.
            String errorMsg = validate(data, orgsResult);
            if (StringUtils.isNotBlank(errorMsg)) {
                logger.log(data.getStartIndex(), errorMsg);
                logger.fail();
                iterator.remove();
            }

            JSONObject jsonObject = data.getData();
            // The name is filled in only when payeraccountname is empty. A row whose isemployee is
            // false or missing takes outpayer, and an employee row takes the payer's name. For
            // example, isemployee false with outpayer X gives payeraccountname X.
            if (jsonObject != null && StringUtils.isEmpty(jsonObject.getString("payeraccountname"))) {

                if (!Boolean.TRUE.equals(jsonObject.getBoolean("isemployee")) && StringUtils.isNotEmpty(jsonObject.getString("outpayer"))) {
                    jsonObject.put("payeraccountname", jsonObject.get("outpayer"));
                } else if (Boolean.TRUE.equals(jsonObject.getBoolean("isemployee")) && jsonObject.getJSONObject("payer") != null && StringUtils.isNotEmpty(jsonObject.getJSONObject("payer").getString("name"))) {
                    jsonObject.put("payeraccountname", jsonObject.getJSONObject("payer").getString("name"));
                }

            }
        }

        return super.save(rowdatas, logger);
    }

    /**
     * The org is resolved in steps: first the company of the current user, then, if that is null,
     * the user's main org, and when that id is 0, the org of the request context.
     */
    private Long getCreateOrgId() {
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
        if (createOrgId == null) {
            createOrgId = UserServiceHelper.getUserMainOrgId(currentUserID);
            if (createOrgId.floatValue() == 0) {
                createOrgId = RequestContext.get().getOrgId();
            }
        }
        return createOrgId;
    }

    private String validate(ImportBillData data, HasPermOrgResult orgsResult) {
        // createOrgId is worked out again for every row from the current user. hasDefaultPayee may
        // reassign its parameter, but that changes only its own copy, so the currency parameter
        // below is always read with the org derived from the user.
        Long createOrgId = getCreateOrgId();

        String validateMsg = hasDefaultPayee(data, createOrgId, orgsResult);
        if (StringUtils.isNotEmpty(validateMsg)) {
            return validateMsg;
        }

        JSONObject jsonObject = data.getData();
        // This runs after hasDefaultPayee has passed, and it allows the default flag only on
        // employee rows.
        if (Boolean.TRUE.equals(jsonObject.getBoolean("isdefault")) && !Boolean.TRUE.equals(jsonObject.getBoolean("isemployee"))) {
            return ResManager.loadKDString("非职员的收款信息不能设置成默认。", "PayerList_4", "fi-er-formplugin",
                    new Object[0]);
        }

        // The parameter is read once per plugin instance and kept in the field, so every later row
        // reuses the value read for the first row's org.
        if (isgetaccountcurrency == null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(createOrgId);
        }
        if ("1".equals(isgetaccountcurrency)) {
            if (jsonObject.get("currency") == null) {
                return ResManager.loadKDString("收款分录取账户币种值，请输入“币种”。",
                        "PayeeSaveOp_0", "fi-er-opplugin", new Object[0]);
            }
        }

        return null;
    }

    /**
     * Holds the payee ids already marked as default in this import. Set.add returns false on a
     * repeat, and that rejects a second default row for the same payee within one batch.
     */
    private Set<Long> defaultPayerIds = Sets.newHashSetWithExpectedSize(4);
    private String isgetaccountcurrency = null;

    private String hasDefaultPayee(ImportBillData data, Long createOrgId, HasPermOrgResult orgsResult) {
        JSONObject jsonObject = data.getData();
        JSONObject createorgInfo = jsonObject.getJSONObject("createorg");


        if (createorgInfo != null) {

            // importprop names the property that identifies the org in this row, and the value is
            // read under that same key. An empty value leaves createOrgId as the org derived from
            // the user.
            String importprop = createorgInfo.getString("importprop");
            String importValue = createorgInfo.getString(importprop);
            if (StringUtils.isNotEmpty(importValue)) {
                // The org is looked up by that property and rejected, in this order, if it is
                // missing, frozen, or not enabled according to ImportUtils.orgEnable with "01".
                DynamicObject createOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{
                        new QFilter(importprop, "=", importValue)
                });
                if (createOrg == null) {
                    return ResManager.loadKDString("创建组织不存在。", "EM-W-508643", "fi-er-formplugin",
                            new Object[0]);
                }
                Long orgid = createOrg.getLong("id");
                if (ImportUtils.orgFreeze(orgid)) {
                    return ResManager.loadKDString("创建组织已封存。", "EM-W-815665", "fi-er-formplugin",
                            new Object[0]);
                }
                if (!ImportUtils.orgEnable(orgid, "01")) {
                    return ResManager.loadKDString("创建组织已禁用。", "EM-W-705506", "fi-er-formplugin",
                            new Object[0]);
                }

                // From here on, the row's own org replaces the one derived from the user in the
                // permission check and the payee scope check.
                createOrgId = orgid;
            }
        } else {
            // When the row has no createorg, one is written back that refers to the user-derived
            // org by its number, so the saved record carries the org that was used for the checks.
            DynamicObject createOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{
                    new QFilter("id", "=", createOrgId)
            });

            JSONObject createOrgRef = new JSONObject();
            createOrgRef.put("importprop", "number");
            createOrgRef.put("number", createOrg.get("number"));
            jsonObject.put("createorg", createOrgRef);


        }

        // The check applies only when a permission result exists and it does not cover all orgs.
        // For example, with permitted orgs {1,2} and create org 3, the row fails.
        if (orgsResult != null && !orgsResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = orgsResult.getHasPermOrgs();
            if (!hasPermOrgs.contains(createOrgId)) {
                return ResManager.loadKDString("没有创建组织新增权限。", "EM-E-434632",
                        "fi-er-formplugin", new Object[0]);
            }
        }

        JSONObject payerInfo = jsonObject.getJSONObject("payer");
        if (Boolean.TRUE.equals(jsonObject.getBoolean("isemployee"))) {


            if (payerInfo == null) {
                return ResManager.loadKDString("收款人为空。", "EM-E-468173",
                        "fi-er-formplugin", new Object[0]);
            }

            String importprop = payerInfo.getString("importprop");
            String importValue = payerInfo.getString(importprop);
            QFilter qFilter = new QFilter(importprop, "=", importValue);
            // With payee data segregation on, an employee payee must belong to at least one
            // department among the create org's sub-orgs. The payee's department ids are
            // intersected with the sub-org ids, and an empty result fails the row. For example,
            // departments {10,20} and sub-orgs {20,30} leave {20}, so the row passes.
            if (ErStdConfig.getPayeerDataSegregation()) {

                Set<Long> ids = OrgServiceHelper.getAllSubOrgWithExcludePattern(createOrgId);
                DynamicObject payer = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,entryentity.dpt", new QFilter[]{
                        qFilter
                });

                if (payer == null) {
                    return ResManager.loadKDString("收款人不存在或者不在创建组织的范围内。", "EM-E-506521", "fi-er-formplugin",
                            new Object[0]);
                }
                Set<Long> deptids = payer.getDynamicObjectCollection("entryentity").stream().map(entity -> entity.getLong("dpt.id")).collect(Collectors.toSet());
                deptids.retainAll(ids);
                if (deptids.isEmpty()) {
                    return ResManager.loadKDString("收款人不存在或者不在创建组织的范围内。", "EM-E-506521", "fi-er-formplugin",
                            new Object[0]);
                }

            }
        }


        if (Boolean.TRUE.equals(jsonObject.getBoolean("isdefault")) && Boolean.TRUE.equals(jsonObject.getBoolean("isemployee"))) {
            String importprop = payerInfo.getString("importprop");
            String importValue = payerInfo.getString(importprop);
            // The payee is loaded again by the same importprop. When no user matches, both default
            // checks are skipped and the row passes this method.
            DynamicObject payer = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id", new QFilter[]{
                    new QFilter(importprop, "=", importValue)
            });

            if (payer != null) {
                Long payerId = payer.getLong("id");
                // 同一个批次导入的，如果已经设置为默认收款。不允许再次设置成默认
                if (!defaultPayerIds.add(payerId)) {
                    return ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "BankCardManagementPlugin_0", "fi-er-formplugin", new Object[0]);
                }

                // Besides defaults set earlier in this batch, any default account already stored
                // for the payee also blocks the row.
                List<DynamicObject> otherDefaultAccountByPayerID = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, 0, false);
                if (!otherDefaultAccountByPayerID.isEmpty()) {
                    return ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "BankCardManagementPlugin_0", "fi-er-formplugin", new Object[0]);
                }
            }

        }
        return null;
    }
}
