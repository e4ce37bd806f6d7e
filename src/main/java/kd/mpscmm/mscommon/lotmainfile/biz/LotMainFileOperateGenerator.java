/*
 * Works out which lot master record each qualifying bill entry row should point to, and creates
 * missing lot master rows in t_bd_lot. A qualifying row has a zero lot id and a non-empty lot
 * number. One config drives the work. Construction through build (bill ids queried from the
 * database) or buildBySingleDynamicObject (one in-memory bill) resolves column paths, skips bills
 * already handled for the same lot id field, and loads the rows keyed by entry id.
 * genLotMainFileExec then left-joins those rows to existing bd_lot records and writes each row's
 * lot id into caller-owned maps. Those maps are shared across generator instances in one run.
 */
package kd.mpscmm.mscommon.lotmainfile.biz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.lotmainfile.helper.LotMainFileConfigHelper;

public class LotMainFileOperateGenerator {
    /*
     * 出错的批号写-1，未生成的批号写0。
     */
    private static Long ERRORLOTID = -1L;
    private static Long NOTGENLOTID = 0L;

    /**
     * Set only by the single-object constructor; it makes buildOperator read rows from billObj
     * instead of querying the database.
     */
    private boolean dynamicObjectMode = false;


    /**
     * Config record; this class reads masterfiletype, srcbillobj, srcbillentry, lotidfield, genlot
     * and billfilter from it, plus the parameter and mapping fields fetched through the helper.
     */
    private DynamicObject cfg;
    private List<Long> billIds;
    /**
     * Caller-owned map from lot id field to the bill ids already processed for it; buildOperator
     * reads it and may add a new set to it.
     */
    private Map<String,Set<Long>> hasHandleBillMap;
    private Set<Long> hasHandleBillIds;
    /**
     * First the requested bill ids minus those already handled; after loading, only the bill ids
     * that produced at least one entry row.
     */
    private Set<Long> handleBillIds;
    private DynamicObject billObj;

    // 当动态对象模式时，假设行id都未赋值，因此需要产生一个假的行id，这个id从此处开始，每次动用后-1
    private Long pseudoEntryid = -1L;

    private Long masterfiletypeid;
    
    private String billtype;
    private String entrytype;
    private String entrypath;
    private String entrypathId;

    /**
     * Non-null only when the configured entry is a sub-entry; every path and key built below then
     * gets the parent entry name prepended.
     */
    private String parantEntrypath;

    private String billnocol;
    private String seqcol;
    private String parantSeqcol;
    private String lotidcol;
    private String lotnumcol;
    private String materialcol;
    private String materialmastercol;
    private String materialtype;
    private String invorgcol;
    private LinkedHashMap<String,DynamicObject>lotmainfMaps; // 批号主档字段 -> 字段映射配置
    /**
     * Rows keyed by entry id, which is negative for pseudo ids in dynamic object mode; it stays
     * empty when nothing is left to handle, and genLotMainFileExec then returns at once.
     */
    private Map<Long, DynamicObject> billentriesMap;
    /*
     * 批号检查的唯一性
     */
    private Integer unqCtrl;
    
    private LotMainFileOperateGenerator(DynamicObject cfg, List<Long> billIds, String operate, Map<String, Set<Long>> hasHandleBillMap) {
        this.cfg = cfg;
        this.billIds = billIds;
        this.hasHandleBillMap = hasHandleBillMap;
        buildOperator();
    }

    /**
     * Creates a generator that loads rows for the given bill ids with a database query; all config
     * resolution and loading happen here, before genLotMainFileExec.
     */
    public static LotMainFileOperateGenerator build(DynamicObject cfg, List<Long> billIds, String operate, Map<String, Set<Long>> hasHandleBillMap) {
        return new LotMainFileOperateGenerator(cfg, billIds, operate, hasHandleBillMap);
    }

