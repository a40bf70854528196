/*
 * When an operation runs on bills flagged as opening entries, this plugin turns each bill's
 * receivable or payable rows into cashier bills. Data type "1" maps ar_receivedbill to
 * cas_recbill, and "2" maps ap_paidbill to cas_paybill. Rows are grouped by source bill. For each
 * source bill, mainLogic first creates a red (negative) bill, then a blue (positive) bill, then
 * writes the cleared amounts back onto the source bill. Each created bill is pushed through a
 * conversion rule, its entry rows are rebuilt from the current bill's write-off rows,
 * setCreateValue fills its header, and it is submitted and audited. Any failed push, submit or
 * audit throws KDBizException, which stops the operation.
 */
package yem.shmjs.cn.bill.record.opplugin.op;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 期初录入数据处理
 *
 */

public class BegingRecordAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Runs before the operation's transaction, so an exception thrown anywhere below aborts the
     * operation for every selected bill.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Reloads the bill by id and entity name so both entry collections and all fields are
            // present, not only the fields the operation loaded.
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), dataEntity.getDataEntityType().getName());
            // Only bills marked as opening entries are processed; all other bills pass through
            // unchanged.
            if (dataEntity.getBoolean("yem_isbeginning")) {
                mainLogic(dataEntity);
            }
        }
    }

    /**
     * 主要业务逻辑·
     *
     * @param dataEntity 当前单据
     */
    private void mainLogic(DynamicObject dataEntity) {
        String datatype = dataEntity.getString("yem_datatype");
        // Any data type other than "1" or "2" leaves the bill untouched.
        if (datatype.equals("1") || datatype.equals("2")) {

            //一、根据单据id进行分组
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_ysfkxx");
            // Groups the receivable/payable rows by source bill id. For example, rows with ids 10,
            // 10 and 20 give two keys: 10 with two rows and 20 with one. The keys drive the loop
            // below, and the first row of each list supplies the bill number used in error
            // messages.
            Map<Long, List<DynamicObject>> groupByBillId = collection.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayid")));

            //二、根据不同的单子，向下推送关系（每一个单子，分别推送红蓝单）
            for (Long billId : groupByBillId.keySet()) {
                //创建红字单据
                createRedBill(billId, groupByBillId, datatype, dataEntity);
                //创建蓝字单据
                createBlueBill(billId, groupByBillId, datatype, dataEntity);
                //回写标识金额
                backIdentAmt(billId, dataEntity, datatype);
            }
        }
    }

    /**
     * 回写标识金额
     *
     * @param billId
     * @param dataEntity
     * @param datatype
     */
    private void backIdentAmt(Long billId, DynamicObject dataEntity, String datatype) {
        // The source entity and its entry amount field both depend on the data type: e_amount for
        // receipts and e_actamt for payments.
        String billKey = "1".equals(datatype) ? "ar_receivedbill" : "ap_paidbill";
        String amtKey = "1".equals(datatype) ? "e_amount" : "e_actamt";
        //销账
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        // Write-off rows are keyed by the source entry id they point at. Rows for other source
        // bills never match this bill's entry ids, so they have no effect here.
        Map<Long, List<DynamicObject>> groupByEntryId = entryRows.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));

        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, billKey);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        for (DynamicObject row : rows) {
            Long entryId = row.getLong("id");
            if (groupByEntryId.containsKey(entryId)) {
                // Sums the write-off amounts for one source entry and adds them to the existing
                // cleared amount. For example, yem_recamt 100 plus rows of 30 and 20 gives 150,
                // and with an entry amount of 500 the remaining clearable amount becomes 350.
                BigDecimal amt = groupByEntryId.get(entryId).stream().map(x -> x.getBigDecimal("yem_recpayamtx")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amt = row.getBigDecimal("yem_recamt").add(amt);
                row.set("yem_recamt", amt);
                BigDecimal e_actamt = row.getBigDecimal(amtKey);
                row.set("yem_canrecamt", e_actamt.subtract(amt));
            }
        }
        // The source bill is saved directly, without an operation, so no validation or workflow
        // runs on this write-back.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }


    /**
     * 创建蓝字收款单/支出单
     *
     * @param billId
     * @param groupByBillId
     * @param datatype
     * @param dataEntity
     */
    private void createBlueBill(Long billId, Map<Long, List<DynamicObject>> groupByBillId, String datatype, DynamicObject dataEntity) {
        // The same grouping as in createRedBill is rebuilt here; each method computes it
        // independently from the current bill.
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        Map<Long, List<DynamicObject>> groupByEntryId = entryRows.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));
        String billKey = "1".equals(datatype) ? "ar_receivedbill" : "ap_paidbill";
        // The source bill is loaded so that blue rows follow the order of its entries.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, billKey);

        String targetName = "1".equals(datatype) ? "cas_recbill" : "cas_paybill";
        //推送蓝字收款单/付款单
        String ruleId = "1".equals(datatype) ? "2357432931821038592" : "2357432649619876864";
        // Pushes the source bill with the blue conversion rule and returns the generated target
        // bills.
        List<DynamicObject> targetBillObjs = push(billKey, targetName, ruleId, billId);
        // A failed push throws in push, so the list here is never null.
        if (targetBillObjs != null && targetBillObjs.size() > 0) {
            for (DynamicObject createblue : targetBillObjs) {
                DynamicObjectCollection entryBlueRow = createblue.getDynamicObjectCollection("entry");
                // Source entries are read from the bill loaded at the top of this method, before
                // the write-back in backIdentAmt changes them.
                DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("entry");
                //金额合计·
                BigDecimal amtSumTotal = BigDecimal.ZERO;
                BigDecimal amtSumBaseTotal = BigDecimal.ZERO;
                //性质类型·
                DynamicObject natureType = null;


                //“cas_recbill”：“yem_rectypenew”，“cas_paybill”：“yem_paytypenew”
                String natureKey = "cas_recbill".equals(targetName) ? "yem_rectypenew" : "yem_paytypenew";
                //新的行集合
                List<DynamicObject> newRows=new ArrayList<>();
                // Unlike the red bill, each matching write-off row becomes its own blue row. For
                // example, an entry with write-off rows of 30 and 20 yields two blue rows of 30
                // and 20, and amtSumTotal becomes 50.
                for (DynamicObject entry : entryRow) {
                    Long entryId = entry.getLong("id");
                    if (groupByEntryId.containsKey(entryId)) {
                        List<DynamicObject> newCreateBills = groupByEntryId.get(entryId);
                        //性质取第一条
                        natureType = newCreateBills.get(0).getDynamicObject(natureKey);
                        for (DynamicObject createBill : newCreateBills) {
                            // Each new row is a copy of the first pushed row, so fields filled by
                            // the conversion rule carry over. This relies on the push producing at
                            // least one entry row.
                            DynamicObject addNew = (DynamicObject) OrmUtils.clone(entryBlueRow.get(0), entryBlueRow.get(0).getDataEntityType(), true, true);
                            //应收/付金额
                            BigDecimal recpayamtx = createBill.getBigDecimal("yem_recpayamtx");
                            amtSumTotal = amtSumTotal.add(recpayamtx);
                            // The receivable or payable amount field is picked by data type; every
                            // amount column below takes the same write-off amount, and cleared and
                            // returned amounts start at zero.
                            addNew.set("1".equals(datatype) ? "e_receivableamt" : "e_payableamt", recpayamtx);
                            //累计标识金额
                            addNew.set("e_actamt", recpayamtx);
                            //解锁金额
                            addNew.set("e_unlockamt", recpayamtx);
                            //未结算金额
                            addNew.set("e_unsettledamt", recpayamtx);
                            //可销账金额
                            addNew.set("yem_canrecamt", recpayamtx);
                            //销账金额
                            addNew.set("yem_recamt", BigDecimal.ZERO);
                            //收/退款金额
                            addNew.set("yem_returnamt", BigDecimal.ZERO);
                            //应收/付本位币
                            BigDecimal curramt = createBill.getBigDecimal("yem_curramt");
                            amtSumBaseTotal = amtSumBaseTotal.add(curramt);
                            addNew.set("1".equals(datatype) ? "e_receivablelocamt" : "e_payablelocamt", curramt);
                            //实际本位币
                            addNew.set("e_localamt", curramt);
                            //未结算本位币
                            addNew.set("e_unsettledlocalamt", curramt);
                            // Only receipt rows get a per-row nature type from the write-off row;
                            // payment bills get one header nature type at the end instead.
                            if ("cas_recbill".equals(targetName))
                                //性质分录字段
                                addNew.set("yem_naturetype_e", createBill.get("yem_rectypenew"));
                            //收支项目
                            addNew.set("e_expenseitem", createBill.get("yem_paymentx"));
                            //销售出库单
                            DynamicObject salebillno = createBill.getDynamicObject("yem_salebillnox");
                            // The referenced sales out bill is reloaded in full to read its
                            // yem_billkey, yem_billid and yem_billno into the core-bill fields.
                            if (salebillno != null) {
                                salebillno = BusinessDataServiceHelper.loadSingleFromCache(salebillno.getLong("id"), salebillno.getDynamicObjectType().getName());
                                addNew.set("yem_salebillno", salebillno);
                                addNew.set("e_corebilltype", salebillno.getString("yem_billkey"));
                                addNew.set("e_corebillid", salebillno.getLong("yem_billid"));
                                addNew.set("e_corebillno", salebillno.getString("yem_billno"));
                            }
                            DynamicObject saleagree = createBill.getDynamicObject("yem_saleagreex");
                            // This is set after the sales out bill, so when a row has both, the
                            // sales agreement's values end up in the core-bill fields.
                            if (saleagree != null) {
                                saleagree = BusinessDataServiceHelper.loadSingleFromCache(saleagree.getLong("id"), saleagree.getDynamicObjectType().getName());
                                addNew.set("yem_saleagree", saleagree);
                                addNew.set("e_corebilltype", saleagree.getString("yem_billkey"));
                                addNew.set("e_corebillid", saleagree.getLong("yem_billid"));
                                addNew.set("e_corebillno", saleagree.getString("yem_billno"));
                            }
                            //源单id、源单分录id置0
                            addNew.set("e_sourcebillid", 0L);
                            // Zeroed source ids leave the new rows without a link to the source
                            // bill entries.
                            addNew.set("e_sourcebillentryid", 0L);
                            newRows.add(addNew);
                        }
                    }
                }
                // The rows produced by the push are replaced entirely by the rebuilt rows. If no
                // source entry matched, the bill is left with no entries.
                entryBlueRow.clear();
                entryBlueRow.addAll(newRows);
                // Header totals come from the sums over the new rows, and the current bill's
                // number is recorded on the created bill.
                setCreateValue(createblue, amtSumTotal, amtSumBaseTotal, targetName, bill, dataEntity.getString("billno"));


                //付款单设置性质类型
                if ("cas_paybill".equals(targetName)) {
                    createblue.set("yem_naturetype", natureType);
                }
                OperateOption option = YEM.getOption();
                option.setVariableValue("coderule_billno_from_init", "");
                option.setVariableValue("coderule_recycle", "");
                // These option variables apply only to submit; the audit below gets a fresh option
                // from YEM.getOption().
                option.setVariableValue("WF", "TRUE");

                // Submit must succeed before audit is tried. A failure at either step throws and
                // names the source bill by the first row's yem_recpaybillno.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetName, new DynamicObject[]{createblue}, option);
                if (submitResult.isSuccess()){
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName, new DynamicObject[]{createblue}, YEM.getOption());
                    if (!auditResult.isSuccess()) {
                        throw new KDBizException(String.format("单据编号为%s：审核蓝字单据失败，失败原因为%s", groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(auditResult)));
                    }
                    // After a successful audit, the status is set to "D" and saved directly.
                    createblue.set("billstatus", "D");
                    SaveServiceHelper.save(new DynamicObject[]{createblue});
                }else {
                    throw new KDBizException(String.format("单据编号为%s：提交蓝字单据失败，失败原因为%s", groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(submitResult)));
                }
            }
        }
    }

    /**
     * @param billKey 源单实体标识
     * @param targetName  目标实体标识
     * @param ruleId  转化规则
     * @param billId  源单ID
     * @return List<DynamicObject>   返回生成的红/蓝字单据
     */
    private List<DynamicObject> push(String billKey, String targetName, String ruleId, Long billId) {
        // Builds a push for exactly one source bill, with rights checking disabled through
        // setHasRight(true) and a conversion report requested.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(billKey);
        pushArgs.setTargetEntityNumber(targetName);
        pushArgs.setHasRight(true);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        ArrayList<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(billId);
        selectedRows.add(row);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        //下面的是获取推送的单据.
        if (pushResult.isSuccess()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            // On success, the generated target bills are loaded as data objects of the target
            // entity type, for the callers to edit and submit.
            return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        } else {
            // A refused push fails the audit, before anything is written back for this source bill.
            throw new KDBizException(String.format("下推%s失败，失败原因为%s", targetName, pushResult.getMessage()));
        }
    }


    /**
     * 创建红字单据
     *
     * @param billId        单据Id
     * @param groupByBillId 把要生成的单子根据key进行分组
     * @param datatype      数据类型·
     * @param dataEntity    当前单据
     */
    private void createRedBill(Long billId, Map<Long, List<DynamicObject>> groupByBillId, String datatype, DynamicObject dataEntity) {

        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        // Write-off rows are keyed by source entry id, as in the other methods.
        Map<Long, List<DynamicObject>> groupByEntryId = entryRows.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));
        //源单实体
        String billKey = "1".equals(datatype) ? "ar_receivedbill" : "ap_paidbill";
        String targetName = "1".equals(datatype) ? "cas_recbill" : "cas_paybill";
        // The red rule ids differ from the blue ones in createBlueBill, so the same source bill is
        // converted twice, once per rule.
        String ruleId = "1".equals(datatype) ? "2357405348140169216" : "2357417315571613696";
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, billKey);
        List<DynamicObject> targetBillObjs = push(billKey, targetName, ruleId, billId);
        // push either returns a list or throws, so this branch always runs.
        if (targetBillObjs != null) {

            for (DynamicObject createRed : targetBillObjs) {

                DynamicObjectCollection entryRedRow = createRed.getDynamicObjectCollection("entry");
                DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("entry");
                //应收/付金额
                BigDecimal amtSumTotal = BigDecimal.ZERO;
                BigDecimal amtSumBaseTotal = BigDecimal.ZERO;
                List<DynamicObject> addList = new ArrayList<>();
                // Each matching source entry yields exactly one red row carrying the negated sum
                // of its write-off rows. For example, write-off rows of 30 and 20 give one row of
                // -50, with local currency amounts summed the same way.
                for (DynamicObject entry : entryRow) {
                    //如果有分录是要生成红字单据的
                    if (groupByEntryId.containsKey(entry.getLong("id"))) {
                        DynamicObject addNew = (DynamicObject) OrmUtils.clone(entryRedRow.get(0), entryRedRow.get(0).getDataEntityType(), true, true);
                        //应收/付金额
                        BigDecimal amtSum = BigDecimal.ZERO.subtract(groupByEntryId.get(entry.getLong("id")).stream().map(x -> x.getBigDecimal("yem_recpayamtx")).reduce(BigDecimal.ZERO, BigDecimal::add));
                        addNew.set("e_actamt", amtSum);
                        addNew.set("1".equals(datatype) ? "e_receivableamt" : "e_payableamt", amtSum);
                        //可销账金额
                        addNew.set("yem_canrecamt", amtSum);
                        //解锁金额
                        addNew.set("e_unlockamt", amtSum);
                        //未结算金额
                        addNew.set("e_unsettledamt", amtSum);
                        // amtSumTotal builds up negative values, so the header totals set later
                        // are negative as well.
                        amtSumTotal = amtSumTotal.add(amtSum);
                        //销账金额
                        addNew.set("yem_recamt", BigDecimal.ZERO);
                        //收/退款金额
                        addNew.set("yem_returnamt", BigDecimal.ZERO);
                        //应收/付本位币
                        BigDecimal amtSumBase = BigDecimal.ZERO.subtract(groupByEntryId.get(entry.getLong("id")).stream().map(x -> x.getBigDecimal("yem_curramt")).reduce(BigDecimal.ZERO, BigDecimal::add));
                        addNew.set("1".equals(datatype) ? "e_receivablelocamt" : "e_payablelocamt", amtSumBase);
                        //实际本位币
                        addNew.set("e_localamt", amtSumBase);
                        //未结算本位币
                        addNew.set("e_unsettledlocalamt", amtSumBase);
                        amtSumBaseTotal = amtSumBaseTotal.add(amtSumBase);

                        //源单id、源单分录id置0，其余沿用复制值

                        addNew.set("e_sourcebillid", 0L);
                        addNew.set("e_sourcebillentryid", 0L);
                        if ("cas_recbill".equals(targetName))
                            //性质分录字段
                            addNew.set("yem_naturetype_e", bill.get("yem_natureofpt"));
                        // Purchase and sales reference fields are copied from the matching source
                        // entry, whereas the blue bill takes them from the write-off rows.
                        addNew.set("yem_purbillno", entry.get("yem_purbillno"));
                        addNew.set("yem_puragree", entry.get("yem_puragree"));
                        addNew.set("yem_salebillno", entry.get("yem_salebillno"));
                        addNew.set("yem_saleagree", entry.get("yem_saleagree"));
                        addList.add(addNew);
                    }
                }
                entryRedRow.clear();
                // With no matching entries the red bill keeps no rows at all, because the
                // collection was already cleared.
                if (addList.size() > 0)
                    entryRedRow.addAll(addList);
                setCreateValue(createRed, amtSumTotal, amtSumBaseTotal, targetName, bill, dataEntity.getString("billno"));

                //以正常的方式·添加到数据库中去
                OperateOption option = YEM.getOption();
                option.setVariableValue("coderule_billno_from_init", "");
                option.setVariableValue("coderule_recycle", "");
                option.setVariableValue("WF", "TRUE");
                // Submit and audit here share one option object, including the variables set
                // above; the blue bill uses a fresh option for its audit.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetName, new DynamicObject[]{createRed}, option);
                if (submitResult.isSuccess()) {
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetName, new DynamicObject[]{createRed}, option);
                    if (!auditResult.isSuccess()) {
                        throw new KDBizException(String.format("单据编号为%s：审核红字单据失败，失败原因为%s", groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(auditResult)));
                    }
                    // Once audited, the red bill is marked "D" and saved directly, as the blue
                    // bill is.
                    createRed.set("billstatus", "D");
                    SaveServiceHelper.save(new DynamicObject[]{createRed});
                } else {
                    throw new KDBizException(String.format("单据编号为%s：提交红字单据失败，失败原因为%s", groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(submitResult)));
                }
            }
        }
    }

    /**
     * 设置创建单据参数
     *
     * @param createblue   要创建的单据
     * @param amtSumTotal  金额合计
     * @param targetName   单据的Key·
     * @param bill         来源单据
     * @param amtSumBaseTotal 本位币金额合计
     * @param billno       单据号
     */
    private void setCreateValue(DynamicObject createblue, BigDecimal amtSumTotal, BigDecimal amtSumBaseTotal, String targetName, DynamicObject bill, String billno) {
        //业务日期
        createblue.set("bizdate", new Date());
        //实际收款日期
        createblue.set("yem_actdate", bill.getDate("bizdate"));
        //收付款金额
        createblue.set("cas_recbill".equals(targetName) ? "actrecamt" : "actpayamt", amtSumTotal);
        // Both the received/paid amount and the unsettled amount are set to the same total, which
        // is negative for red bills.
        createblue.set("unsettleamount", amtSumTotal);
        //本位币金额
        createblue.set("localamt", amtSumBaseTotal);
        // Local currency totals are set the same way, from the sum of the rows' local amounts.
        createblue.set("unsettleamountbase", amtSumBaseTotal);
        //源单类型·
        createblue.set("sourcebilltype", "");
        createblue.set("sourcebillnumber", "");
        // The header's source type, number and id are cleared, matching the zeroed source ids on
        // the rows.
        createblue.set("sourcebillid", 0L);
        //根据编码规则生成单据编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(targetName, createblue, null);
        String generateNumber = null;
        // The bill number comes from the target entity's code rule when one applies to this bill.
        if (codeRule != null) {
            CodeRuleServiceHelper.getNumber(codeRule, createblue);
            generateNumber = codeRule.getNumber();
        }
        // With no code rule, or an empty number, the bill number falls back to the current time to
        // the millisecond, formatted yyyyMMddHHmmssSSS, so bills made one after another within a
        // second get different numbers.
        if (StringUtils.isEmpty(generateNumber)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            generateNumber = simpleDateFormat.format(new Date());
        }
        // The created bill is flagged as produced by this process and keeps the current bill's
        // number in yem_recordbillno. Its status is reset to "A" before submit.
        createblue.set("yem_isrecord", true);
        createblue.set("billno", generateNumber);
        createblue.set("billstatus", "A");
        createblue.set("yem_recordbillno", billno);
        //银行账号
        DynamicObject org = createblue.getDynamicObject("org");
        List<QFilter> qFilters = new ArrayList<>();
        // Looks up the company's bank account whose bank matches the bill's payee bank (receipt)
        // or payer bank (payment). This needs both org and that bank field to be set on the pushed
        // bill.
        qFilters.add(new QFilter("company", "=", org.getLong("id")));
        qFilters.add(new QFilter("bank", "=", createblue.getDynamicObject("cas_recbill".equals(targetName) ? "payeebank" : "payerbank").getLong("id")));
        // Only bankaccountnumber is selected in this query; if a row is found, the full record is
        // loaded from cache by its id before it is set on the bill.
        DynamicObject am_accountbank = BusinessDataServiceHelper.loadSingle("am_accountbank", "bankaccountnumber", qFilters.toArray(new QFilter[0]));
        if (am_accountbank != null)
            createblue.set("cas_recbill".equals(targetName) ? "accountbank" : "payeracctbank", BusinessDataServiceHelper.loadSingleFromCache(am_accountbank.getLong("id"), "am_accountbank"));
        //付款方账号
        DynamicObject itempayer = createblue.getDynamicObject("cas_recbill".equals(targetName) ? "itempayer" : "itempayee");
        if (itempayer != null) {
            // The counterparty (payer for receipts, payee for payments) is reloaded so its bank
            // entries can be read.
            itempayer = BusinessDataServiceHelper.loadSingleFromCache(itempayer.getLong("id"), itempayer.getDynamicObjectType().getName());
            List<DynamicObject> isdefault_bank = itempayer.getDynamicObjectCollection("entry_bank").stream().filter(x -> x.getBoolean("isdefault_bank")).collect(Collectors.toList());
            // The first bank entry marked as default is used; with no default entry, the bank
            // fields are left as the push set them.
            DynamicObject bankEntry = isdefault_bank.size() > 0 ? isdefault_bank.get(0) : null;
            if (bankEntry != null) {
                createblue.set("cas_recbill".equals(targetName) ? "payeracctbanknum" : "payeebanknum", bankEntry.getString("bankaccount"));
                DynamicObject bank = bankEntry.getDynamicObject("bank");
                createblue.set("cas_recbill".equals(targetName) ? "f7_payerbank" : "payeebank", bank);
                // When the default entry has no bank, the bank name is set to an empty string.
                createblue.set("cas_recbill".equals(targetName) ? "payerbankname" : "payeebankname", bank != null ? bank.getString("name") : "");

            }
        }


    }
}
