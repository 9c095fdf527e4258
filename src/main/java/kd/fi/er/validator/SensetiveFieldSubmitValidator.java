/*
 * Reads a comma-separated word list from the standard config once per validate call and checks
 * each bill's reason text against it, naming at most one matching word per bill.
 */
package kd.fi.er.validator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 敏感字段校验：事由（comment）不得含配置 sensitivewords 中的词（逗号分隔）。
 */
public class SensetiveFieldSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String words = ErStdConfig.get("sensitivewords");
        // A blank setting turns the check off for every bill in the batch.
        if (StringUtils.isBlank(words)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String comment = bill.getString("comment");
            // Words are trimmed and empty pieces are dropped, so "a, ,b" yields a and b. Only the
            // first word in list order that the text contains is named in the message.
            Arrays.stream(words.split(",")).map(String::trim).filter(w -> !w.isEmpty() && comment.contains(w)).findFirst()
                    .ifPresent(w -> addErrorMessage(dataEntity, String.format(ResManager.loadKDString("事由含敏感词“%s”，请修改。",
                            "SensetiveFieldSubmitValidator_0", "fi-er-opplugin"), w)));
        }
    }
}
