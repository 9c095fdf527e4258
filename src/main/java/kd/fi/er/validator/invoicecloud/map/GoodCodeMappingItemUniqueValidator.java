/*
 * Rejects records of a mapping form when they carry no invoice factor, no bill factor and no
 * filled extension field, and then rejects records whose combination of values repeats. validate
 * first runs the emptiness check on every record; only if all pass does it look for repeats inside
 * the submitted batch (checkRepeatInMemory), and only if none are found there does it check each
 * record against stored er_rel_expense_ratetype data (update). The in-batch check builds a text
 * key per record from header values (getBillInfo plus getInvoiceInfo) and then from each entry row
 * (checkInvoiceFactor). The database check turns every header factor into an equality filter
 * (buildQf), queries matching ids, then compares entry rows factor by factor (invoiceOtherFactor,
 * isRepeat). Every problem is reported through addErrorMessage on the offending record.
 */
package kd.fi.er.validator.invoicecloud.map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 1、如果所有发票信息和单据头信息都没有设置则提示（发票信息和单据头信息）至少需要录入一项；
 * 2、查重：先在本次提交的单据之间查重，再与数据库中已有的数据查重（分录可有可无）。
 */
public class GoodCodeMappingItemUniqueValidator extends AbstractValidator {

    /**
     * Used by update to log failures and to trace each repeat query with its filter and result.
     */
    private static final Log log = LogFactory.getLog(GoodCodeMappingItemUniqueValidator.class);

    // key 排除的字段, 包含成员识别项中的通用部分-业务组织等,商品成员识别项
    private static final Set<String> EXCLUDED_FIELDS = new HashSet<>(Arrays.asList("id", "number", "name", "status", "enable", "creator",
            "modifier", "createtime", "modifytime", "masterid", "org", "useorg", "ctrlstrategy", "sourcedata", "bitindex",
            "srcindex", "srccreateorg", "billtype", "createorg", "relbilltype"));
    /**
     * Maps the entry column invoicefactor's codes to localized labels shown in repeat messages; a
     * code not in the map yields null, which string concatenation prints as "null".
     */
    private static final Map<String, String> INVOICE_FACTOR;

    static {
        // Filled as a mutable map and then wrapped read-only, so the shared static labels cannot
        // be changed after class loading.
        Map<String, String> map = Maps.newHashMap();
        map.put("inv_ext_goodnames", ResManager.loadKDString("商品名称", "GoodCodeMappingItemUniqueValidator_0", "fi-er-opplugin", new Object[0]));
        map.put("inv_ext_buyerorgname", ResManager.loadKDString("收票公司", "GoodCodeMappingItemUniqueValidator_1", "fi-er-opplugin", new Object[0]));
        map.put("inv_ext_startcity", ResManager.loadKDString("出发城市", "GoodCodeMappingItemUniqueValidator_2", "fi-er-opplugin", new Object[0]));
        map.put("inv_ext_destcity", ResManager.loadKDString("目的城市", "GoodCodeMappingItemUniqueValidator_3", "fi-er-opplugin", new Object[0]));
        INVOICE_FACTOR = Collections.unmodifiableMap(map);
    }

    @Override
    public void validate() {
        // A null array ends validation with no errors; an empty array passes every loop and both
        // repeat checks find nothing.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null) {
            return;
        }

        // Goes false if any single record fails the emptiness check, and then both repeat checks
        // are skipped for the whole batch, not only for that record.
        boolean canSave = true;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            //2、如果所有发票信息和单据头信息都没有设置则提示（发票信息和单据头信息）至少需要录入一项；
            // 成员识别项中的发票要素
            DynamicObject ratyType = dataEntity.getDynamicObject("inv_ratetype");
            // The entry collection may be null; the short-circuit makes isEmptyGoodName true for
            // null, empty, or rows whose mapfactor are all blank, so the stream is never run on
            // null.
            DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
            boolean isEmptyGoodName = !(invoiceOtherFactors != null && !invoiceOtherFactors.isEmpty()) || invoiceOtherFactors.stream().allMatch((v) -> {
                return StringUtils.isBlank(v.getString("mapfactor"));
            });
            // The invoice side counts as empty only when invoice type is blank, both rate type and
            // tax type are unset, and no entry row has a mapfactor.
            boolean isInvoiceFactorNull = StringUtils.isBlank(dataEntity.getString("inv_invoicetype"))
                    && ratyType == null && dataEntity.getDynamicObject("inv_taxtype") == null && isEmptyGoodName;

