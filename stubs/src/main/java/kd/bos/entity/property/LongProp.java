/* Stand-in for the platform's long field property. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
