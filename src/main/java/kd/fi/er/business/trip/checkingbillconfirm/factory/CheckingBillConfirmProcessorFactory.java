/*
 * Hands out a fresh CheckingBillConfirmProcessor for a known provider code, and null for any other
 * code.
 */
package kd.fi.er.business.trip.checkingbillconfirm.factory;

import java.util.Arrays;

import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 账单确认处理类：每个服务商一个，不是服务商时为 null
 */
public final class CheckingBillConfirmProcessorFactory {

    private CheckingBillConfirmProcessorFactory() {
    }

    public static CheckingBillConfirmProcessor getProcessor(String server) {
        // Matching uses the exact enum name, e.g. XIECHENG gets a processor while xiecheng or null
        // get null.
        boolean supplier = Arrays.stream(Supplier.values()).anyMatch(s -> s.getValue().equals(server));
        return supplier ? new CheckingBillConfirmProcessor(server) : null;
    }
}
