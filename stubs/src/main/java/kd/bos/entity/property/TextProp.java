/* Stand-in for the platform's text field property. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
