/*
 * JUnit tests of the lot generator against the shared in-memory database. Material rows are
 * inserted once for the class, and each test uses its own master-file type id and bill numbers, so
 * lots and bills from other tests stay out of its counts. Most tests run the generator on unsaved
 * in-memory bills under "save"; the first loads stored bills by id under "audit". The tests cover
 * row selection and reuse of existing lots, subentry paths with defaults, the uniqueness mode, the
 * genlot flag, inbound lots on transfer bills, and skipping already handled bills.
 */
package kd.mpscmm.mscommon.lotmainfile;

import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.addRow;
import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.cfg;
import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.insert;
import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.lots;
import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.map;
import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.material;
import static kd.mpscmm.mscommon.lotmainfile.LotMainFileExample.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.lotmainfile.biz.LotMainFileOperateGenerator;

public class LotMainFileOperateGeneratorTest {
    /**
     * JUnit 4 creates a new instance for each test method, so these maps start empty in every
     * test.
     */
    private final Map<String, Map<String, Long>> allLotnumMap = new HashMap<>();
    private final Map<String, Map<String, Map<String, Long>>> allLotMatchMap = new HashMap<>();

    /**
     * Runs once for the class; the rows stay in the database for every test.
     */
    @BeforeClass
    public static void insertMaterials() {
        LotMainFileExample.insertMaterials();
    }

    /**
     * A null id stands for an unsaved bill.
     */
    private static DynamicObject bill(Long id, String billno, long orgid) {
        DynamicObject bill = object(id);
        bill.set("billno", billno);
        bill.set("org", object(orgid));
        return bill;
    }

    /**
     * Every call uses the "save" operation and writes into this instance's result maps; callers
     * pass hasHandleBillMap so that it can be shared between runs.
     */
    private void runJob2(DynamicObject cfg, DynamicObject bill, Map<String, Set<Long>> hasHandleBillMap) {
        LotMainFileOperateGenerator.buildBySingleDynamicObject(cfg, bill, "save", hasHandleBillMap)
                .genLotMainFileExec(allLotnumMap, allLotMatchMap);
    }

    private Long lotOf(String billno, String billentrykey, String ident) {
        // Throws NullPointerException when the bill or the row has no entry.
        return allLotMatchMap.get(billno).get(billentrykey).get(ident);
    }

    @Test
    public void job1TakesOnlyQualifyingRowsAndCreatesOneLotPerNumber() {
        // Lot 501 "A4" for material 101 belongs to type 10, but 502 "A1" belongs to type 11 and so
        // cannot be matched here.
        insert("t_bd_lot", "fid,fnumber,fmaterialid,fmasterfiletypeid", new Object[]{501L, "A4", 101L, 10L},
                new Object[]{502L, "A1", 101L, 11L});
        insert("t_im_purinbill", "fid,fbillno,fbillstatus,forgid", new Object[]{51L, "A-C", "C", 1L},
                new Object[]{52L, "A-A", "A", 1L});
        // Row 3 uses material 13, which has lots disabled; row 4 already holds lot 501; rows 5 and
        // 6 have an empty and a null number; row 7's A4 matches lot 501; row 5201 is on bill A-A.
        insert("t_im_purinbillentry", "fid,fparentid,fseq,fmaterialid,flotid,flotnumber,fremark",
                new Object[]{5101L, 51L, 1, 11L, 0L, "A1", "kept"}, new Object[]{5102L, 51L, 2, 11L, 0L, "A1", "kept"},
                new Object[]{5103L, 51L, 3, 13L, 0L, "A2", null}, new Object[]{5104L, 51L, 4, 11L, 501L, "A3", null},
                new Object[]{5105L, 51L, 5, 11L, 0L, "", null}, new Object[]{5106L, 51L, 6, 11L, 0L, null, null},
                new Object[]{5107L, 51L, 7, 11L, 0L, "A4", null}, new Object[]{5201L, 52L, 1, 11L, 0L, "A5", null});
        DynamicObject cfg = cfg(10L, "im_purinbill", "billentry", "lot", true);
        map(cfg, "description", "billentry.remark", null);
        // Parsed as billstatus = 'C', so bill A-A, with status A, is left out.
        cfg.set("billfilter", "billstatus = 'C'");

        LotMainFileOperateGenerator.build(cfg, Arrays.asList(51L, 52L), "audit", new HashMap<>())
                .genLotMainFileExec(allLotnumMap, allLotMatchMap);

        assertEquals(Collections.singleton("A-C"), allLotMatchMap.keySet());
        // Only rows 1, 2 and 7 of A-C get an entry; rows 3 to 6 get none.
        assertEquals(3, allLotMatchMap.get("A-C").size());
        assertEquals(Long.valueOf(501L), lotOf("A-C", "billentry.7", "lot"));
        Long newLot = lotOf("A-C", "billentry.1", "lot");
        // Rows 1 and 2 share number A1 and material 101, so they get one new lot.
        assertEquals(newLot, lotOf("A-C", "billentry.2", "lot"));
        DynamicObjectCollection lots = lots(10L);
        // Type 10 ends with lot 501 and the one new lot.
        assertEquals(2, lots.size());
        DynamicObject lot = lots.stream().filter(l -> l.get("id").equals(newLot)).findFirst().get();
        assertEquals("A1", lot.get("number"));
        // The lot stores the master id 101, not the inventory-info id 11; both orgs come from the
        // bill's org 1, and the description comes from row 1's remark.
        assertEquals(101L, lot.get("material"));
        assertEquals(1L, lot.get("currentorg"));
        assertEquals(1L, lot.get("createorg"));
        assertEquals("kept", lot.get("description"));
    }

