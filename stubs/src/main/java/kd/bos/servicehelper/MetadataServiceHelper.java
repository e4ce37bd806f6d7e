// Stand-in of the host platform's metadata service: the entities described in entities.txt. Each
// line there is an entity or entry (name, table) or a field of the one above it (name, column,
// SQL type, and the base entity of a basedata field); two spaces of indent make one level.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataServiceHelper {
    private static final Map<String, EntityType> TYPES = new HashMap<>();
    private static final List<String> TABLE_SQL = new ArrayList<>();

    static {
        List<EntityType> levels = new ArrayList<>();
        Map<EntityType, StringBuilder> tables = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                MetadataServiceHelper.class.getResourceAsStream("entities.txt"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int depth = line.indexOf(words[0]) / 2;
                levels.subList(depth, levels.size()).clear();
                if (words.length == 2) {
                    EntityType type = new EntityType(words[1]);
                    (depth == 0 ? TYPES : levels.get(depth - 1).getEntries()).put(words[0], type);
                    levels.add(type);
                    tables.put(type, new StringBuilder("create table ").append(words[1])
                            .append("(fid bigint primary key").append(depth > 0 ? ", fparentid bigint, fseq int" : ""));
                    TABLE_SQL.add("create sequence " + words[1] + "_seq start with 100000");
                } else {
                    EntityType owner = levels.get(depth - 1);
                    owner.getAllFields().put(words[0], new EntityType.Property(words[1], words.length > 3 ? words[3] : null));
                    tables.get(owner).append(", ").append(words[1]).append(' ').append(words[2])
                            .append("bigint".equals(words[2]) ? " default 0" : "");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (StringBuilder sql : tables.values()) {
            TABLE_SQL.add(sql.append(')').toString());
        }
    }

    public static EntityType getDataEntityType(String entityName) {
        return TYPES.get(entityName);
    }

    /** The statements that create the tables and id sequences of all entities. */
    public static List<String> getTableSql() {
        return TABLE_SQL;
    }
}
