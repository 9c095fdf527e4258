/*
 * Stand-in for the platform's main entity type: a form's bill type with all its entries by name,
 * its operations (key, type, plug-in and validator classes, in order) and its import plug-in.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    private String importPlugin;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The operation bound under this key, or null. */
    public Map<String, Object> getOperation(String key) {
        return operations.get(key);
    }

    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    public String getImportPlugin() {
        return importPlugin;
    }

    public void setImportPlugin(String importPlugin) {
        this.importPlugin = importPlugin;
    }
}
