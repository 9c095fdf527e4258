package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.serializer.ValueFilter;

/**
 * 更新发票状态的请求参数
 */
public class UpdateInvoiceStatusParam {

    /**
     * 封面数据
     */
    public static class CoverData {

        /** 输出请求日志时以长度代替封面 pdf 的 base64 内容 */
        public static final ValueFilter valueFilter = (object, name, value) ->
                "base64".equals(name) && value instanceof String ? "<" + ((String) value).length() + " chars>" : value;
    }
}
