/* Stand-in for the platform's amount field property. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

}