    /**
     * Creates a generator for one bill held in memory; the bill's primary key must be a Long
     * because the constructor casts it.
     */
    public static LotMainFileOperateGenerator buildBySingleDynamicObject(DynamicObject cfg, DynamicObject billObj, String operate, Map<String, Set<Long>> hasHandleBillMap) {
        return new LotMainFileOperateGenerator(cfg, billObj, operate, hasHandleBillMap);
    }

    /**
     * The bill's own id becomes the single-element bill id list, so the already-handled check
     * works the same way as in query mode.
     */
    private LotMainFileOperateGenerator(DynamicObject cfg, DynamicObject billObj, String operate, Map<String, Set<Long>> hasHandleBillMap) {
        this.cfg = cfg;
        this.billIds = Collections.singletonList((Long) billObj.getPkValue());
        this.hasHandleBillMap = hasHandleBillMap;

        this.dynamicObjectMode = true;
        this.billObj = billObj;

        buildOperator();
    }

    /**
     * Resolves paths, for example parent "P" and entry "E" give entrypath "P.E", entrypathId
     * "P.E.id", seqcol "P.E.seq" and parantSeqcol "P.seq". It then removes handled bills and loads
     * the qualifying rows.
     */
    private void buildOperator() {
        // 当所有单据都已经处理过的话，直接返回，不进行后面的操作
        masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");

        billtype = cfg.getDynamicObject("srcbillobj").getString("number");
        entrytype = cfg.getString("srcbillentry");
        parantEntrypath = LotMainFileConfigHelper.getParentEntryName(billtype, entrytype);
        if (parantEntrypath != null) {
            parantSeqcol = parantEntrypath+".seq";
            entrypath = new StringBuilder(parantEntrypath).append('.').append(entrytype).toString();
        } else {
            entrypath = entrytype;
        }
        entrypathId = entrypath+".id";
        seqcol = entrypath+".seq";

        lotidcol = cfg.getString("lotidfield");
        // The default set is not stored in the map yet; it is added only at the end, and only if
        // rows were found.
        hasHandleBillIds = hasHandleBillMap.getOrDefault(lotidcol,new HashSet<>(billIds.size()));
        handleBillIds = new HashSet<>(billIds);
        handleBillIds.removeAll(hasHandleBillIds);
        // Early return leaves the material, org, lot number and mapping fields null; this is
        // harmless because execution stops at the empty billentriesMap check.
        if(handleBillIds.isEmpty()) {
            billentriesMap = Collections.emptyMap();
            return;
        }

        billnocol = "billno";
        materialcol = LotMainFileConfigHelper.getParamField(cfg,"material");
        materialmastercol = materialcol+".masterid";
        materialtype = LotMainFileConfigHelper.getBasedataTabletype(billtype, materialcol);

        invorgcol = LotMainFileConfigHelper.getParamField(cfg, "createorg");
        lotnumcol = LotMainFileConfigHelper.getParamField(cfg, "number");

        lotmainfMaps = LotMainFileConfigHelper.getLotmainfMaps(cfg);
        lotmainfMaps.remove("material"); // 物料是必匹配的，因此不需要，可以少些一个实体字段
        String billSelectProps = buildBillSelectProps();
        DynamicObjectCollection billentries = null;
        if (dynamicObjectMode) {
            Map<String, Object> colDefaultValues = LotMainFileConfigHelper.getColDefaultValues(lotmainfMaps);
            billentries = this.buildBillentriesFromSingleDynamicObj(billSelectProps, colDefaultValues);
        } else {
            QFilter filter = buildBillFilter();
            billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
        }
        billentriesMap = new HashMap<>(billentries.size());
        if (billentries !=null && billentries.size() > 0) {
            // The handle set is rebuilt from the loaded rows, so bills without qualifying entries
            // drop out of it.
            handleBillIds.clear();
            for (DynamicObject billentry: billentries) {
                Long billId = billentry.getLong("id");
                Long entryId = billentry.getLong(entrypathId);
                // Marking each bill here lets later generators sharing hasHandleBillMap under the
                // same lot id field skip it.
                hasHandleBillIds.add(billId);
                handleBillIds.add(billId);
                billentriesMap.put(entryId, billentry);
            }
            // The set is stored under the lot id field, the key it is read under, and only when
            // the key is absent.
            if(!hasHandleBillMap.containsKey(lotidcol)) {
                hasHandleBillMap.put(lotidcol, hasHandleBillIds);
            }
        }

    }

