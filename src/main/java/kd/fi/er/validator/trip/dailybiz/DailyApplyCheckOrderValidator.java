package kd.fi.er.validator.trip.dailybiz;

/**
 * 日常申请单反审核前检查：已有按单据预订的商旅订单时不允许操作（与出差申请单相同）
 */
public class DailyApplyCheckOrderValidator extends TripReqCheckOrderValidator {
}
