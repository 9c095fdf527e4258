/*
 * Stand-in for the platform's form view: the view of one form opened with its parameter. A form
 * it shows is handed to the host (kd.bos.host.Views), which prints it; a closed view shows none.
 */
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Views;

public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public void showForm(FormShowParameter shown) {
        if (closed) {
            throw new IllegalStateException("View of " + parameter.getFormId() + " is closed");
        }
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("formId", shown.getFormId());
        view.put("parentFormId", parameter.getFormId());
        view.put("showType", String.valueOf(shown.getOpenStyle().getShowType()));
        view.put("customParams", shown.getCustomParams());
        Views.show(view);
    }

    @Override
    public void close() {
        closed = true;
    }
}