    private QFilter buildBillFilter() {
        // Only bills not yet handled for this lot id field are queried.
        QFilter filter = new QFilter("id", "in", handleBillIds);
        // 1. 转调拨单按入库批号时不按物料的启用批次过滤，其他单据只取启用批次的物料
        if ("bd_materialinventoryinfo".equals(materialtype) && !isTransDirBillInLot()) {
            filter.and(materialcol + ".enablelot", "=", Boolean.TRUE);
        }
        // 2. 单据批号id为空且批号不为空
        filter.and(lotidcol, "=",0);
        filter.and(lotnumcol, "is not null",null);
        filter.and(lotnumcol, "!=","");
        // The config's free-form bill filter is parsed against the bill type; a null result adds
        // no condition.
        QFilter cfgFilter = LotMainFileConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
        if (cfgFilter != null) {
            filter.and(cfgFilter);
        }
        return filter;
    }

    /**
     * 是否为按入库批号生成批号主档的转调拨单
     */
    private boolean isTransDirBillInLot() {
        // True only for the transfer bill type whose lot number field path contains "inlotnumber";
        // in that case the enable-lot check moves to the inbound org's material inventory record.
        return "im_transdirbill".equals(billtype) && lotnumcol!=null && lotnumcol.contains("inlotnumber");
    }

    /**
     * 获取调入组织下的物料库存信息，优先取私有控制策略的
     *
     * @param inOrg    调入组织;
     * @param material 物料;
     * @return 物料的库存信息
     */
    private DynamicObject getInOrgMaterial(DynamicObject inOrg, DynamicObject material) {
        // A null result makes the caller skip the row, so a missing org, material or master id
        // means no lot is generated for it.
        if (inOrg == null || material == null) {
            return null;
        }

        Object masteridObj = material.get("masterid.id");
        if (masteridObj == null) {
            return null;
        }

        QFilter orgFilter = new QFilter("org", "=", inOrg.getPkValue());
        QFilter masterFilter = new QFilter("masterid.id", "=", masteridObj);
        // Inventory records are matched on the material's master id plus the inbound org, not on
        // the material id itself.
        DynamicObject[] materialInvArr = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
                "id,enablelot,ctrlstrategy,masterid.id", new QFilter[]{masterFilter, orgFilter});
        if (materialInvArr == null || materialInvArr.length == 0) {
            return null;
        }