    @Test
    public void job2NumbersNewSubentryRowsAndWritesDefaults() {
        DynamicObject cfg = cfg(20L, "im_purinbill", "billentry.subentryentity", "lot", true);
        map(cfg, "description", "billentry.subentryentity.remark", "none");
        DynamicObject bill = bill(null, "B-SUB", 1L);
        DynamicObject entryRow = bill.getDynamicObjectCollection("billentry").addNew();
        entryRow.set("seq", 1);
        // Only this subentry row gets a remark.
        addRow(entryRow.getDynamicObjectCollection("subentryentity"), 1, material(11L, 101L, true), "B1").set("remark", "own");
        addRow(entryRow.getDynamicObjectCollection("subentryentity"), 2, material(11L, 101L, true), "B2");
        entryRow = bill.getDynamicObjectCollection("billentry").addNew();
        entryRow.set("seq", 2);
        addRow(entryRow.getDynamicObjectCollection("subentryentity"), 1, material(12L, 102L, true), "B3");

        runJob2(cfg, bill, new HashMap<>());

        // Row keys join the entry seq and the subentry seq, so "billentry.2.subentryentity.1" is
        // the only subentry row of entry row 2.
        assertEquals(3, allLotMatchMap.get("B-SUB").size());
        assertTrue(lotOf("B-SUB", "billentry.2.subentryentity.1", "lot") > 0);
        Map<Object, Object> descriptions = new HashMap<>();
        for (DynamicObject lot : lots(20L)) {
            descriptions.put(lot.get("number"), lot.get("description"));
        }
        Map<Object, Object> expected = new HashMap<>();
        expected.put("B1", "own");
        expected.put("B2", "none");
        expected.put("B3", "none");
        // B1 keeps its own remark, while B2 and B3, which have none, take the default "none".
        assertEquals(expected, descriptions);
    }

    @Test
    public void sameNumberWithAnotherMaterialIsAnErrorUnlessMaterialIsPartOfTheKey() {
        // U1 already exists for material 101 in type 30.
        insert("t_bd_lot", "fid,fnumber,fmaterialid,fmasterfiletypeid", new Object[]{601L, "U1", 101L, 30L});
        DynamicObject cfg = cfg(30L, "im_purinbill", "billentry", "lot", true);
        DynamicObject bill = bill(null, "U-1", 1L);
        addRow(bill.getDynamicObjectCollection("billentry"), 1, material(12L, 102L, true), "U1");
        addRow(bill.getDynamicObjectCollection("billentry"), 2, material(12L, 102L, true), "U1");

        runJob2(cfg, bill, new HashMap<>());
        // Under the default mode 1, where the number alone must be unique, U1 on material 102
        // clashes with lot 601; both rows get -1 and no lot is added.
        assertEquals(Long.valueOf(-1L), lotOf("U-1", "billentry.1", "lot"));
        assertEquals(Long.valueOf(-1L), lotOf("U-1", "billentry.2", "lot"));
        assertEquals(1, lots(30L).size());

        // Cleared so that the second run's results replace those of the first.
        allLotnumMap.clear();
        allLotMatchMap.clear();
        // Mode 2 makes number plus material the key. The property is cleared in finally, so later
        // tests in the same JVM see mode 1 again.
        System.setProperty("lotmainfile.unqctrl", "2");
        try {
            runJob2(cfg, bill, new HashMap<>());
        } finally {
            System.clearProperty("lotmainfile.unqctrl");
        }
        Long secondLot = lotOf("U-1", "billentry.1", "lot");
        assertTrue(secondLot > 0);
        // Material 102 gets its own U1 lot, separate from 601 and shared by both rows.
        assertNotEquals(Long.valueOf(601L), secondLot);
        assertEquals(secondLot, lotOf("U-1", "billentry.2", "lot"));
        assertEquals(2, lots(30L).size());
    }

