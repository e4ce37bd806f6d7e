/*
 * Reads a lot master-file generation config and the bill metadata it points at, and turns them
 * into values that lot generation can use. getLotmainfMaps indexes the config's "entryentity" rows
 * by master-file column, and getParamField and getColDefaultValues both read through that index.
 * parseBillFilter turns a text condition into a QFilter. getDynamicVal reads a field path from an
 * in-memory bill and one of its rows. Ids come from the platform DB, and the lot uniqueness mode
 * comes from a JVM system property.
 */
package kd.mpscmm.mscommon.lotmainfile.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 批号主档生成配置的读取与解析
 */
public class LotMainFileConfigHelper {
    /**
     * Group 1 is the field path, group 2 the operator, group 3 the whole value and group 4 the
     * text inside quotes, which is null for a bare number; "billstatus = 'C'" gives billstatus, =,
     * 'C' and C.
     */
    private static final Pattern FILTER_CONDITION = Pattern.compile("\\s*([\\w.]+)\\s*(!=|>=|<=|=|>|<)\\s*('(.*)'|[-\\d.]+)\\s*");

    /**
     * 分录的上级分录名，直接挂在单据下时为null
     */
    public static String getParentEntryName(String billtype, String entrytype) {
        // Looks only one level down: it checks each entry directly under the bill and returns the
        // first one that holds entrytype as a child entry, so an entry directly under the bill, or
        // an unknown one, gives null.
        for (Map.Entry<String, EntityType> entry : MetadataServiceHelper.getDataEntityType(billtype).getEntries().entrySet()) {
            if (entry.getValue().getEntries().containsKey(entrytype)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 基础资料字段指向的基础资料实体
     */
    public static String getBasedataTabletype(String billtype, String fieldPath) {
        String[] parts = fieldPath.split("\\.");
        EntityType type = MetadataServiceHelper.getDataEntityType(billtype);
        // Every segment except the last is treated as an entry name, so "billentry.material" moves
        // to the billentry entity and then reads the material field; a one-segment path reads a
        // header field of the bill itself.
        for (int i = 0; i < parts.length - 1; i++) {
            type = type.getEntries().get(parts[i]);
        }
        return type.getAllFields().get(parts[parts.length - 1]).getBaseEntityName();
    }

    /**
     * 批号主档字段映射的单据字段，未映射时为null
     */
    public static String getParamField(DynamicObject cfg, String mainfcol) {
        DynamicObject map = getLotmainfMaps(cfg).get(mainfcol);
        return map == null ? null : map.getString("mainfsrcbillcol");
    }

    /**
     * LinkedHashMap keeps the config's row order; if two rows share a mainfcol, the later row
     * replaces the earlier value but keeps the earlier position.
     */
    public static LinkedHashMap<String, DynamicObject> getLotmainfMaps(DynamicObject cfg) {
        DynamicObjectCollection maps = cfg.getDynamicObjectCollection("entryentity");
        LinkedHashMap<String, DynamicObject> lotmainfMaps = new LinkedHashMap<>(maps.size());
        for (DynamicObject map : maps) {
            lotmainfMaps.put(map.getString("mainfcol"), map);
        }
        return lotmainfMaps;
    }

    /**
     * 单据字段 -> 默认值，只含配置了默认值的映射
     */
    public static Map<String, Object> getColDefaultValues(Map<String, DynamicObject> lotmainfMaps) {
        // Keys are source bill fields, so two mappings from the same source field leave only the
        // later default; values stay strings.
        Map<String, Object> colDefaultValues = new HashMap<>(lotmainfMaps.size());
        for (DynamicObject map : lotmainfMaps.values()) {
            if (!StringUtils.isEmpty(map.getString("defaultvalue"))) {
                colDefaultValues.put(map.getString("mainfsrcbillcol"), map.getString("defaultvalue"));
            }
        }
        return colDefaultValues;
    }

    /**
     * 解析形如 field op value [and field op value ...] 的单据过滤条件，值为带引号的字符串或数字
     */
    public static QFilter parseBillFilter(String billfilter, String billtype) {
        if (billfilter == null || billfilter.trim().isEmpty()) {
            return null;
        }
        QFilter filter = null;
        // The split is on "and" in any letter case, with whitespace on both sides; "billstatus =
        // 'C' and qty >= 5" gives two conditions.
        for (String condition : billfilter.split("(?i)\\s+and\\s+")) {
            Matcher matcher = FILTER_CONDITION.matcher(condition);
            // A single unreadable condition rejects the whole filter, and the message carries the
            // full filter text.
            if (!matcher.matches()) {
                throw new IllegalArgumentException("billfilter: " + billfilter);
            }
            // A quoted '5' stays the String "5" while a bare 5 becomes a BigDecimal; text the
            // pattern accepts but BigDecimal cannot parse, such as "-" alone, throws
            // NumberFormatException.
            Object value = matcher.group(4) != null ? matcher.group(4) : new BigDecimal(matcher.group(3));
            QFilter conditionFilter = new QFilter(matcher.group(1), matcher.group(2), value);
            // The first condition becomes the root, and each later one is added to it with and().
            filter = filter == null ? conditionFilter : filter.and(conditionFilter);
        }
        return filter;
    }

    /**
     * 批号唯一性控制：1 批号，2 批号+物料，3 批号+组织，4 批号+物料+组织
     */
    public static Integer getUnqctrl() {
        // Integer.getInteger returns 1 both when the property is absent and when it is not a valid
        // integer.
        return Integer.getInteger("lotmainfile.unqctrl", 1);
    }

    public static long[] batchGenId(String table, int count) {
        return DB.genLongIds(table, count);
    }

    public static long genId(String table) {
        return DB.genLongId(table);
    }

    /**
     * 字段路径的最后一段，如 billentry.lot -> lot
     */
    public static String getIdent(String lotidcol) {
        // A path with no dot gives lastIndexOf -1, so the whole string is returned.
        return lotidcol.substring(lotidcol.lastIndexOf('.') + 1);
    }

    /**
     * 取内存单据上字段路径的值：首段为分录的路径从行上取，其余从单据头取
     */
    public static Object getDynamicVal(DynamicObject billObj, DynamicObject entryObj, String path, boolean idOnly) {
        String[] parts = path.split("\\.");
        Object value;
        // The path is read from the row only when its first segment names a collection on the
        // bill, that is, an entry; every other path, including dotted header paths, is read from
        // the bill.
        if (parts.length > 1 && billObj.get(parts[0]) instanceof DynamicObjectCollection) {
            // 子分录的行上没有上级分录、子分录名，跳过路径中行上没有的分录名
            int start = 1;
            // A subentry row does not hold its own entry name, so
            // "billentry.subentryentity.remark" moves past "subentryentity" and reads "remark".
            // The loop stops before the last segment, so the field name itself is always kept.
            while (start < parts.length - 1 && entryObj.get(parts[start]) == null) {
                start++;
            }
            value = entryObj.get(String.join(".", Arrays.copyOfRange(parts, start, parts.length)));
        } else {
            value = billObj.get(path);
        }
        // With idOnly set, a basedata value is reduced to its primary key; values that are not
        // objects come back unchanged.
        if (idOnly && value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
