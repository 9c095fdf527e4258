/*
 * Adds one submit-time validator, chosen by the bill's entity type. onAddValidators maps the
 * entity name to an EntityTypeEnum and asks getPayByHeadValidator for the matching header-payment
 * validator. When the name maps to no enum value, a fallback validator rejects every bill with a
 * message about a misconfigured extended entity type. Enum values that have no case in the switch
 * yield null, so no validator is added and those bills pass this plugin unchecked.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.validator.AbstractPayByHeadSubmitValidator;
import kd.fi.er.validator.DailyBillPayByHeadSubmitValidator;
import kd.fi.er.validator.TripCardAndGridPayByHeadSubmitValidator;
import kd.fi.er.validator.TripLoanPayByHeadSubmitValidator;
import kd.fi.er.validator.TripReimPayByHeadSbumitValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 提交单据时，按单据实体类型添加表头支付校验
 */
public class ErBillPayByHeadSubimitOp  extends AbstractOperationServicePlugIn {


    @SdkDeprecated
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityType = billEntityType.getName();
        EntityTypeEnum entityTypeEnum = ErEntityTypeUtils.getEntityType(entityType);
        AbstractValidator validator;
        if (entityTypeEnum != null) {
            validator = getPayByHeadValidator(entityTypeEnum);
        } else {
            // This branch runs for entity names the utility cannot map, so every selected bill
            // fails instead of being submitted without a header-payment check.
            validator = new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("扩展单据实体类型设置错误，请联系管理员。", "ErBillPayByHeadSubimitOp_0", "fi-er-opplugin",
                                new Object[0]));
                    }
                }
            };
        }

        // Null here means the enum value has no case in getPayByHeadValidator.
        if (validator != null) {
            e.addValidator(validator);
        }
    }

    /**
     * The four daily-type bill kinds share one validator, and each travel type has its own. Any
     * other enum value falls to default and returns null.
     */
    private AbstractPayByHeadSubmitValidator getPayByHeadValidator(EntityTypeEnum entityTypeEnum) {
        AbstractPayByHeadSubmitValidator validator = null;
        switch (entityTypeEnum) {
            //日常类单据
            case DAILYLOANBILL:
            case DAILYREIMBURSEBILL:
            case PUBLICREIMBURSEBILL:
            case PREPAYBILL:
                validator = new DailyBillPayByHeadSubmitValidator();
                break;
            //差旅借款单
            case TRIPREQBILL:
                validator = new TripLoanPayByHeadSubmitValidator();
                break;
            //差旅报销单
            case TRIPREIMBURSEBILL:
                validator = new TripReimPayByHeadSbumitValidator();
                break;
            //差旅报销单卡片
            case TRIPREIMBURSE_CARDGRID:
                validator = new TripCardAndGridPayByHeadSubmitValidator();
                break;
            default:
                break;
        }
        return validator;
    }
}