    @Test
    public void withoutGenlotTheRowGetsZeroAndALaterGeneratorStillCreatesTheLot() {
        DynamicObject bill = bill(null, "G-1", 1L);
        addRow(bill.getDynamicObjectCollection("billentry"), 1, material(11L, 101L, true), "G1");
        runJob2(cfg(40L, "im_purinbill", "billentry", "lot", false), bill, new HashMap<>());
        // With genlot off the row is given 0, no lot number is recorded, and no lot is stored.
        assertEquals(Long.valueOf(0L), lotOf("G-1", "billentry.1", "lot"));
        assertTrue(allLotnumMap.isEmpty());
        assertEquals(0, lots(40L).size());

        bill = bill(null, "G-2", 1L);
        addRow(bill.getDynamicObjectCollection("billentry"), 1, material(11L, 101L, true), "G1");
        runJob2(cfg(40L, "im_purinbill", "billentry", "lot", true), bill, new HashMap<>());
        // Same type and number with genlot on; the one stored lot is the one matched.
        assertEquals(lots(40L).get(0).get("id"), lotOf("G-2", "billentry.1", "lot"));
    }

    @Test
    public void transferBillByInboundLotNeedsLotsEnabledInTheBillsOrg() {
        // Material 104 has lots off in org 1 but on in org 2.
        insert("t_bd_materialinventoryinfo", "fid,fmasterid,forgid,fenablelot", new Object[]{14L, 104L, 1L, false},
                new Object[]{15L, 104L, 2L, true});
        // The bill's org is 2.
        DynamicObject bill = bill(null, "T-1", 2L);
        // The material object says enablelot false and material 101 has lots enabled only in org
        // 1; the numbers are set on inlotnumber, which the "inlot" config maps.
        addRow(bill.getDynamicObjectCollection("billentry"), 1, material(14L, 104L, false), null).set("inlotnumber", "T1");
        addRow(bill.getDynamicObjectCollection("billentry"), 2, material(11L, 101L, true), null).set("inlotnumber", "T2");

        runJob2(cfg(50L, "im_transdirbill", "billentry", "inlot", true), bill, new HashMap<>());

        // Only row 1 gets an entry, because material 104 has lots enabled in org 2, the bill's
        // org.
        assertEquals(Collections.singleton("billentry.1"), allLotMatchMap.get("T-1").keySet());
        assertTrue(lotOf("T-1", "billentry.1", "inlot") > 0);
    }

    @Test
    public void aBillHandledForTheLotFieldIsNotHandledAgain() {
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>();
        DynamicObject bill = bill(70L, "H-1", 1L);
        addRow(bill.getDynamicObjectCollection("billentry"), 1, material(11L, 101L, true), "H1");

        // The first run, with genlot off, records bill 70 as handled in the shared map.
        runJob2(cfg(60L, "im_purinbill", "billentry", "lot", false), bill, hasHandleBillMap);
        runJob2(cfg(60L, "im_purinbill", "billentry", "lot", true), bill, hasHandleBillMap);

        // The second run leaves the bill alone, so the row keeps the 0 from the first run and no
        // lot is stored.
        assertEquals(Long.valueOf(0L), lotOf("H-1", "billentry.1", "lot"));
        assertEquals(0, lots(60L).size());
    }
}
