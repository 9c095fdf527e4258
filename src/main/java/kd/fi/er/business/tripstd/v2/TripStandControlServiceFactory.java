/*
 * Maps an expense item attribute to a travel-standard control service, or to null when no service
 * applies.
 */
package kd.fi.er.business.tripstd.v2;

import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 * 按费用项目属性取差旅标准控制服务：交通控制座位等级；住宿、补助与里程（8）控制报销金额；其他无控制服务。
 */
public final class TripStandControlServiceFactory {

    /**
     * Both services are created once and shared by all callers, so they must not keep state per
     * call.
     */
    private static final ITripStandControlService VEHICLE = new VehicleControlServiceImp();
    private static final ITripStandControlService AMOUNT = new AmountModeControlServiceImp();

    private TripStandControlServiceFactory() {
    }

    public static ITripStandControlService getInstance(String attribute) {
        if (ErTripExpenseItemConstant.Attribute.VEHICLE.equals(attribute)) {
            return VEHICLE;
        }
        if (ErTripExpenseItemConstant.Attribute.ACCOMMODATION.equals(attribute) || ErTripExpenseItemConstant.Attribute.SUBSIDY.equals(attribute) || "8".equals(attribute)) {
            return AMOUNT;
        }
        // Any other attribute, null included, yields null, and callers must check for it before
        // use.
        return null;
    }
}
