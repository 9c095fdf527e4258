package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/**
 * 费用核算智能助手公共方法
 */
public final class ErAIUtils {

    private ErAIUtils() {
    }

    /**
     * 以自定义参数打开表单的视图（无界面），供操作中再打开其他表单。
     */
    public static IFormView createView(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return new FormView(parameter);
    }
}