            // 单据要素
            List<String> billFactors = Arrays.asList("bill_org", "bill_applier", "bill_description", "relbilltype",
                    "bill_bizitem", "bill_projecttype", "bill_reimbursetype");
            // A bill factor counts as filled when it is a non-blank String or any DynamicObject;
            // values of other types, such as numbers or booleans, do not clear this flag.
            boolean isBillFactorNull = true;
            for (String factorName : billFactors) {
                Object val = dataEntity.get(factorName);
                // 只要有一个不为空, 就判定为整个单据要素都不为空
                if ((val instanceof String) && StringUtils.isNotBlank((String) val) || (val instanceof DynamicObject) && (val != null)) {
                    isBillFactorNull = false;
                }
            }

            // 检查单据要素中的扩展字段(自定义字段)
            if (isInvoiceFactorNull && isBillFactorNull) {

                // Extension fields are only inspected when both built-in factor groups are empty,
                // so records with any invoice or bill factor skip this property scan.
                DataEntityPropertyCollection allProperties = dataEntity.getDynamicObjectType().getProperties();
                List<IDataEntityProperty> extendFields = this.getExtendFields(allProperties, dataEntity);
                // 有一个不为空则为 false, 全为空则不允许保存
                boolean isExtendFieldNull = true;
                for (IDataEntityProperty extProp : extendFields) {
                    Object val = dataEntity.get(extProp.getName());
                    // As with bill factors, only non-blank Strings and DynamicObjects count; the
                    // first one found is enough, so the loop stops there.
                    if ((val instanceof String) && StringUtils.isNotBlank((String) val) || (val instanceof DynamicObject)) {
                        isExtendFieldNull = false;
                        break;
                    }
                }

                // The error is attached to this record only; other records in the batch are still
                // checked.
                if (isExtendFieldNull) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据因素与发票因素至少需要录入一项。", "GoodCodeMappingItemUniqueValidator_4", "fi-er-opplugin", new Object[0]));
                    canSave = false;
                }
            }

        }

        // Repeats inside the batch end validation before any database query, so no record in that
        // batch gets a database repeat check in this pass.
        if (canSave) {
            if (checkRepeatInMemory(extendedDataEntities)) {
                return;
            }

            // Each record is checked against the database on its own, and an exception becomes
            // that record's error message, so one failing record does not stop the others.
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                try {
                    this.update(extendedDataEntity);
                } catch (Exception exception) {
                    this.addErrorMessage(extendedDataEntity, exception.getMessage());
                    log.error(exception);
                }
            }
        }
    }

    /**
     * 与数据库中已有的数据查重
     *
     * @param extendedDataEntity
     */
    private void update(ExtendedDataEntity extendedDataEntity) {
        // Runs the database repeat check for one record: it must match a stored record on every
        // header factor, and then on the entry rows.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();

        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // Combo values are stored codes; the per-field code-to-label maps let buildQf show labels
        // in the error tips instead of codes.
        List<IDataEntityProperty> comboProps = properties.stream().filter(prop -> prop instanceof ComboProp).collect(Collectors.toList());
        Map<String, Map<String, String>> comboMap = new HashMap<>(comboProps.size());
        for (IDataEntityProperty comboProp : comboProps) {
            String fieldKey = comboProp.getName();
            comboMap.put(fieldKey, this.getComboMap(dynamicObjectType, fieldKey));
        }
        // 固定要素
        Set<String> fixFactorsKey = Sets.newHashSet("billtype", "createorg", "relbilltype");
        // Fixed factors are picked by name from the record type, so a type lacking one of these
        // fields simply gets no filter for it.
        List<IDataEntityProperty> fixFactors = properties.stream().filter(prop -> fixFactorsKey.contains(prop.getName()))
                .collect(Collectors.toList());
        // 单据要素
        List<IDataEntityProperty> billFactors = properties.stream().filter(prop -> StringUtils.startsWith(prop.getName(), "bill_") && !StringUtils.endsWith(prop.getName(), "_id"))
                .collect(Collectors.toList());
        // 发票要素
        List<IDataEntityProperty> invoiceFactors = properties.stream().filter(prop -> StringUtils.startsWith(prop.getName(), "inv_") && !StringUtils.endsWith(prop.getName(), "_id"))
                .collect(Collectors.toList());
        // 成员识别项中的发票要素
        DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");

        // tipsList gathers "label：value" texts from every factor; they are joined into the repeat
        // message only if a repeat is found.
        List<String> tipsList = Lists.newArrayList();
        List<QFilter> filters = new ArrayList<>();
        // Every factor, filled or empty, adds a filter, so a stored record matches only if it has
        // the same value or the same emptiness in each field.
        buildQf(dataEntity, fixFactors, filters, tipsList, comboMap);
        buildQf(dataEntity, billFactors, filters, tipsList, comboMap);
        buildQf(dataEntity, invoiceFactors, filters, tipsList, comboMap);

        // 检查单据要素中的扩展字段(自定义字段)
        List<IDataEntityProperty> extendFields = getExtendFields(properties, dataEntity);
        buildQf(dataEntity, extendFields, filters, tipsList, comboMap);

        // 发票要素过滤
        Map<String, Set<String>> otherFactorMap = Maps.newHashMap();
        // The record's own entry rows become a map from invoicefactor code to a set of
        // "label：value（match type）" texts, compared later with each stored record's rows.
        for (DynamicObject otherFactor : invoiceOtherFactors) {
            this.invoiceOtherFactor(otherFactor, otherFactorMap);
        }
        // Excludes the record's own primary key so that re-saving a stored record does not match
        // itself; all factor filters are ANDed onto this one.
        QFilter idQF = new QFilter("id", "!=", dataEntity.getPkValue());
        for (QFilter filter : filters) {
            idQF.and(filter);
        }

        // The first query fetches ids only; entry rows are loaded afterwards just for the records
        // that matched the header.
        DynamicObjectCollection relation = QueryServiceHelper.query("er_rel_expense_ratetype", "id",
                new QFilter[]{idQF});
        // 重复比较:找到满足全部条件的数据,去比较发票要素
        if (relation == null || relation.size() == 0) {
            return;
        }
        // 发票要素比较
        DynamicObject[] relationOtherFactors
                = BusinessDataServiceHelper.load("er_rel_expense_ratetype", "id,entryentity.invoicefactor,entryentity.mapfactor,entryentity.inv_mappingtype", new QFilter[]{new QFilter("id", "in", relation.stream().map(v -> v.getLong("id")).toArray())});
        boolean isRepeat = false;
        if (relationOtherFactors != null && relationOtherFactors.length > 0) {
            for (DynamicObject data : relationOtherFactors) {
                Map<String, Set<String>> otherFactor4DataBaseMap = Maps.newHashMap();
                // 数据库中单据的发票要素
                DynamicObjectCollection otherFacterEntity = data.getDynamicObjectCollection("entryentity");
                // When neither side has entry rows, matching headers alone make a repeat.
                if (otherFacterEntity.isEmpty() && invoiceOtherFactors.isEmpty()) {
                    isRepeat = true;
                }
                for (DynamicObject otherFacter : otherFacterEntity) {
                    invoiceOtherFactor(otherFacter, otherFactor4DataBaseMap);
                }
                List<String> list = Lists.newArrayList();
                // list comes back non-empty only when both maps step through together with the
                // same factor code and at least one common text at every step; those texts are
                // added to the tips.
                isRepeat(otherFactorMap.entrySet().iterator(), otherFactor4DataBaseMap.entrySet().iterator(), list);
                // 收集重复的发票要素
                if (!list.isEmpty()) {
                    isRepeat = true;
                    tipsList.addAll(list);
                }
            }
        } else {
            // If ids matched but loading returned nothing, the header match alone is reported as a
            // repeat.
            isRepeat = true;
        }
        log.info("查重条件：" + idQF + "，查重结果：" + relation);
        if (isRepeat) {
            // Tips are joined with "、" into the %s slot, e.g. two tips give
            // "<tip1>、<tip2>的组合值重复，请至少修改一项。".
            String tips = StringUtils.join(tipsList, "、");
            tips = String.format(ResManager.loadKDString("%s的组合值重复，请至少修改一项。", "GoodCodeMappingItemUniqueValidator_12", "fi-er-opplugin", new Object[0]), tips);
            this.addErrorMessage(extendedDataEntity, tips);
        }
    }

    /**
     * 检查本次提交的单据之间是否有重复
     *
     * @param dataEntities
     * @return true: 有重复
     */
    private boolean checkRepeatInMemory(ExtendedDataEntity[] dataEntities) {
        // First-level groups are keyed by the full header text, so only records with identical
        // header values can share a group.
        Map<String, List<ExtendedDataEntity>> groups = new HashMap<>();

        // 分组逻辑, 先按单据头的字段值分组
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            this.chekBillHeadFactor(groups, extendedDataEntity);
        }

        Map<String, List<ExtendedDataEntity>> repeatItems = new HashMap<>(groups.size());

        // 再按发票信息(entry)的字段值分组
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : groups.entrySet()) {
            String key = entry.getKey();
            // A group with one record has nothing to repeat with, so its entry rows are not
            // grouped.
            if (entry.getValue() == null || entry.getValue().size() <= 1) {
                continue;
            }

            this.checkInvoiceInfoEntry(key, groups, repeatItems);
        }

        // True when any entry-level group holds two or more records, which also tells validate to
        // skip the database check.
        return this.addRepeatMemory(repeatItems);
    }

    /**
     * 再按发票信息(entry)的字段值分组, 只有单据头和页签的 key 完全一样, 才是重复的数据
     *
     * @param key
     * @param groups
     * @param repeatItems
     */
    private void checkInvoiceInfoEntry(String key, Map<String, List<ExtendedDataEntity>> groups, Map<String, List<ExtendedDataEntity>> repeatItems) {
        // Within one header group, records are regrouped by each entry row's text; a record with
        // several rows joins several groups.
        List<ExtendedDataEntity> dataEntities = groups.get(key);
        Map<String, List<ExtendedDataEntity>> entryGroups = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
            // Records without entry rows share the group of the empty row text, so with the same
            // header they repeat each other, as they would against stored records.
            if (invoiceOtherFactors == null || invoiceOtherFactors.isEmpty()) {
                entryGroups.computeIfAbsent("", k -> new ArrayList<>()).add(extendedDataEntity);
                continue;
            }

            // 按发票信息分组
            for (DynamicObject otherFactor : invoiceOtherFactors) {
                this.checkInvoiceFactor(otherFactor, entryGroups, extendedDataEntity);
            }
        }

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : entryGroups.entrySet()) {
            List<ExtendedDataEntity> items = entry.getValue();
            if (items != null && items.size() > 1) {
                // The key joins the header key and the row text, and addRepeatMemory shows it in
                // the message.
                repeatItems.put(key + entry.getKey(), items);
            }
        }
    }

    /**
     * Builds a "label:value;" string of header values used as the grouping key; base data values
     * are written as their primary key, so two references to the same record give the same text.
     */
    private String getBillInfo(DynamicObject dataEntity) {
        StringBuilder billInfo = new StringBuilder();

        DataEntityPropertyCollection properties =  dataEntity.getDynamicObjectType().getProperties();

        // Created org and related bill type come first, then bill_ fields in property order, then
        // extension fields; this fixed order keeps keys comparable between records of the same
        // type.
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        String billType = dataEntity.getString("relbilltype");
        IDataEntityProperty createOrgProp = properties.get("createorg");
        IDataEntityProperty billTypeProp = properties.get("relbilltype");

        // An unset org or an empty bill type adds nothing, so absent values leave no trace in the
        // key.
        if (createOrg != null) {
            billInfo.append(createOrgProp.getDisplayName().getLocaleValue());
            billInfo.append(":");
            billInfo.append(createOrg.getPkValue());
            billInfo.append(";");
        }

        if (StringUtils.isNotEmpty(billType)) {
            billInfo.append(billTypeProp.getDisplayName().getLocaleValue());
            billInfo.append(":");
            billInfo.append(billType);
            billInfo.append(";");
        }

        // Uses the same bill_ and not-_id rule as update, so in-batch and database checks cover
        // the same bill fields.
        List<IDataEntityProperty> billFactors = properties.stream()
                .filter((prop) -> {
                    return StringUtils.startsWith(prop.getName(), "bill_") && !StringUtils.endsWith(prop.getName(), "_id");
                }).collect(Collectors.toList());

        for (IDataEntityProperty billFactorProp : billFactors) {
            String propName = billFactorProp.getName();
            String displayName = billFactorProp.getDisplayName().getLocaleValue();

            Object propObj = dataEntity.get(propName);

            // Empty Strings are skipped but non-null values of other types are always written,
            // e.g. a numeric field holding 0 gives "<label>:0;".
            if (propObj instanceof DynamicObject) {
                billInfo.append(displayName);
                billInfo.append(":");
                billInfo.append(((DynamicObject) propObj).getPkValue());
                billInfo.append(";");
            } else if (propObj instanceof String) {
                if (StringUtils.isNotEmpty((String) propObj)) {
                    billInfo.append(displayName);
                    billInfo.append(":");
                    billInfo.append(propObj);
                    billInfo.append(";");
                }
            } else if (propObj != null) {
                billInfo.append(displayName);
                billInfo.append(":");
                billInfo.append(propObj);
                billInfo.append(";");
            }
        }

        // 检查单据要素中的扩展字段(自定义字段)
        List<IDataEntityProperty> extendFields = getExtendFields(properties, dataEntity);
        for (IDataEntityProperty extProp : extendFields) {
            String propName = extProp.getName();
            LocaleString extDisplayNameLS = extProp.getDisplayName();
            // Extension fields may have no display name, in which case the field name stands in as
            // the label.
            String displayName = extDisplayNameLS != null ? extDisplayNameLS.getLocaleValue() : propName;

            Object propObj = dataEntity.get(propName);
            if (propObj instanceof DynamicObject) {
                billInfo.append(displayName);
                billInfo.append(":");
                billInfo.append(((DynamicObject) propObj).getPkValue());
                billInfo.append(";");
            } else if (propObj instanceof String) {
                if (StringUtils.isNotEmpty((String) propObj)) {
                    billInfo.append(displayName);
                    billInfo.append(":");
                    billInfo.append(propObj);
                    billInfo.append(";");
                }
            } else if (propObj != null) {
                billInfo.append(displayName);
                billInfo.append(":");
                billInfo.append(propObj);
                billInfo.append(";");
            }
        }


        return billInfo.toString();
    }

    /**
     * Builds the same "label:value;" text for inv_ fields (not ending in _id); it forms the second
     * half of the header key.
     */
    private String getInvoiceInfo(DynamicObject dataEntity) {
        StringBuilder invoiceInfo = new StringBuilder();
        DataEntityPropertyCollection properties =  dataEntity.getDynamicObjectType().getProperties();
        List<IDataEntityProperty> invoiceFactors = properties.stream()
                .filter((prop) -> {
                    return StringUtils.startsWith(prop.getName(), "inv_") && !StringUtils.endsWith(prop.getName(), "_id");
                }).collect(Collectors.toList());

        for (IDataEntityProperty invoiceFactorProp : invoiceFactors) {
            String propName = invoiceFactorProp.getName();
            String displayName = invoiceFactorProp.getDisplayName().getLocaleValue();

            Object propObj = dataEntity.get(propName);

            if (propObj instanceof DynamicObject) {
                invoiceInfo.append(displayName);
                invoiceInfo.append(":");
                invoiceInfo.append(((DynamicObject) propObj).getPkValue());
                invoiceInfo.append(";");
            } else if (propObj instanceof String) {
                if (StringUtils.isNotEmpty((String) propObj)) {
                    invoiceInfo.append(displayName);
                    invoiceInfo.append(":");
                    invoiceInfo.append(propObj);
                    invoiceInfo.append(";");
                }
            } else if (propObj != null) {
                invoiceInfo.append(displayName);
                invoiceInfo.append(":");
                invoiceInfo.append(propObj);
                invoiceInfo.append(";");
            }
        }

        return invoiceInfo.toString();
    }

    /**
     * Adds the record to the group named by this row's text; inv_mappingtype "0" reads as exact
     * match and any other value, null included, as fuzzy match.
     */
    private void checkInvoiceFactor(DynamicObject otherFacter, Map<String, List<ExtendedDataEntity>> groups,
                                    ExtendedDataEntity extendedDataEntity) {
        String mappingType = StringUtils.equals(otherFacter.getString("inv_mappingtype"), "0") ? ResManager.loadKDString("完全匹配", "GoodCodeMappingItemUniqueValidator_13", "fi-er-opplugin", new Object[0]) : ResManager.loadKDString("模糊匹配", "GoodCodeMappingItemUniqueValidator_14", "fi-er-opplugin", new Object[0]);
        // Example: a row with invoicefactor inv_ext_startcity and mapfactor X gives the localized
        // departure-city label, then "：X（…）" with the match type.
        String info = INVOICE_FACTOR.get(otherFacter.getString("invoicefactor"))
                + "：" + otherFacter.getString("mapfactor") + "（" + mappingType + "）";

        List<ExtendedDataEntity> extendList = groups.get(info);
        if (extendList == null) {
            extendList = new ArrayList<>();
            groups.put(info, extendList);
        }

        // A record with identical rows joins the row's group once.
        if (!extendList.contains(extendedDataEntity)) {
            extendList.add(extendedDataEntity);
        }
    }

    /**
     * 单据头中的字段值,分组
     *
     * @param groups
     * @param extendedDataEntity
     */
    private void chekBillHeadFactor(Map<String, List<ExtendedDataEntity>> groups, ExtendedDataEntity extendedDataEntity) {
        // The key is bill text followed by invoice text, matching the order of factors used by the
        // database check.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        String invoiceInfo = getInvoiceInfo(dataEntity);
        String billInfo = getBillInfo(dataEntity);
        String key = billInfo + invoiceInfo;

        List<ExtendedDataEntity> extendList = groups.get(key);
        if (extendList == null) {
            extendList = new ArrayList<>();
            groups.put(key, extendList);
        }

        extendList.add(extendedDataEntity);
    }

    /**
     * In each group of two or more records, the first record passes and every later one gets an
     * error; e.g. a group of three records puts errors on the second and third.
     */
    private boolean addRepeatMemory(Map<String, List<ExtendedDataEntity>> groups) {
        Iterator<Map.Entry<String, List<ExtendedDataEntity>>> it = groups.entrySet().iterator();
        boolean res = false;
        while (it.hasNext()) {
            Map.Entry<String, List<ExtendedDataEntity>> entry = it.next();
            String key = entry.getKey();

            List<ExtendedDataEntity> dataEntities = entry.getValue();
            if (dataEntities == null || dataEntities.size() <= 1) {
                continue;
            }
            // 第一条之后的重复数据报错
            for (int index = 1; index < dataEntities.size(); index++) {
                // The message names the combined header and row key, so the user sees which values
                // collide.
                String tips = String.format(
                        ResManager.loadKDString("%s的组合值重复，请至少修改一项。",
                                "GoodCodeMappingItemUniqueValidator_12",
                                "fi-er-opplugin", new Object[0]), key);
                this.addErrorMessage(dataEntities.get(index), tips);
            }
            // Set once per repeated group; the return value is true when at least one group had a
            // repeat.
            res = true;
        }

        return res;
    }

    /**
     * 字段为空(null、空格或空串)的过滤条件
     *
     * @param key
     * @return
     */
    private QFilter strNotNull(String key) {
        // Matches stored null, a single space, or an empty string, so an empty field under check
        // matches any of these stored forms of emptiness.
        QFilter qFilter = new QFilter(key, "is null", "");
        qFilter.or(key, "=", " ");
        qFilter.or(key, "=", "");
        return qFilter;
    }

    /**
     * 按发票因素收集："发票因素：匹配值（完全匹配/模糊匹配）"
     *
     * @param otherFacter
     * @param otherFactorMap
     */
    private void invoiceOtherFactor(DynamicObject otherFacter, Map<String, Set<String>> otherFactorMap) {
        // Rows are grouped by raw invoicefactor code, and the set drops rows that give identical
        // text, so duplicate rows count once.
        String invoicefactor = otherFacter.getString("invoicefactor");
        Set<String> infos = otherFactorMap.get(invoicefactor);
        if (infos == null) {
            infos = Sets.newHashSet();
            otherFactorMap.put(invoicefactor, infos);
        }
        // Produces the same text as checkInvoiceFactor, so stored rows and the record's rows
        // compare as equal strings.
        String mappingType = StringUtils.equals(otherFacter.getString("inv_mappingtype"), "0") ? ResManager.loadKDString("完全匹配", "GoodCodeMappingItemUniqueValidator_13", "fi-er-opplugin", new Object[0]) : ResManager.loadKDString("模糊匹配", "GoodCodeMappingItemUniqueValidator_14", "fi-er-opplugin", new Object[0]);
        infos.add(INVOICE_FACTOR.get(otherFacter.getString("invoicefactor"))
                + "：" + otherFacter.getString("mapfactor") + "（" + mappingType + "）");
    }

    /**
     * 单据其他要素中，发票因素是否有重复
     *
     * @param factorEntryIterator
     * @param otherFactorEntryIterator
     * @param result
     */
    private void isRepeat(Iterator<Map.Entry<String, Set<String>>> factorEntryIterator, Iterator<Map.Entry<String, Set<String>>> otherFactorEntryIterator, List<String> result) {
        // Takes one entry from each iterator per call and recurses, so pairs are formed in each
        // map's iteration order.
        Map.Entry<String, Set<String>> infos = null;
        Map.Entry<String, Set<String>> otherInfos = null;
        if (factorEntryIterator.hasNext()) {
            infos = factorEntryIterator.next();
        }
        if (otherFactorEntryIterator.hasNext()) {
            otherInfos = otherFactorEntryIterator.next();
        }
        // Both iterators exhausted ends the walk and keeps whatever was collected.
        if (infos == null && otherInfos == null) {
            return;
        } else if ((infos != null && otherInfos == null)
                || (infos == null && otherInfos != null)) {
            // One map having more factor codes than the other clears the result, so maps with
            // different numbers of codes never count as repeats.
            result.clear();
            return;
        } else {
            // Paired entries must have the same factor code, otherwise the result is cleared and
            // the walk stops.
            if (!StringUtils.equals(infos.getKey(), otherInfos.getKey())) {
                result.clear();
                return;
            }
            // Intersects the two text sets on a copy so the caller's sets stay unchanged; no
            // shared text clears the result.
            Set<String> sameInfoValue = Sets.newHashSet(infos.getValue());
            sameInfoValue.retainAll(otherInfos.getValue());
            if (sameInfoValue.isEmpty()) {
                result.clear();
                return;
            }
            // One shared text per factor is recorded as a tip; e.g. sets {A（完全匹配）} and {A（完全匹配）,
            // B（模糊匹配）} add "A（完全匹配）" and go on to the next pair.
            result.add(sameInfoValue.stream().findFirst().get());
            isRepeat(factorEntryIterator, otherFactorEntryIterator, result);
        }
    }

    /**
     * 查看下拉框配置信息和显示信息的映射关系, key value,例如：
     * key=116, value=商品税收分类编码, 会把116变成商品税收分类编码显示
     *
     * @param dynamicObjectType
     * @param fieldKey
     * @return
     */
    private Map<String, String> getComboMap(DynamicObjectType dynamicObjectType, String fieldKey) {
        // Returns code-to-label pairs for one combo field; a field that is not a ComboProp gives
        // an empty map.
        Map<String, String> map = new HashMap<>();
        DynamicProperty property = dynamicObjectType.getProperty(fieldKey);
        if (property instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                // 下拉项的值
                String key = comboItem.getValue();
                // 下拉项的显示名称
                String name = "";
                // An item without a name maps to an empty label, which buildQf then leaves out of
                // the tips.
                LocaleString localeString = comboItem.getName();
                if (localeString != null) {
                    name = localeString.getLocaleValue();
                }
                map.put(key, name);
            }
        }
        return map;
    }

    /**
     * Picks the extension fields: everything not excluded by name, not bill_ or inv_ prefixed, not
     * ending in _id, with a non-blank alias, and of one of the listed property types.
     */
    private List<IDataEntityProperty> getExtendFields(DataEntityPropertyCollection properties, DynamicObject dataEntity) {
        return properties.stream().filter((prop) -> {
            String name = prop.getName();
            // id  number  name是基础字段   creator  modifier是操作字段
            if (EXCLUDED_FIELDS.contains(name)) {
                return false;
            }

            // bill_，inv_前缀的已作为单据要素和发票要素处理, 排除掉
            boolean isSuperAssistFactor = StringUtils.startsWith(name, "bill_") || StringUtils.startsWith(name, "inv_");
            if (isSuperAssistFactor) {
                return false;
            }

            // 以 _id 结尾的字段排除
            if (StringUtils.endsWith(name, "_id")) {
                return false;
            }

            // 别名为空的排除
            if (StringUtils.isBlank(prop.getAlias())) {
                return false;
            }

            // 只保留以下类型的字段
            return ((prop instanceof BasedataProp)
                    || (prop instanceof ComboProp)
                    || (prop instanceof TextProp)
                    || (prop instanceof IntegerProp)
                    || (prop instanceof LongProp)
                    || (prop instanceof DecimalProp)
                    || (prop instanceof BooleanProp)
                    || (prop instanceof OrgProp)
                    || (prop instanceof UserProp));
        }).collect(Collectors.toList());
    }

    /**
     * Adds one filter per property to filters and, where a display value exists, one "label：value"
     * tip; the filter rules must match how stored values represent emptiness.
     */
    private void buildQf(DynamicObject dataEntity, List<IDataEntityProperty> factorsProps, List<QFilter> filters, List<String> tipsList, Map<String, Map<String, String>> comboMap) {

        for (IDataEntityProperty factorProp : factorsProps) {
            // Reads by property object rather than by name, so the value matches exactly the
            // property passed in.
            Object obj = dataEntity.get(factorProp);
            String displayValue = "";
            String name = factorProp.getName();

            QFilter qf;
            // An unset base data field is compared with 0, its stored empty value; other null
            // fields use the null-or-blank filter.
            if (obj == null) {
                // 动态对象, null对上数据库的 0, 字符串 null 对上数据库的  is null
                if (factorProp instanceof BasedataProp) {
                    qf = new QFilter(name, "=", 0L);
                } else {
                    qf = strNotNull(name);
                }
            } else if ((obj instanceof DynamicObject)) {
                // Base data is matched by primary key, while its name field serves only for the
                // tip text.
                qf = new QFilter(name, "=", ((DynamicObject) obj).getPkValue());
                // 主要为了显示友好的
                displayValue = ((DynamicObject) obj).getString("name");
            } else if ((obj instanceof String)) {
                // An empty String uses the null-or-blank filter, so an empty field matches stored
                // null, "" or " ".
                if (StringUtils.isNotEmpty((String) obj)) {
                    qf = new QFilter(name, "=", obj);
                } else {
                    qf = strNotNull(name);
                }
                displayValue = (String) obj;
            } else {
                qf = new QFilter(name, "=", obj);
                displayValue = obj.toString();
            }
            if (qf != null) {
                filters.add(qf);
                LocaleString displayName = factorProp.getDisplayName();
                if (displayName != null) {
                    String localeValue = displayName.getLocaleValue();

                    // 下拉字段, 显示中文
                    if (factorProp instanceof ComboProp) {
                        Map<String, String> comboValueMap = comboMap.get(name);
                        displayValue = comboValueMap.get(displayValue);
                    }
                    if (StringUtils.isNotEmpty(displayValue))
                        tipsList.add(localeValue + "：" + displayValue);
                }
            }
        }
    }

}
