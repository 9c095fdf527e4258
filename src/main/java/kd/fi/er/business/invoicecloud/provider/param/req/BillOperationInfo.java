/*
 * Plain holder for one bill operation. It carries the bill id, bill number and metadata number,
 * two untyped ids, the async and workflow flags and an optional org id, each read and written
 * through a getter and setter without checks.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 单据操作信息：发票云按此回调单据的操作
 */
public class BillOperationInfo {

    /**
     * A primitive long, so it reads 0 until set, while orgId stays null when unset.
     */
    private long billId;
    private String billNumber;
    private String billMetadataNumber;
    /**
     * icpId and operationId are typed Object, so readers must cast back to whatever type the
     * caller stored.
     */
    private Object icpId;
    private Object operationId;
    /**
     * async and workflow are false unless set.
     */
    private boolean async;
    private boolean workflow;
    private Long orgId;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillMetadataNumber() {
        return billMetadataNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public Object getIcpId() {
        return icpId;
    }

    public void setIcpId(Object icpId) {
        this.icpId = icpId;
    }

    public Object getOperationId() {
        return operationId;
    }

    public void setOperationId(Object operationId) {
        this.operationId = operationId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
