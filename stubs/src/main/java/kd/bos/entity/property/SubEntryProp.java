/* Stand-in for the platform's sub-entry field property. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {

}
