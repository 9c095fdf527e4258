/*
 * For bills whose company has trip standards turned on, compares every expense detail amount with
 * that row's own standard and acts by the company's control level. Strict control reports each
 * over-standard row. Description control reports once per bill, and only when the bill-level
 * overdesc is blank. Any other level lets over-standard rows pass.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅标准校验：启用差旅标准时，明细金额 entryamount 超过差旅标准 tripstandardamount（大于 0）的，
 * 严格控制不能提交，填写说明控制须填写超标说明 overdesc。
 */
public class TripStandardValidator extends AbstractValidator {

    @Override
    public void validate() {
        // This label lets the row scan of a bill end after its single description-control message.
        bills:
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long orgId = ErCommonUtils.getPk(bill.get("company"));
            if (!SystemParamterUtil.isEnableTripStandard(orgId)) {
                continue;
            }
            ControlMethodEnum level = SystemParamterUtil.getTripStandardControlLevel(orgId);
            DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
            for (int i = 0; i < trips.size(); i++) {
                DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entrys.size(); j++) {
                    BigDecimal standard = entrys.get(j).getBigDecimal("tripstandardamount");
                    // A standard of zero or less means no limit is set for that row, and an amount
                    // equal to the standard passes. With a standard of 500, an amount of 520 goes
                    // on to the checks below, while 500 is skipped.
                    if (standard.signum() <= 0 || entrys.get(j).getBigDecimal("entryamount").compareTo(standard) <= 0) {
                        continue;
                    }
                    if (level == ControlMethodEnum.STRICT_CONTROL) {
                        // toPlainString prints the standard without exponent notation.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s段行程第%2$s行明细金额超出差旅标准%3$s。",
                                "TripStandardValidator_0", "fi-er-opplugin"), i + 1, j + 1, standard.toPlainString()));
                    } else if (level == ControlMethodEnum.DESC_CONTROL && StringUtils.isBlank(bill.getString("overdesc"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("明细金额超出差旅标准，请填写超标说明。",
                                "TripStandardValidator_1", "fi-er-opplugin"));
                        // One message is enough per bill, because filling in overdesc on the bill
                        // covers every row at once; jumping to the next bill avoids repeated
                        // messages.
                        continue bills;
                    }
                }
            }
        }
    }
}
