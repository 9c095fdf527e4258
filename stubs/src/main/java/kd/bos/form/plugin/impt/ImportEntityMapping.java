/* Stand-in for the platform's import entity mapping: the entity type that the import rows fill. */
package kd.bos.form.plugin.impt;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ImportEntityMapping {

    private final String formId;

    public ImportEntityMapping(String formId) {
        this.formId = formId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
