// Replacement for the framework layer: shared numeric constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public final class Constants {

    public static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
