/* Stand-in for the platform's user field property. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

}
