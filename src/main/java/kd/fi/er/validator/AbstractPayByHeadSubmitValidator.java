/*
 * Base validator for bills flagged ispaybyhead. Such a bill may have at most one payee row. That
 * row's currency must pass the subclass's isSameCurrencyOfExpEntry check unless
 * PayeeServiceHelper.storageLimits lets the bill through. validate runs the steps per bill in
 * order: the isNeedValidate gate, the row-count check, then the currency check. The subclass hands
 * back its message through a one-element array that validate reads only when both the currency
 * check and storageLimits return false.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;

/**
 * 抽象类全额代付类型校验器
 */
public abstract class AbstractPayByHeadSubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // These fields feed the row-count check, the currency comparison and the default
        // isNeedValidate gate.
        preparePropertys.add("accountentry");
        preparePropertys.add("accountcurrency");
        preparePropertys.add("ispaybyhead");
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            //根据子类的特定逻辑判断是否需要执行校验
            if (!isNeedValidate(bill)) {
                continue;
            }
            //全额代付属性的本地化名称
            String payByHeadPropName = bill.getDynamicObjectType().getProperty("ispaybyhead").getDisplayName().getLocaleValue();
            // payByHeadPropName, the localized display name of ispaybyhead, fills the %s in
            // messages, so users see the field label rather than its key.
            DynamicObjectCollection acctEntryCollection = bill.getDynamicObjectCollection("accountentry");
            //收款信息为空时不校验
            if (acctEntryCollection == null || acctEntryCollection.size() <= 0) {
                // A bill without payee rows passes; neither the count nor the currency is checked.
                continue;
            }
            //全额代付类型单据收款信息应该只有一条
            if (acctEntryCollection.size() > 1) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s单据只允许录入一条收款信息。", "AbstractPayByHeadSubmitValidator_0", "fi-er-opplugin", new Object[0]), payByHeadPropName));
                // With two or more rows, one error is added and the currency check is skipped for
                // this bill.
                continue;
            }
            //付款币别收款资料币别对比
            if (acctEntryCollection.get(0).getDynamicObject("accountcurrency") != null) {
                // A row with no currency set skips the currency check, so the bill passes.
                Object acctCurrencyId = acctEntryCollection.get(0).getDynamicObject("accountcurrency").getPkValue();
                // The subclass is expected to put its message in slot 0 when it returns false;
                // slot 0 starts as null.
                String[] errorArray = new String[1];
                if (!isSameCurrencyOfExpEntry(bill,errorArray, acctCurrencyId, payByHeadPropName)) {
                    // 币别不一致时，再由PayeeServiceHelper.storageLimits判断是否放行
                    if (!PayeeServiceHelper.storageLimits(bill)) {
                        // An error is added only when the currencies differ and storageLimits also
                        // returns false.
                        addErrorMessage(dataEntity, errorArray[0]);
                    }
                }
            }
        }
    }

    /**
     * 不同子类校验单据收款条目币别和本单据费用条目的币别的业务规则可能不同
     *
     * @param bill                   待验证的单据动态对象
     * @param errorStringArray       错误消息字符串数组，借用对象存储错误消息，以备需要时使用
     * @param acctCurrencyId         收款条目的收款币别ID
     * @param payByHeadPropertyName  收款方全额代付属性的本地化名称
     * @return                       布尔值，表示该条收款条目的币别是否符合要求
     */
    protected abstract boolean isSameCurrencyOfExpEntry(DynamicObject bill,String[] errorStringArray, Object acctCurrencyId, String payByHeadPropertyName);

    /**
     * 根据具体的业务单据规则校验判断是否需要进行全额代付类型校验
     * 如果需要，则校验单据的币别
     *
     * @param bill 待验证的单据动态对象
     * @return 如果该单据需要进行全额代付类型校验则返回true，否则返回false
     */
    protected boolean isNeedValidate(DynamicObject bill) {
        // Default gate: only bills with ispaybyhead set are checked; subclasses may override this
        // to add conditions.
        return bill.getBoolean("ispaybyhead");
    }
}
