/*
 * Stand-in for the platform's metadata cache: reads metadata/<formId>.json from the classpath.
 * The file holds "name" (the form's display name), "fields" (key to a type name, or to an object
 * with type, name, alias, target and items), "entries" (key to an object with its own fields and
 * entries), "operations" (key to an object with type, plugins and validators) and "import" (the
 * import plug-in class). Every type gets the key "id"; entry rows also get "seq".
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    private EntityMetadataCache() {
    }

    /** True when the form has a metadata file. */
    public static synchronized boolean exists(String formId) {
        return CACHE.containsKey(formId) || EntityMetadataCache.class.getClassLoader()
                .getResource("metadata/" + formId + ".json") != null;
    }

    public static synchronized MainEntityType getDataEntityType(String formId) {
        MainEntityType type = CACHE.get(formId);
        if (type == null) {
            type = read(formId);
            CACHE.put(formId, type);
        }
        return type;
    }

    private static MainEntityType read(String formId) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form " + formId);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = new BillEntityType(formId);
            fill(type, type, json, false);
            if (json.containsKey("name")) {
                type.setDisplayName(new LocaleString(json.getString("name")));
            }
            JSONObject ops = json.getJSONObject("operations");
            if (ops != null) {
                for (String key : ops.keySet()) {
                    Map<String, Object> op = new HashMap<>(ops.getJSONObject(key));
                    op.put("key", key);
                    op.putIfAbsent("type", key);
                    type.getOperations().put(key, op);
                }
            }
            type.setImportPlugin(json.getString("import"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject json, boolean entry) {
        type.addProperty(prop("id", "long", null));
        if (entry) {
            type.addProperty(prop("seq", "integer", null));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                type.addProperty(prop(key, spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec,
                        spec instanceof JSONObject ? (JSONObject) spec : null));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType itemType = new EntityType(key);
                itemType.setParent(type);
                fill(main, itemType, entries.getJSONObject(key), true);
                EntryProp p = type == main ? new EntryProp() : new SubEntryProp();
                p.setName(key);
                p.setItemType(itemType);
                p.setDisplayName(new LocaleString(key));
                type.addProperty(p);
                main.getAllEntities().put(key, itemType);
            }
        }
    }

    private static DynamicProperty prop(String key, String kind, JSONObject spec) {
        DynamicProperty p;
        Class<?> cls;
        switch (kind) {
            case "decimal": p = new DecimalProp(); cls = java.math.BigDecimal.class; break;
            case "amount": p = new AmountProp(); cls = java.math.BigDecimal.class; break;
            case "integer": p = new IntegerProp(); cls = Integer.class; break;
            case "long": p = new LongProp(); cls = Long.class; break;
            case "boolean": p = new BooleanProp(); cls = Boolean.class; break;
            case "date": p = new DateTimeProp(); cls = java.util.Date.class; break;
            case "combo": p = new ComboProp(); cls = String.class; break;
            case "basedata": p = new BasedataProp(); cls = kd.bos.dataentity.entity.DynamicObject.class; break;
            case "org": p = new OrgProp(); cls = kd.bos.dataentity.entity.DynamicObject.class; break;
            case "user": p = new UserProp(); cls = kd.bos.dataentity.entity.DynamicObject.class; break;
            case "mulbasedata": p = new MulBasedataProp(); cls = kd.bos.dataentity.entity.DynamicObjectCollection.class; break;
            case "text": p = new TextProp(); cls = String.class; break;
            default: throw new IllegalArgumentException("Unknown field type " + kind + " of " + key);
        }
        p.setName(key);
        p.setPropertyType(cls);
        p.setAlias(spec != null && spec.containsKey("alias") ? spec.getString("alias") : "f" + key);
        p.setDisplayName(new LocaleString(spec != null && spec.containsKey("name") ? spec.getString("name") : key));
        String target = spec == null ? null : spec.getString("target");
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(target != null ? target : p instanceof OrgProp ? "bos_org" : p instanceof UserProp ? "bos_user" : null);
        }
        if (p instanceof MulBasedataProp) {
            ((MulBasedataProp) p).setBaseEntityId(target);
            DynamicObjectType item = new DynamicObjectType(key);
            item.addProperty(prop("id", "long", null));
            BasedataProp ref = (BasedataProp) prop("fbasedataid", "basedata", new JSONObject().fluentPut("target", target));
            item.addProperty(ref);
            ((MulBasedataProp) p).setItemType(item);
        }
        if (p instanceof ComboProp && spec != null && spec.get("items") != null) {
            JSONObject items = spec.getJSONObject("items");
            for (String value : items.keySet()) {
                ((ComboProp) p).getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
            }
        }
        return p;
    }

}
