package kd.fi.er.validator;

/**
 * 差旅报销单（行程卡片）全额代付校验：费用明细同样在行程分录下（tripentry.entryentity）
 */
public class TripCardAndGridPayByHeadSubmitValidator extends TripReimPayByHeadSbumitValidator {
}
