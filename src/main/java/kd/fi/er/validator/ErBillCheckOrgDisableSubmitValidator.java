/*
 * Rejects submission of expense-style bills whose header or cost-bearing organisations are frozen,
 * disabled or missing. validate walks each bill and first requires a non-null company. It then
 * checks header company and org against the org-structure freeze flag. Unless the entity type is
 * REIMCTLAPPLYBILL, it asks BillType which layout applies, and that constant checks either the
 * header cost fields or every row of one entry against the org enable flag. Bills carrying
 * write-off, repayment or sourced expense rows get no error from the checkOrgDisable path, though
 * the lookup still runs.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单提交校验单头部门、公司是否封存、禁用
 */
public class ErBillCheckOrgDisableSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ErBillCheckOrgDisableSubmitValidator.class);
    /**
     * Fixed at construction; it decides whether entry checks run at all and, together with the
     * company parameter, which BillType is used.
     */
    private final EntityTypeEnum entityTypeEnum;

    /**
     * Strategy per bill layout: each constant knows where cost department and cost company live
     * and feeds them to the validator's private checks.
     */
    public enum BillType {
        /**
         * Per-row cost department and company on the trip entry; department rows are all checked
         * before any company row, so errors come in that order.
         */
        UseTripEntry("tripentry") {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");

                validator.checkEntryOrgDisable(tripEntry, "entrycostdept",
                        dataEntity);
                validator.checkEntryOrgDisable(tripEntry, "entrycostcompany",
                        dataEntity);
            }
        },
        /**
         * Same per-row checks as UseTripEntry, but over the expense entry.
         */
        UseExpenseEntry("expenseentryentity") {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection expenseEntry = bill
                        .getDynamicObjectCollection("expenseentryentity");

                validator.checkEntryOrgDisable(expenseEntry,
                        "entrycostdept", dataEntity);
                validator.checkEntryOrgDisable(expenseEntry,
                        "entrycostcompany", dataEntity);
            }
        },
        /**
         * Header-level cost fields; the null entity name means no entry is involved.
         */
        UseHead(null) {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                Object costDept = bill.get("costdept");
                Object costCompany = bill.get("costcompany");

                validator.checkOrgDisable(costDept, "costdept", dataEntity);
                validator.checkOrgDisable(costCompany, "costcompany", dataEntity);
            }
        };

        private String entityName;

        BillType(String entityName) {
            this.entityName = entityName;
        }

        public String getEntityName() {
            return entityName;
        }

        /**
         * Adds errors to dataEntity through the validator rather than returning a result, so one
         * bill can collect several messages.
         */
        public abstract void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity);

        /**
         * Entry-level checking applies only when the bill type has an expensesassumeshowtypes
         * property and the company's parameter equals "2"; otherwise, or for unlisted enum values,
         * the header is used.
         */
        public static BillType getBillTypeByEntityTypeEnum(EntityTypeEnum typeEnum,DynamicObject bill) {

            Object company = bill.get("company");
            // The parameter is read for every bill, even when the property test below then fails.
            String showType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),"expensesassumeshowtypes");

            // Example: a DAILYREIMBURSEBILL with the property present and parameter "2" gives
            // UseExpenseEntry; the same bill with parameter "1" falls through to UseHead.
            if( bill.getDataEntityType().getProperties().get("expensesassumeshowtypes")!=null&&StringUtils.equals(showType,"2") ){
                switch (typeEnum) {
                    case DAILYLOANBILL:
                    case DAILYAPPLYBILL:
                    case DAILYREIMBURSEBILL:
                    case PUBLICREIMBURSEBILL:
                        return UseExpenseEntry;
                    case TRIPREQBILL:
                    case TRIPREQBILLINTER:
                    case TRIPREIMBURSEBILL:
                    case TRIPREIMBURSE_CARDGRID:
                        return UseTripEntry;
                    default:
                        break;
                }
            }
            return UseHead;
        }
    }

    /**
     * The stored type is the only input besides the bill itself; a null here matches no switch
     * case in getBillTypeByEntityTypeEnum, so UseHead is used.
     */
    @SdkDeprecated
    public ErBillCheckOrgDisableSubmitValidator(EntityTypeEnum entityTypeEnum) {
        this.entityTypeEnum = entityTypeEnum;
    }

    /**
     * Lists every header field, entry and entry field that validate and its helpers read, so they
     * are loaded with the bills being checked.
     */
    @Override
    public Set<String> preparePropertys() {
        // 获取父类指定的属性列表
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billno");

        preparePropertys.add("company");
        preparePropertys.add("org");
        preparePropertys.add("costdept");
        preparePropertys.add("costcompany");
        preparePropertys.add("expensesassumeshowtypes");

        // 分录
        preparePropertys.add("tripentry");
        preparePropertys.add("expenseentryentity");
        preparePropertys.add("writeoffapply");
        preparePropertys.add("writeoffmoney");
        preparePropertys.add("entrycostdept");
        preparePropertys.add("entrycostcompany");
        preparePropertys.add("repaymententry");
        preparePropertys.add("wbsrcbilltype");
        return preparePropertys;
    }

    /**
     * Each bill is handled on its own; errors are attached to that bill only, and one bill can
     * receive several messages.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            bill.getDataEntityType();
            // 申请人公司
            Object company = bill.get("company");
            // Without a company, the header and entry checks are skipped for this bill, so only
            // this single message is reported.
            if(null==company){
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("申请人公司为空，请联系管理员设置。", "ErBillCheckOrgDisableSubmitValidator_13",
                                "fi-er-opplugin", new Object[]{}));
                continue;
            }
            Object dept = bill.get("org");
            // 单头验证
            this.checkOrgDisable(company, "company", dataEntity);
            this.checkOrgDisable(dept, "org", dataEntity);
            // For REIMCTLAPPLYBILL only company and org are checked.
            if( (EntityTypeEnum.REIMCTLAPPLYBILL != entityTypeEnum)) {
                // 分录验证,虚拟申请不验证分录
                BillType billType = BillType.getBillTypeByEntityTypeEnum(this.entityTypeEnum, bill);
                billType.volidate(this, dataEntity);
            }


        }
    }

    /**
     * Chooses the lookup by field: org and company use the structure freeze flag, costdept and
     * costcompany use the org enable flag, and any other name is never flagged.
     */
    private void checkOrgDisable(Object orgValue, String propName, ExtendedDataEntity dataEntity) {
        // 是否封存或禁用
        Long orgId = ErCommonUtils.getPk(orgValue);
        boolean disableFlag = false;
        if (StringUtils.equals("org", propName)
                || StringUtils.equals("company", propName)) {
            disableFlag = orgIsFreeze(orgId);
        } else if (StringUtils.equals("costdept", propName)
                || StringUtils.equals("costcompany", propName)) {
            disableFlag = orgIsDisable(orgId);
        }
        // Tested after the lookup, so a bill from write-off or repayment still queries the org but
        // never gets an error from this method.
        if (orgIsFromUpNodeBill(dataEntity)) {// 核销申请、还款管理带出的单据跳过校验
            return;
        }
        if (disableFlag) {
            switch (propName) {
                case "org":
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("单头“部门”已封存，请重新填写后提交。",
                                    "ErBillCheckOrgDisableSubmitValidator_7", "fi-er-opplugin",
                                    new Object[]{}));
                    break;
                case "company":
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("单头“公司”已封存，请重新填写后提交。",
                                    "ErBillCheckOrgDisableSubmitValidator_8", "fi-er-opplugin",
                                    new Object[]{}));
                    break;
                case "costdept":
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("单据单头“费用承担部门”已禁用，请重新填写后提交。",
                                    "ErBillCheckOrgDisableSubmitValidator_9", "fi-er-opplugin",
                                    new Object[]{}));
                    break;
                // Reached only when orgIsDisable is true for the header cost company, including
                // when no bos_org row matches.
                case "costcompany":
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                                    "ErExpenseBaseEdit_2", "fi-er-formplugin",
                                    new Object[]{}));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 核销申请、还款管理 带出的报销单
     */
    private boolean orgIsFromUpNodeBill(ExtendedDataEntity dataEntity) {
        // Order matters: the expense entry is examined last and only if no earlier entry already
        // has rows.
        return checkPropertyAndCollectionExist(dataEntity, "writeoffapply", "writeoffmoney", "repaymententry", "expenseentryentity");
    }

    /**
     * 判断字段是否存在并且存有数据
     *
     * @param entryIds 参数是按需要核查数据的优先级顺序传入（entryIds[0]是优先级最高）
     *                 只要有一个字段存在且有数据，即视为存在
     */
    private boolean checkPropertyAndCollectionExist(ExtendedDataEntity dataEntity, String... entryIds) {
        // Property lookups go through the bill's own type, so an entry the form lacks is skipped
        // rather than read.
        DataEntityPropertyCollection properties = dataEntity.getDataEntity().getDynamicObjectType().getProperties();
        boolean flag = false;
        for (String entryId : entryIds) {
            IDataEntityProperty collectionProperty = properties.get(entryId);
            DynamicObjectCollection collection;
            // Once flag is true the remaining names are not examined, so the first entry with data
            // decides the result.
            if (!flag && collectionProperty != null && (collection = dataEntity.getDataEntity().getDynamicObjectCollection(entryId)) != null) {
                if (entryId.equals("expenseentryentity")) {
                    EntryProp expEntryProp = (EntryProp) collectionProperty;
                    DataEntityPropertyCollection expEntryProperties = expEntryProp.getDynamicCollectionItemPropertyType().getProperties();
                    // Reached only while flag is still false, so this returns false.
                    if (expEntryProperties.get("wbsrcbilltype") == null) //分录没有来源单据类型字段，结束判断
                        return flag;
                    // An expense row counts only if its source bill type is non-null and
                    // non-empty; example: two rows with "" and null give false.
                    flag = collection.stream().anyMatch(e -> e.getString("wbsrcbilltype") != null && !e.getString("wbsrcbilltype").equals(""));
                } else
                    flag = collection.size() != 0;
            }
        }
        return flag;
    }

    /**
     * Row numbers in messages are 1-based: the row at index 0 is reported as row 1.
     */
    private void checkEntryOrgDisable(DynamicObjectCollection entry, String propName,
                                      ExtendedDataEntity dataEntity) {
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            Object orgValue = row.get(propName);
            // 合并报销单的费用承担部门和费用承担公司必录
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDataEntity().getDataEntityType().getName()) && orgValue == null) {
                // The entry's localized display name fills the first placeholder, the row number
                // the second.
                String entryName = entry.getDynamicObjectType().getDisplayName().getLocaleValue();
                if (StringUtils.equals("entrycostdept", propName)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“费用承担部门”字段。",
                            "ErExpenseBaseEdit_14", "fi-er-formplugin", new Object[0]), entryName, i + 1));
                } else if (StringUtils.equals("entrycostcompany", propName)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“费用承担公司”字段。",
                            "ErExpenseBaseEdit_15", "fi-er-formplugin", new Object[0]), entryName, i + 1));
                }
            } else {
                // A value that matches no bos_org row is treated as disabled, so it is reported
                // like a disabled org.
                if (orgIsDisable(ErCommonUtils.getPk(orgValue))) {
                    if (StringUtils.equals("entrycostdept", propName)) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("第%d行“费用承担部门”已禁用，请重新填写后提交。",
                                        "ErBillCheckOrgDisableSubmitValidator_11", "fi-er-opplugin",
                                        new Object[]{}),
                                i + 1));
                    } else {
                        // Any field name other than entrycostdept gets the company message.
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("第%d行“费用承担公司”已禁用，请重新填写后提交。",
                                        "ErBillCheckOrgDisableSubmitValidator_12", "fi-er-opplugin",
                                        new Object[]{}),
                                i + 1));
                    }
                }
            }
        }
    }

    /**
     * 根据组织查询组织冻结状态
     */
    private Boolean orgIsFreeze(Long orgId) {
        // Reads the freeze flag of the org in the structure view whose number is "01".
        String selectFields = "isfreeze";
        QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = {treeTypeFilter, orgFilter};
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                selectFields, filters);
        // No structure record under that view counts as frozen, so the bill is blocked.
        if (orgDy == null) {
            return true;
        }
        return orgDy.getBoolean(selectFields);
    }

    /**
     * 根据组织查询组织状态
     */
    private Boolean orgIsDisable(Long orgId) {
        // Reads the org's own enable flag, not its position in any structure view.
        String selectFields = "enable";
        QFilter orgFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = {orgFilter};
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectFields, filters);
        logger.info("入参orgID：" + orgId);
        // A missing org counts as disabled, matching orgIsFreeze's treatment of missing records.
        if (orgDy == null) {
            return true;
        }
        // Inverted because the stored flag means enabled, while the caller asks whether the org is
        // disabled.
        return !orgDy.getBoolean(selectFields);
    }
}
