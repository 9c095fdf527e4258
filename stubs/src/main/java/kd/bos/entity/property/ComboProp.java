/* Stand-in for the platform's combo field property. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
