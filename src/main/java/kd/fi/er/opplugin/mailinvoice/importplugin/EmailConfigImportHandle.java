/*
 * Prepares each row imported into er_email_config before it is saved. The constructor loads the
 * active email providers and, in a single query, which of the batch's addresses already exist;
 * handleHeadData then checks one row per call. A row passes only when its address, credential,
 * provider type and enabled user are present, its company resolves, and its address is new to both
 * the database and earlier rows. A passing row has its credential replaced by ciphertext and key,
 * and its server, status and timestamps filled. Because batchEmails grows across calls, one
 * instance serves one batch, and the row handled first keeps a duplicated address.
 */
package kd.fi.er.opplugin.mailinvoice.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.mailinvoice.CredentialEncryptor;
import kd.fi.er.business.mailinvoice.EmailProviderConfigHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 邮箱配置导入头部数据处理器。
 *
 * <p><b>职责：</b></p>
 * <ol>
 *   <li>校验必填字段（邮箱地址、授权码、邮箱类型、用户）</li>
 *   <li>根据邮箱类型从已启用的提供商配置解析 IMAP 服务器信息</li>
 *   <li>验证用户存在且启用，自动补入所属公司</li>
 *   <li>检测邮箱地址重复（与库中已存在 + 本次导入内部重复）</li>
 *   <li>使用 {@link CredentialEncryptor} 加密授权码并存储</li>
 *   <li>自动填充创建时间、状态、认证类型等默认值</li>
 * </ol>
 *
 * <p><b>调用方：</b>{@link EmailConfigImportPlugin} 在 save() 前遍历每行数据调用本处理器。</p>
 *
 */
public class EmailConfigImportHandle implements BillingPoolDataHandle {

    private static final String NUMBER = "number";
    /**
     * Resource project name passed to every ResManager.loadKDString call for the error texts.
     */
    private static final String MODULE = "fi-er-opplugin";

    /** 邮箱类型 → 提供商配置 缓存，key 为 providerType（查找时按 trim + lowercase 归一化） */
    private final Map<String, EmailProviderConfig> providerConfigMap;

    /** 数据库中已存在的邮箱地址集合（用于导入前批量去重校验） */
    private final Set<String> existingEmails;

    /** 本次导入批次内已处理的邮箱地址集合（用于防止批内重复） */
    private final Set<String> batchEmails = new HashSet<>();

