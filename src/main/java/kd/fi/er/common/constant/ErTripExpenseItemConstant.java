/*
 * Defines the codes of the trip expense item attribute field, plus helpers that wrap single codes
 * in lists.
 */
package kd.fi.er.common.constant;

import java.util.List;

/**
 * 差旅费用项目常量
 */
public interface ErTripExpenseItemConstant {

    /** 费用项目属性 attribute：1 交通、2 住宿、3 补助、4 其他 */
    final class Attribute {
        public static final String VEHICLE = "1";
        public static final String ACCOMMODATION = "2";
        public static final String SUBSIDY = "3";
        public static final String OTHER = "4";

        private Attribute() {
        }

        /**
         * Each helper returns an immutable one-element list from List.of, so adding to it throws
         * UnsupportedOperationException.
         */
        public static List<String> getVehicleLst() {
            return List.of(VEHICLE);
        }

        public static List<String> getOtherLst() {
            return List.of(OTHER);
        }

        public static List<String> getSubsidyLst() {
            return List.of(SUBSIDY);
        }
    }
}
