/*
 * Base of every invoice-cloud response: it holds the returned error code and description, and only
 * the code "0000" counts as success.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 发票云应答：错误码 0000 为成功
 */
public class BaseRespParam {

    private String errcode;
    private String description;

    public boolean isSuccess() {
        // The constant comes first, so a null errcode gives false rather than throwing; any other
        // code, e.g. "0001", is also false.
        return "0000".equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