    /**
     * 构造处理器，预加载提供商配置和检查已存在的邮箱。
     *
     * @param rowDatas 全部导入行数据
     */
    public EmailConfigImportHandle(List<ImportBillData> rowDatas) {
        // Keys are stored exactly as getProviderType returns them, and a later provider with the
        // same type replaces an earlier one.
        EmailProviderConfig[] providers = EmailProviderConfigHelper.listActive();
        providerConfigMap = new HashMap<>(providers.length);
        for (EmailProviderConfig p : providers) {
            providerConfigMap.put(p.getProviderType(), p);
        }

        // 批量查询数据库中已存在的邮箱地址，用于导入校验
        Set<String> importEmails = rowDatas.stream()
                .map(row -> row.getData().getString("emailaddress"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // When no row has a non-blank address, the IN query is skipped and existingEmails stays
        // empty.
        this.existingEmails = new HashSet<>();
        if (!importEmails.isEmpty()) {
            DynamicObject[] existConfigs = BusinessDataServiceHelper.load(
                    "er_email_config",
                    "emailaddress",
                    new QFilter[]{new QFilter("emailaddress", "in", importEmails)});
            // A null result is treated the same as no matches.
            if (existConfigs != null) {
                for (DynamicObject obj : existConfigs) {
                    existingEmails.add(obj.getString("emailaddress"));
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which calls fail with the row's
     * start index and returns false. The credential is encrypted and removed only after every
     * check has passed, so a rejected row keeps its plain credential.
     */
    @Override
    public boolean handleHeadData(ImportBillData billData,
                                  Iterator<ImportBillData> iter,
                                  ImportLogger logger) {
        JSONObject data = billData.getData();

        // 1. 校验邮箱地址
        String emailAddress = data.getString("emailaddress");
        if (StringUtils.isBlank(emailAddress)) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“邮箱地址”必录字段未填写，请补充完整。",
                            "EM-I-100001", MODULE));
            return false;
        }

        // 2. 校验授权码
        String credential = data.getString("credential");
        if (StringUtils.isBlank(credential)) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“授权码”必录字段未填写，请补充完整。",
                            "EM-I-100002", MODULE));
            return false;
        }

        // 3. 校验邮箱类型
        String providerType = data.getString("providertype");
        if (StringUtils.isBlank(providerType)) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“邮箱类型”必录字段未填写，请补充完整。",
                            "EM-I-100003", MODULE));
            return false;
        }

        // 4. 根据邮箱类型查提供商配置，自动填充服务器信息
        EmailProviderConfig providerConfig = providerConfigMap.get(providerType.trim().toLowerCase());
        if (providerConfig == null) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“邮箱类型”不存在或未启用。",
                            "EM-I-100004", MODULE));
            return false;
        }

        // 5. 校验用户（必填）及所属公司
        JSONObject userJson = data.getJSONObject("userid");
        // A user object without a number is rejected in the same way as a missing user.
        if (userJson == null || StringUtils.isBlank(userJson.getString(NUMBER))) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“用户”必录字段未填写，请补充完整。",
                            "EM-I-100005", MODULE));
            return false;
        }
        String userNumber = userJson.getString(NUMBER);
        DynamicObject user = ImportUtils.getUserByNumber(userNumber);
        if (user == null) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“用户”未找到。",
                            "EM-I-100006", MODULE));
            return false;
        }
        if (!user.getBoolean("enable")) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("“用户”已被禁用。",
                            "EM-I-100007", MODULE));
            return false;
        }

        JSONObject companyJson = data.getJSONObject("company");
        // A filled company number takes precedence; a missing object or a blank number falls
        // through to inference from the user's department.
        if (companyJson != null && !StringUtils.isBlank(companyJson.getString(NUMBER))) {
            // 5a. 已填公司 → 校验公司存在且启用
            String companyNumber = companyJson.getString(NUMBER);
            // The filter also requires enable = true, so a disabled company and a nonexistent one
            // give the same error.
            DynamicObject companyObj = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org",
                    "id,number,name",
                    new QFilter[]{
                            new QFilter(NUMBER, "=", companyNumber),
                            new QFilter("enable", "=", true)
                    });
            if (companyObj == null) {
                fail(billData.getStartIndex(), iter, logger,
                        ResManager.loadKDString("“公司”不存在或已封存。",
                                "EM-I-100008", MODULE));
                return false;
            }
            // 补入公司 id 到导入数据
            companyJson.put("id", companyObj.getPkValue());
        } else {
            // 5b. 未填公司 → 通过用户部门自动推断所属公司
            // 使用 CommonServiceHelper.getUserMap 获取用户部门，
            // 再通过 OrgUnitServiceHelper.getCompanyfromOrg 获取该部门所属公司，
            // 最终将公司信息以 JSONObject 格式写入 data
            Long userId = (Long) user.getPkValue();
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
            DynamicObject dept = (DynamicObject) userMap.get("dept");
            // If the user has no department, or the department yields no company id, company is
            // left unchanged and the row still passes.
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                if (companyInfo != null && companyInfo.get("id") != null) {
                    JSONObject newCompany = new JSONObject();
                    newCompany.put("id", companyInfo.get("id"));
                    newCompany.put("number", companyInfo.get("number"));
                    newCompany.put("name", companyInfo.get("name"));
                    // Replaces the whole company entry with a new object holding only id, number
                    // and name.
                    data.put("company", newCompany);
                }
            }
        }

        // 6. 邮箱地址唯一性校验：检查数据库已有记录和本次导入内重复
        if (existingEmails.contains(emailAddress)) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("邮箱地址已存在配置记录，不允许重复导入。",
                            "EM-I-100009", MODULE));
            return false;
        }
        if (batchEmails.contains(emailAddress)) {
            fail(billData.getStartIndex(), iter, logger,
                    ResManager.loadKDString("邮箱地址在本次导入中重复。",
                            "EM-I-100010", MODULE));
            return false;
        }
        batchEmails.add(emailAddress);

        // 7. 授权码加密：先生成密钥，再用该密钥加密，然后将加密结果和密钥写入 data
        String encryptionKey = CredentialEncryptor.generateKey();
        String encryptedCred = CredentialEncryptor.encrypt(credential, encryptionKey);
        data.put("encryptedcredential", encryptedCred);
        data.put("encryptionkeyid", encryptionKey);
        // 移除明文授权码，防止明文入库
        data.remove("credential");

        // 8. 状态为空时默认为 "1"
        if (StringUtils.isBlank(data.getString("status"))) {
            // Only a blank status gets the default; any supplied value is kept as given.
            data.put("status", "1");
        }

        // 9. 从提供商配置自动填充 IMAP 服务器信息
        data.put("imapserver", providerConfig.getImapServer());
        data.put("imapport", providerConfig.getImapPort());
        // 提供商配置了认证类型时才写入
        if (StringUtils.isNotBlank(providerConfig.getAuthType())) {
            data.put("authtype", providerConfig.getAuthType());
        }

        // 10. 自动填充创建时间和修改时间
        Date now = new Date();
        data.put("createdate", now);
        data.put("modifydate", now);

        // Reached only when no check has failed, with data fully prepared for saving.
        return true;
    }
}
