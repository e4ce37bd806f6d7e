/*
 * Seeds basedata tables, builds a lot config, and runs the generator twice: first from bill ids
 * stored in the database under the "audit" operation, then on an unsaved in-memory bill under
 * "save". The same two result maps are passed to both runs and printed after each, together with
 * the lots stored for master-file type 1. The static helpers also build the fixtures of the
 * generator tests.
 */
package kd.mpscmm.mscommon.lotmainfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.biz.LotMainFileOperateGenerator;

/**
 * 示例：由一张已保存的采购入库单和一张未保存的单据生成批号主档
 */
public class LotMainFileExample {
    public static void main(String[] args) {
        // Must run before the bills, because their rows point at these inventory-info ids.
        insertMaterials();
        insert("t_im_purinbill", "fid,fbillno,fbillstatus,forgid", new Object[]{1L, "PI-001", "C", 1L});
        // Rows 1 and 2 share material 11 and number L001, row 3 has L002 on material 12, and row 4
        // has an empty number.
        insert("t_im_purinbillentry", "fid,fparentid,fseq,fmaterialid,flotnumber,fremark",
                new Object[]{1001L, 1L, 1, 11L, "L001", "first"}, new Object[]{1002L, 1L, 2, 11L, "L001", null},
                new Object[]{1003L, 1L, 3, 12L, "L002", null}, new Object[]{1004L, 1L, 4, 11L, "", null});
        // Master-file type 1, bill im_purinbill, lot id field billentry.lot, number field
        // billentry.lotnumber, with lot creation on.
        DynamicObject cfg = cfg(1L, "im_purinbill", "billentry", "lot", true);
        map(cfg, "description", "billentry.remark", "from example");

        // As the tests read them, match results are keyed by bill number, then entry path plus row
        // seq (such as "billentry.1"), then the last segment of the lot id field.
        Map<String, Map<String, Long>> allLotnumMap = new HashMap<>();
        Map<String, Map<String, Map<String, Long>>> allLotMatchMap = new HashMap<>();
        LotMainFileOperateGenerator.build(cfg, Collections.singletonList(1L), "audit", new HashMap<>())
                .genLotMainFileExec(allLotnumMap, allLotMatchMap);
        System.out.println("Job 1, saved bill PI-001: " + allLotMatchMap);
        printLots(1L);

        // The bill has no id, so nothing of it is stored in the database.
        DynamicObject bill = new DynamicObject();
        bill.set("billno", "PI-002");
        bill.set("org", object(1L));
        addRow(bill.getDynamicObjectCollection("billentry"), 1, material(11L, 101L, true), "L001");
        addRow(bill.getDynamicObjectCollection("billentry"), 2, material(12L, 102L, true), "L003");
        // Material 13 carries enablelot false, matching its inventory-info row.
        addRow(bill.getDynamicObjectCollection("billentry"), 3, material(13L, 103L, false), "L004");
        LotMainFileOperateGenerator.buildBySingleDynamicObject(cfg, bill, "save", new HashMap<>())
                .genLotMainFileExec(allLotnumMap, allLotMatchMap);
        System.out.println("Job 2, unsaved bill PI-002: " + allLotMatchMap.get("PI-002"));
        printLots(1L);
    }

    /** Materials 101 and 102 have lots enabled in org 1, 103 does not. */
    public static void insertMaterials() {
        insert("t_bd_materialinventoryinfo", "fid,fmasterid,forgid,fenablelot", new Object[]{11L, 101L, 1L, true},
                new Object[]{12L, 102L, 1L, true}, new Object[]{13L, 103L, 1L, false});
    }

    public static void insert(String table, String columns, Object[]... rows) {
        // Placeholders are counted from the first row, so every row must have as many values as
        // there are columns; calling with no rows makes rows[0] throw
        // ArrayIndexOutOfBoundsException.
        DB.executeBatch(DBRoute.basedata, "insert into " + table + "(" + columns + ") values("
                + String.join(",", Collections.nCopies(rows[0].length, "?")) + ")", Arrays.asList(rows));
    }

    /**
     * 配置：entryPath 下的 lotField 为批号id字段，lotField + "number" 为批号字段，物料、批号、创建组织已映射
     */
    public static DynamicObject cfg(long masterfiletypeid, String billtype, String entryPath, String lotField, boolean genlot) {
        // For entryPath "billentry.subentryentity", srcbillentry becomes "subentryentity",
        // lotidfield becomes "billentry.subentryentity.lot", and the number maps from
        // "billentry.subentryentity.lotnumber"; createorg always maps from the header field "org".
        DynamicObject cfg = new DynamicObject();
        cfg.set("masterfiletype", object(masterfiletypeid));
        DynamicObject srcbillobj = new DynamicObject();
        srcbillobj.set("number", billtype);
        cfg.set("srcbillobj", srcbillobj);
        cfg.set("srcbillentry", entryPath.substring(entryPath.lastIndexOf('.') + 1));
        cfg.set("lotidfield", entryPath + "." + lotField);
        cfg.set("genlot", genlot);
        map(cfg, "material", entryPath + ".material", null);
        map(cfg, "number", entryPath + "." + lotField + "number", null);
        map(cfg, "createorg", "org", null);
        return cfg;
    }

    public static void map(DynamicObject cfg, String mainfcol, String mainfsrcbillcol, String defaultvalue) {
        // Each call appends a mapping row; because getLotmainfMaps keys rows by mainfcol, a second
        // call for the same column replaces the first.
        DynamicObject map = cfg.getDynamicObjectCollection("entryentity").addNew();
        map.set("mainfcol", mainfcol);
        map.set("mainfsrcbillcol", mainfsrcbillcol);
        map.set("defaultvalue", defaultvalue);
    }

    /**
     * Holds only "id", which is the value getPkValue reads.
     */
    public static DynamicObject object(Long id) {
        DynamicObject object = new DynamicObject();
        object.set("id", id);
        return object;
    }

    public static DynamicObject material(long id, long masterid, boolean enablelot) {
        // The object's id is the inventory-info id (fid in t_bd_materialinventoryinfo), and
        // masterid is the material that lots record.
        DynamicObject material = object(id);
        material.set("masterid", object(masterid));
        material.set("enablelot", enablelot);
        return material;
    }

    /** A new row, without id, of an in-memory entry. */
    public static DynamicObject addRow(DynamicObjectCollection entry, int seq, DynamicObject material, String lotnumber) {
        DynamicObject row = entry.addNew();
        row.set("seq", seq);
        row.set("material", material);
        row.set("lotnumber", lotnumber);
        return row;
    }

    public static DynamicObjectCollection lots(long masterfiletypeid) {
        // Filtering by master-file type lets each test count only its own lots, since every test
        // uses its own type id.
        return QueryServiceHelper.query("bd_lot", "id,number,material,createorg,currentorg,description",
                new QFilter("masterfiletype", "=", masterfiletypeid).toArray());
    }

    private static void printLots(long masterfiletypeid) {
        System.out.println("t_bd_lot:");
        for (DynamicObject lot : lots(masterfiletypeid)) {
            System.out.println("  id " + lot.get("id") + ", number " + lot.get("number") + ", material " + lot.get("material")
                    + ", createorg " + lot.get("createorg") + ", description " + lot.get("description"));
        }
    }
}
