/*
 * Before the operation's transaction runs, this takes the id of the first selected row and, if it
 * has one, opens the er_billingpool_relview form in a new window with that id passed as the billId
 * custom parameter. The form is shown through a view that ErAIUtils.createView builds for
 * er_billingpool with the same parameters. That view is closed as soon as the form has been shown.
 */
package kd.fi.er.opplugin.billingpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据-票据关联打开票夹关联单据APP
 */
public class BillingBillRelViewOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BillingBillRelViewOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String billId = getBillId(e);
        if (StringUtils.isNotEmpty(billId)) {
            openNewPage(billId);
        }
    }

    private String getBillId(BeforeOperationArgs e) {
        // Only the first selected row is read, so any other selected rows are ignored. A null id
        // becomes null, and the caller then skips opening the page.
        Object idObj = e.getSelectedRows().get(0).getDataEntity().get("id");
        return idObj != null ? idObj.toString() : null;
    }

    private void openNewPage(String billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("er_billingpool_relview");

        Map<String, Object> params = new HashMap<>();
        params.put("billId", billId);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        IFormView view = ErAIUtils.createView("er_billingpool", params);
        view.showForm(showParameter);
        // The view exists only to launch the form, so it is closed right after showForm.
        view.close();
    }
}
