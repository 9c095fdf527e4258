/*
 * Stand-in for the platform's entity type: the type of a form's bill or of one of its entries, as
 * read from the form's metadata file. Objects of it accept only its own properties.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
