/* Stand-in for the platform's boolean field property. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
