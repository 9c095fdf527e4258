/* Stand-in for the platform's integer field property. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
