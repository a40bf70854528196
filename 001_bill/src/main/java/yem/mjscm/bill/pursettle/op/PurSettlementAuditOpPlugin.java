/*
 * Runs after the audit transaction of purchase settlement bills and writes settlement totals back
 * to the purchase contracts named in each bill's contract-info entry. For every bill it reloads
 * the stored bill. For each non-empty contract row it loads the other settlement bills that
 * reference the same contract number and have status C and final-settlement flag B, and sums their
 * entry amounts and quantities by contract id. The current bill's own rows are added on top. The
 * total for the row's contract id is then set on the contract, whose form id comes from the bill's
 * yem_contracttype field, and the contract is saved through the save operation.
 */
package yem.mjscm.bill.pursettle.op;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 采购结算单-审核操作插件，回写合同信息到采购合同
 */
public class PurSettlementAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Handles the whole batch in one call; a failed contract save throws and stops processing of
     * any later rows and bills.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object currentBillId = dataEntity.getPkValue();
            // 重新获取当前单据持久化数据
            dataEntity = BusinessDataServiceHelper.loadSingle(currentBillId,dataEntity.getDynamicObjectType().getName());
            // 合同信息，重新遍历当前单据，处理合同字段逻辑
            DynamicObjectCollection htxx = dataEntity.getDynamicObjectCollection("yem_jsgl_htxx");
            // Totals are rebuilt from scratch on each pass, and each pass writes only its own row's
            // contract.
            for (DynamicObject dynamicObject : htxx) {
                if(YEM.isNotEmpty(dynamicObject)) {
                    // contractId decides which map entry is written at the end; rows of the
                    // current bill under other contract ids are still summed but ignored in this
                    // pass.
                    Long contractId = dynamicObject.getLong("yem_srcbillid_ht");
                    String contractBillNo = dynamicObject.getString("yem_srcbillno_ht");
                    // 获取“最终结算”状态为“否”的采购结算，汇总此合同编码单据体的金额和数量，采购结算金额和采购结算数量
                    // 构造过滤条件 满足单据编码，单据状态，和吧单据除了当前外的单据信息
                    QFilter filter = new QFilter("yem_jsgl_htxx.yem_srcbillno_ht", "=", contractBillNo);
                    filter.and(new QFilter("billstatus", "=", "C"));
                    filter.and(new QFilter("yem_isfinalsett","=","B"));
                    // 非当前单据
                    filter.and(new QFilter("id","!=",currentBillId));
                    String selectFields = "yem_jsgl_htxx.yem_srcbillid_ht,yem_jsgl_htxx.yem_settleamount_ht,yem_jsgl_htxx.yem_difqty_ht";
                    // Only the three entry fields are loaded, and each returned bill carries all
                    // its contract-info rows, not just those for this contract number.
                    DynamicObject[] settleBills = BusinessDataServiceHelper.load("yem_sm_pursettlem", selectFields, new QFilter[]{filter});
                    // 结果Map为：键为合同id,值为结算金额和结算数量他的数组
                    Map<Long, BigDecimal[]> contractSummaryMap = new HashMap<>();
                    // Every row of each matched bill is summed under its own contract id; the map
                    // can also hold contracts the current row does not name, which are not written.
                    if (settleBills != null && settleBills.length > 0) {
                        for (DynamicObject bill : settleBills) {
                            DynamicObjectCollection htxxCollection = bill.getDynamicObjectCollection("yem_jsgl_htxx");
                            if (htxxCollection != null && !htxxCollection.isEmpty()) {
                                for (DynamicObject htxxEntry : htxxCollection) {
                                    Long htId = htxxEntry.getLong("yem_srcbillid_ht");
                                    BigDecimal amount = htxxEntry.getBigDecimal("yem_settleamount_ht");
                                    BigDecimal quantity = htxxEntry.getBigDecimal("yem_difqty_ht");
                                    if (!contractSummaryMap.containsKey(htId)) {
                                        // A contract id seen for the first time starts at zero for
                                        // both amount and quantity.
                                        contractSummaryMap.put(htId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                                    }
                                    BigDecimal[] summary = contractSummaryMap.get(htId);
                                    summary[0] = summary[0].add(amount);
                                    summary[1] = summary[1].add(quantity);
                                }
                            }
                        }
                    }
                    // All rows of the current bill are added, so two rows naming the same contract
                    // both count; for example, 300 from other bills plus current rows of 120 and
                    // 80 gives a total of 500.
                    for (DynamicObject htxxEntry : htxx) {
                        Long htId = htxxEntry.getLong("yem_srcbillid_ht");
                        BigDecimal amount = htxxEntry.getBigDecimal("yem_settleamount_ht");
                        BigDecimal quantity = htxxEntry.getBigDecimal("yem_difqty_ht");
                        if (!contractSummaryMap.containsKey(htId)) {
                            contractSummaryMap.put(htId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                        }
                        BigDecimal[] summary = contractSummaryMap.get(htId);
                        summary[0] = summary[0].add(amount);
                        summary[1] = summary[1].add(quantity);
                    }
                    for (Map.Entry<Long, BigDecimal[]> entry : contractSummaryMap.entrySet()) {
                        Long htId = entry.getKey();
                        // Map keys are unique, so at most one entry passes this check.
                        if (!htId.equals(contractId)) continue;
                        BigDecimal totalAmount = entry.getValue()[0];
                        BigDecimal totalQuantity = entry.getValue()[1];
                        // 根据合同ID更新采购合同
                        String contractFormId = dataEntity.getString("yem_contracttype");
                        DynamicObject contract = BusinessDataServiceHelper.loadSingle(htId, contractFormId);
                        if (contract != null) {
                            // 更新结算金额和结算数量
                            contract.set("uav6_settleamt", totalAmount);
                            contract.set("uav6_settleqty", totalQuantity);
                            BigDecimal amounttax = contract.getBigDecimal("yem_amounttax");
                            // Payable and remaining amounts change only when the settled total
                            // exceeds the contract's yem_amounttax value; with a total of 500,
                            // yem_amounttax 400 and uav6_payment 150, payable becomes 500 and
                            // remaining 350, otherwise both keep their stored values.
                            if (totalAmount.compareTo(amounttax) > 0) {
                                contract.set("uav6_payableamt",totalAmount);
                                contract.set("uav6_remainingamt",totalAmount.subtract(contract.getBigDecimal("uav6_payment")));
                            }
                            // A fresh option set is built for each save; besides the flags
                            // commented below, it keeps the modify date unchanged and skips the
                            // data-permission checks.
                            OperateOption option = OperateOption.create();
                            option.setVariableValue("ignorewarn", String.valueOf(true));  // 保存忽略警告提示
                            option.setVariableValue("ignoreinteraction", String.valueOf(true));  // 保存忽略操作结果选择提示框
                            option.setVariableValue("strictvalidation", String.valueOf(true));  // 执行严格前置校验
                            option.setVariableValue("ishasright", String.valueOf(true));
                            option.setVariableValue("updateModifyDate", String.valueOf(false));
                            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                            option.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));
                            OperationResult result = OperationServiceHelper.executeOperate("save", contractFormId, new DynamicObject[]{contract}, option);
                            // A failed save throws with the operation's message, so rows after
                            // this one are not processed.
                            if (!result.isSuccess()) {
                                throw new KDBizException(result.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }
}
