// Stand-in of the host platform: the metadata of an entity or entry, read from entities.txt.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType {
    private final String table;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    EntityType(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    /** The entries directly below this entity, by name. */
    public Map<String, EntityType> getEntries() {
        return entries;
    }

    static class Property implements IDataEntityProperty {
        private final String alias;
        private final String baseEntityName;

        Property(String alias, String baseEntityName) {
            this.alias = alias;
            this.baseEntityName = baseEntityName;
        }

        @Override
        public String getAlias() {
            return alias;
        }

        @Override
        public String getBaseEntityName() {
            return baseEntityName;
        }
    }
}
