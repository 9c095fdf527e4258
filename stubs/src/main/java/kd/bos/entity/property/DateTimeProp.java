/* Stand-in for the platform's date field property. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

}
