/*
 * Formats a money amount with the currency's sign, thousands separators and amount precision,
 * rounding half up.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额显示格式
 */
public final class AmountFormatsUtil {

    private AmountFormatsUtil() {
    }

    /**
     * 按币别的符号（sign）与金额精度（amtprecision，未设置为 2 位）千分位显示金额。
     */
    public static String formatMoneyByUser(Long userId, DynamicObject currency, BigDecimal amount) {
        // With precision 2 and sign ¥, 1234.565 gives ¥1,234.57, and precision 0 gives ¥1,235. A
        // missing currency or precision uses 2 decimals and no sign.
        int precision = currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
        String sign = currency == null || currency.getString("sign") == null ? "" : currency.getString("sign");
        DecimalFormat format = new DecimalFormat(precision > 0 ? "#,##0." + "0".repeat(precision) : "#,##0");
        format.setRoundingMode(RoundingMode.HALF_UP);
        // A null amount prints as zero with the chosen decimals, e.g. 0.00.
        return sign + format.format(amount == null ? BigDecimal.ZERO : amount);
    }
}