        // The first record whose control strategy equals this code wins; if none matches, the
        // first loaded record is used.
        String privateCtrlStrategy = "7";
        // 优先获取有私有控制策略的
        return Arrays.stream(materialInvArr).filter(m -> privateCtrlStrategy.equals(m.getString("ctrlstrategy")))
                .findFirst().orElse(materialInvArr[0]);
    }

    /**
     * Returns billno plus each mapping's source column; the set drops duplicates when two lot
     * fields map to the same bill column.
     */
    private Set<String> getBillDynamicCols() {
        Set<String> selectSourceCols = new HashSet<>(lotmainfMaps.size()+1);
        selectSourceCols.add(billnocol);
        if (lotmainfMaps.size() > 0) {
            for (Map.Entry<String, DynamicObject> entry: lotmainfMaps.entrySet()) {
                selectSourceCols.add(entry.getValue().getString("mainfsrcbillcol"));
            }
        }
        return selectSourceCols;
    }
    /**
     * Builds, for example, "id,E.id,E.seq,billno,<mapped source columns>,<material>.masterid"; the
     * lot number and org columns read later by name come through the mapped source columns.
     */
    private String buildBillSelectProps() {
        StringBuilder selectPropsBuilder = new StringBuilder("id");
        selectPropsBuilder.append(',').append(entrypathId);
        selectPropsBuilder.append(',').append(seqcol);
        if(parantEntrypath != null) {
            selectPropsBuilder.append(',').append(parantSeqcol);
        }
        Set<String> selectSourceCols = getBillDynamicCols();
        selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
        selectPropsBuilder.append(',').append(materialmastercol);
        return selectPropsBuilder.toString();
    }

    /**
     * Entry point after construction. allLotnumMap maps a unique lot string to its mainfileid and
     * master-file material. allLotMatchMap maps billno to entry key to lot id field to the lot id
     * chosen. Both are filled in place.
     */
    public void genLotMainFileExec(Map<String,Map<String,Long>>  allLotnumMap, Map<String,Map<String,Map<String,Long>>>  allLotMatchMap) {
        if (billentriesMap.isEmpty()) {
            return;
        }
        // Must be set before the dataset is built, because buildUnqstr and the join conditions
        // read it.
        unqCtrl = LotMainFileConfigHelper.getUnqctrl();
        // The inserts run in a new transaction and are committed when the handle closes, or
        // rolled back when saving fails. The dataset is closed before that.
        try (TXHandle tx = TX.requiresNew()) {
            try (DataSet lotMainFileDataSet = getBillLotMainFileDataSet()) {
                saveLotMainFileData(lotMainFileDataSet, allLotnumMap, allLotMatchMap);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }

    }

    /*
     * 将单据行与已存在的批号主档关联
     */
    private DataSet getBillLotMainFileDataSet() {
        // One in-memory row is built per loaded entry; parentseq is 0 when the entry has no
        // parent, and lotnumUnq carries the uniqueness key used by the shared cache.
        RowMeta billentryRowMeta = new RowMeta(new Field[]{
                new Field("billentryid",DataType.LongType),
                new Field("billid", DataType.LongType),
                new Field("billno", DataType.StringType),
                new Field("seq", DataType.IntegerType),
                new Field("parentseq", DataType.IntegerType),
                new Field("materialmasterid", DataType.LongType),
                new Field("invorgid", DataType.LongType),
                new Field("lotnum", DataType.StringType),
                new Field("lotnumUnq", DataType.StringType)
        });
        DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
        Set<String> lotnums = new HashSet<>(billentriesMap.size());
        for (DynamicObject billentry: billentriesMap.values()) {
            Long materialmasterid = billentry.getLong(materialmastercol);
            Long invorgid = billentry.getLong(invorgcol);
            String lotnum = billentry.getString(lotnumcol);
            String lotnumUnq = buildUnqstr(lotnum, materialmasterid, invorgid);

            Long billid = billentry.getLong("id");
            String billno = billentry.getString(billnocol);
            Long billentryid = billentry.getLong(entrypathId);
            Integer seq = billentry.getInt(seqcol);

            Integer parentseq = 0;
            if (parantEntrypath != null) {
                parentseq = billentry.getInt(parantSeqcol);
            }
            lotnums.add(lotnum);
            billentryDsBuilder.append(new Object[]{billentryid, billid, billno, seq, parentseq,
                    materialmasterid, invorgid, lotnum, lotnumUnq});
        }
        DataSet billentryDataSet = billentryDsBuilder.build();
        if (lotnums.isEmpty()) {
            return billentryDataSet;
        }
        // 批号主档一次查出所有涉及的批号
        DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_lot","id as mainfileid,number as mfnumber, material as mfmaterialid,createorg as mfinvorg",
                 new QFilter("number", "in", lotnums).and("masterfiletype", "=", masterfiletypeid).toArray(),
                 "");
        // A left join keeps entries with no existing lot, whose mainfileid is then null. With
        // unqCtrl 1 only the number is matched. With 4 the number, material and org are matched. A
        // lot number that matches several lot records yields one row per match.
        JoinDataSet tempDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum", "mfnumber");
        // 按唯一性控制追加物料、组织的关联条件
        if (unqCtrl.intValue() == 2 || unqCtrl.intValue() == 4) {
            tempDataSet.on("materialmasterid","mfmaterialid");
        }
        if (unqCtrl.intValue() == 3 || unqCtrl.intValue() == 4) {
            tempDataSet.on("invorgid","mfinvorg");
        }
        DataSet billLotRelWithMatDataSet = tempDataSet
                .select(billentryDataSet.getRowMeta().getFieldNames(),lotMainFileDataSet.getRowMeta().getFieldNames())
        .finish();
        return billLotRelWithMatDataSet;
    }

    /**
     * Each joined row gets a lot id: one cached earlier in this run, an existing bd_lot id, a new
     * id (inserted when genlot is set), 0 when not generated, or -1 on a material mismatch.
     */
    private void saveLotMainFileData(DataSet lotMainFileDataSet,  Map<String,Map<String,Long>>  allLotnumMap, Map<String,Map<String,Map<String,Long>>>  allLotMatchMap) {
        Boolean genlot = cfg.getBoolean("genlot");
        String lotMainfInsertSql = buildLotMainFileInsertSql();
        List<Object[]> lotMainFileInsertParams = new ArrayList<>(1000);

        long[] mainfileids = null;
        int mainfileidsIdx = 0;
        // Identifier under which the lot id is stored in each entry's match map.
        String lotidIdent = LotMainFileConfigHelper.getIdent(lotidcol);
        for (Row row: lotMainFileDataSet) {
            String billno =row.getString("billno");
            Integer seq = row.getInteger("seq");
            Integer parentseq = row.getInteger("parentseq");

            // The entry key is built from sequence numbers, for example "E.3", or "P.2.E.5" for
            // the fifth sub-entry row under parent row 2.
            String billentrykey = null;
            if (parantEntrypath != null) {
                billentrykey = new StringBuilder(parantEntrypath).append('.').append(parentseq).append('.')
                        .append(entrytype).append('.').append(seq).toString();
            } else {
                billentrykey = new StringBuilder(entrytype).append('.').append(seq).toString();
            }

            // Fresh maps are stored back below only when absent, so maps the caller already has
            // for this bill and entry are updated in place.
            Map<String,Map<String,Long>> billMatchMap =  allLotMatchMap.getOrDefault(billno, new HashMap<>());
            Map<String,Long> billentryMatchMap = billMatchMap.getOrDefault(billentrykey, new HashMap<>());

            Long mainfileid = row.getLong("mainfileid");
            Long materialmasterid = row.getLong("materialmasterid");
            String lotnumUnq = row.getString("lotnumUnq"); //批号唯一字符串
            // The unique lot string was resolved earlier in this run, possibly by another
            // generator sharing the map. Its id is reused, but only if the row's material equals
            // the material recorded for that lot.
            if (allLotnumMap.containsKey(lotnumUnq)) {
                Map<String,Long> lotnumAttrs =  allLotnumMap.get(lotnumUnq);
                mainfileid = lotnumAttrs.get("mainfileid");
                Long mfmaterialid = lotnumAttrs.get("materialmasterid"); //  allLotnumMap里记录的是主档的物料
                if (!materialmasterid.equals(mfmaterialid)) {
                    billentryMatchMap.put(lotidIdent,ERRORLOTID);
                } else {
                    // 本轮内已记录的批号，直接取内存中的主档id
                    billentryMatchMap.put(lotidIdent, mainfileid);
                }
            } else {
                boolean recLotnumMap = true;
                // No lot record joined, so a new one is created only when the config's genlot flag
                // is on.
                if (isEmpty(mainfileid)){
                    if (genlot){

                        // Ids are reserved lazily, one per loaded entry, in a single batch; past
                        // that count they are generated one at a time.
                        if (mainfileids == null) {
                            mainfileids = LotMainFileConfigHelper.batchGenId("t_bd_lot", billentriesMap.size());
                        }
                        if (mainfileidsIdx < mainfileids.length) {
                            mainfileid = mainfileids[mainfileidsIdx];
                        } else {
                            mainfileid = LotMainFileConfigHelper.genId("t_bd_lot");
                        }
                        mainfileidsIdx++;

                        Object[] snmainfInsertParam = genLotMainFileInsertParam(row, mainfileid);
                        lotMainFileInsertParams.add(snmainfInsertParam);
                        // The batch is flushed every 1000 rows; executeBatchSql clears the list,
                        // so the count starts again from zero.
                        if (lotMainFileInsertParams.size()==1000) {
                            executeBatchSql(lotMainFileInsertParams, lotMainfInsertSql);
                        }
                        billentryMatchMap.put(lotidIdent, mainfileid);
                    } else {
                        // putIfAbsent keeps any value already set for this entry under this field
                        // instead of overwriting it with 0.
                        billentryMatchMap.putIfAbsent(lotidIdent, NOTGENLOTID);
                        // 未生成批号也先不缓存
                        recLotnumMap = false;
                    }
                } else {
                    // 已有批号id的物料必须和现在行的一致，否则赋-1表示出错
                    Long mfmaterialid = row.getLong("mfmaterialid");
                    if (!materialmasterid.equals(mfmaterialid)) {
                        billentryMatchMap.put(lotidIdent,ERRORLOTID);
                        // 缓存中记录主档上的物料
                        materialmasterid = mfmaterialid;
                    } else {
                        billentryMatchMap.put(lotidIdent,mainfileid);
                    }
                }
                // Caches the lot under its unique string so later rows with the same string reuse
                // this id. After a mismatch the cached material is the master file's material, so
                // those rows are compared against it.
                if(recLotnumMap) {
                    Map<String,Long> lotnumAttrs = new HashMap<>(2);
                    lotnumAttrs.put("materialmasterid", materialmasterid);
                    lotnumAttrs.put("mainfileid",mainfileid);
                    allLotnumMap.put(lotnumUnq, lotnumAttrs);
                }
            }
            if (!billMatchMap.containsKey(billentrykey)) {
                billMatchMap.put(billentrykey, billentryMatchMap);
            }
            if (!allLotMatchMap.containsKey(billno)) {
                allLotMatchMap.put(billno, billMatchMap);
            }
        }
        // Inserts the rows left over from the last partial batch of 1000.
        if (lotMainFileInsertParams.size()>0) {
            executeBatchSql(lotMainFileInsertParams, lotMainfInsertSql);
        }
    }

    /*
     * 根据检查唯一性的入参，拼验证的唯一标识
     */
    private String buildUnqstr(String lotnum, Long materialmasterid, Long invorgid) {
        // For example, lot "L01", material 100 and org 200 give "L01.100.0" when unqCtrl is 2,
        // "L01.0.200" when it is 3, "L01.100.200" when it is 4, and "L01.0.0" otherwise.
        StringBuilder unqstrbuilder = new StringBuilder(lotnum);
        if (unqCtrl.intValue() == 2 || unqCtrl.intValue() == 4) {
            unqstrbuilder.append('.').append(materialmasterid);
        } else {
            unqstrbuilder.append(".0");
        }
        if (unqCtrl.intValue() == 3 || unqCtrl.intValue() == 4) {
            unqstrbuilder.append('.').append(invorgid);
        } else {
            unqstrbuilder.append(".0");
        }

        return unqstrbuilder.toString();
    }

    /*
     * 拼生产批号主档的插入参数
     */
    private Object[] genLotMainFileInsertParam(Row row, Long mainfileid) {
        // Slots 0 to 8 match the fixed columns of buildLotMainFileInsertSql; slots from 9 on
        // follow the lotmainfMaps iteration order, the same order used for the column list.
        Object[] lotMainFileInsertParam = new Object[9+lotmainfMaps.size()];
        lotMainFileInsertParam[0] =  mainfileid; // fid,
        lotMainFileInsertParam[1] =  "B"; // flotstatus,
        lotMainFileInsertParam[2] =  row.getLong("materialmasterid"); //fmaterialid,
        lotMainFileInsertParam[3] =  "1"; //fenable,
        lotMainFileInsertParam[4] =  "C";//fstatus,
        lotMainFileInsertParam[5] =  new Date(); //fcreatetime,
        lotMainFileInsertParam[6] =  masterfiletypeid; //fmasterfiletypeid,
        lotMainFileInsertParam[7] =  mainfileid; //fmasterid,
        // fcurrentorgid,创建组织
        Long entryid = row.getLong("billentryid");
        // Mapped values come from the loaded entry found by the row's entry id, not from the
        // joined dataset.
        DynamicObject billentry = billentriesMap.get(entryid);
        int i = 9;
        DynamicObject orgColumn = lotmainfMaps.get("createorg");
        for (Map.Entry<String, DynamicObject> entry: lotmainfMaps.entrySet()) {
            String lotMainFileCol = entry.getKey();
            // 源字段
            String srcBillCol = entry.getValue().getString("mainfsrcbillcol");
            // fcurrentorgid取创建组织
            if (orgColumn!=null && lotMainFileCol.equals(orgColumn.getString("mainfcol"))) {
                lotMainFileInsertParam[8] =  billentry.get(srcBillCol);
            }
            lotMainFileInsertParam[i] =  billentry.get(srcBillCol);
            i++;
        }
        // 未取到创建组织时fcurrentorgid写0
        if (lotMainFileInsertParam[8] == null){
            lotMainFileInsertParam[8] = 0L;
        }
        return lotMainFileInsertParam;
    }

    /**
     * Column order must stay in step with genLotMainFileInsertParam. Mapped columns use their
     * physical aliases from the bd_lot metadata. Two mappings, for example, give 11 columns and 11
     * placeholders.
     */
    private String buildLotMainFileInsertSql() {

        StringBuilder builder = new StringBuilder();

        builder.append("insert into t_bd_lot(")
                .append("fid,flotstatus,fmaterialid,fenable,fstatus,fcreatetime,fmasterfiletypeid,fmasterid,fcurrentorgid");
        if (lotmainfMaps.size()>0) {
            Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_lot").getAllFields();
            for (String tarcol: lotmainfMaps.keySet()) {
                builder.append(',').append(fieldTypes.get(tarcol).getAlias());
            }
        }
        builder.append(") values(").append(String.join(",", Collections.nCopies(9+lotmainfMaps.size(), "?"))).append(')');

        return builder.toString();
    }

    /**
     * Runs on the basedata route and then clears the list, so the caller reuses the same list for
     * the next batch.
     */
    private static void executeBatchSql(List<Object[]> params, String sql) {
        DB.executeBatch(DBRoute.basedata, sql, params);
        params.clear();
    }

    /**
     * Treats null and 0 alike, matching the lot id = 0 condition of the query filter.
     */
    private static boolean isEmpty(Long id) {
        return id==null || id.equals(0L);
    }

    /**
     * 根据动态对象和映射，构建bill列表，行id为空时补充负数的假id，用负数能避免和批号0值、id为空混淆
     */
    private DynamicObjectCollection buildBillentriesFromSingleDynamicObj(String billSelectProps, Map<String, Object> colDefaultValues) {
        // 查不到数据，仅用来生成结构一致的动态对象集合
        DynamicObjectCollection billentries = QueryServiceHelper.query(billtype, billSelectProps,
                new QFilter("id", "=",-1).toArray());

        // Sub-entry rows are visited under each parent row, and the parent's seq is passed down to
        // build the same key as in query mode.
        if(parantEntrypath != null) {
            for (DynamicObject entryObj: billObj.getDynamicObjectCollection(parantEntrypath)) {
                for (DynamicObject subentryObj: entryObj.getDynamicObjectCollection(entrytype)) {
                    fillDynamicValToBillentries(billentries, billObj, subentryObj, entryObj.getInt("seq"),colDefaultValues);
                }
            }
        } else {
            for (DynamicObject entryObj: billObj.getDynamicObjectCollection(entrytype)) {
                fillDynamicValToBillentries(billentries, billObj, entryObj, null,colDefaultValues);
            }
        }
        return billentries;
    }

    /**
     * 将单据行的值填入billentries，行id为空时使用负数的假id
     * @param billentries
     * @param billObj
     * @param entryObj
     * @param parantseq
     * @param colDefaultValues
     */
    private void fillDynamicValToBillentries(DynamicObjectCollection billentries, DynamicObject billObj, DynamicObject entryObj, Integer parantseq, Map<String, Object> colDefaultValues) {

        // 物料字段如果为空，不进行后续生成
        Object materialObj = LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, materialcol, false);
        // The checks below mirror the query filter: enable-lot check on the material, zero lot id
        // and non-empty lot number.
        if (materialObj != null) {
            DynamicObject material = (DynamicObject) materialObj;
            // The enable-lot check applies only when the material field refers to material
            // inventory records, as in buildBillFilter.
            if ("bd_materialinventoryinfo".equals(materialtype)) {
                // 1）普通单据只依赖物料的启用批次属性配置
                // 2）转调拨单开启“按入库批号”后，判断调入组织下料品的启用批次属性
                if(isTransDirBillInLot()) {
                    DynamicObject inOrg = billObj.getDynamicObject("org");
                    DynamicObject inOrgMaterial = getInOrgMaterial(inOrg, material);
                    if(inOrgMaterial == null || !inOrgMaterial.getBoolean("enablelot")) {
                        return;
                    }
                } else if(!material.getBoolean("enablelot")) {
                    return;
                }
            }

            Long lotid = (Long)LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, lotidcol, true);
            String lotnum = (String) LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, lotnumcol, true);
            /*
             * 批号id为空且批号有值时才处理
             */
            if (isEmpty(lotid) && !StringUtils.isEmpty(lotnum)) {
                DynamicObject billentry = billentries.addNew();
                billentry.set("id", billObj.get("id"));
                Long entryid = (Long)LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, entrypathId, true);
                // Unsaved entries get decreasing pseudo ids, -1 then -2 and so on, so each keeps a
                // distinct key in billentriesMap.
                if (isEmpty(entryid)) {
                    entryid = this.pseudoEntryid;
                    this.pseudoEntryid -= 1;
                }
                billentry.set(entrypathId, entryid);
                billentry.set(seqcol, LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, seqcol, true));
                if(parantEntrypath != null) {
                    billentry.set(parantSeqcol, parantseq);
                }

                // Values missing on the bill are replaced with the mapping defaults, so inserted
                // lot rows get defaults instead of nulls.
                for (String col:getBillDynamicCols()) {
                    billentry.set(col, LotMainFileConfigHelper.getDynamicVal(billObj, entryObj, col, true));
                    // 单据上为空的字段赋默认值
                    Object realValue = billentry.get(col);
                    if (realValue == null) {
                        billentry.set(col, colDefaultValues.get(col));
                    }
                }
                // Stored under the material master column because matching and lot inserts use the
                // material master id, not the material id.
                billentry.set(materialmastercol, material.getDynamicObject("masterid").getLong("id"));
            }
        }
    }

}
