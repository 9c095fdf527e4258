/*
 * For each bill, reads the company's attachmentmustinput parameter. Only when it is on does the
 * validator check for an attachment row, so bills whose company has it off cost no attachment
 * query.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 提交校验附件：公司参数 attachmentmustinput 开启时，单据须有附件（bos_attachment 中 formid、billid 指向单据的行）。
 */
public class AttachmentSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The parameter is read per bill from the company primary key, so bills from different
            // companies in one batch can be treated differently.
            if (!SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(bill.get("company")), "attachmentmustinput")) {
                continue;
            }
            // formid is the bill's entity name, so an attachment with the same billid under
            // another form does not count.
            QFilter filter = new QFilter("formid", "=", bill.getDataEntityType().getName()).and("billid", "=", bill.getPkValue());
            // exists only tests for a match and does not load the attachment rows.
            if (!QueryServiceHelper.exists("bos_attachment", filter.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请上传附件后再提交。", "AttachmentSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
