/*
 * Strategy that computes a value from three decimals; the result type is left open as Object.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * 由审批金额、可抵扣税额与税额算出的金额（如费用价格）
 */
@FunctionalInterface
public interface AmountFunction {

    Object cal(BigDecimal approveAmount, BigDecimal deductibleTax, BigDecimal taxAmount);
}
