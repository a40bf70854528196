/*
 * Flags bills whose scheduled collections, added up in date order, outgrow what has been received
 * on them. buildFilter converts the console filter. getData loads the matching ids, keeps those
 * that pass WarnUtils.advanceFilter, and checks each survivor's yem_cnb_recpayentry schedule
 * against the sum of ContractPayReceUtil.getSaleReceipt called with true and with false. The
 * flagged bills are returned as id and billno rows. getSingleMessageFieldTree returns the entity's
 * property tree, while filter columns and the merged-message tree are null.
 */
package yem.shmjs.cn.warn.salcollection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.YEM;
import yem.shmjs.cn.util.ContractPayReceUtil;
import yem.shmjs.cn.warn.util.WarnUtils;

public class SalCollectionDataSource implements IEarlyWarnDataSource {

    /**
     * 业务场景: 构造预警分析控制台分析数据的条件过滤器
     *
     * @param s               业务对象实体标识
     * @param filterCondition 控制台筛选器设置数据源
     * @param earlyWarnContext 预警上下文
     * @return List<QFilter>
     */
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return WarnUtils.buildFilter(s, filterCondition);
    }


    /**
     * 业务场景: 初始化业务对象所有的数据, 控制台分析数据会使用这些数据来执行预警逻辑
     *
     * @param s        业务实体标识
     * @param list     构造的条件过滤器
     * @param earlyWarnContext 预警上下文
     * @return DynamicObjectCollection
     */
    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> list, EarlyWarnContext earlyWarnContext) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(s, "id", list.toArray(new QFilter[0]));
        List<Long> passedBillIds = WarnUtils.advanceFilter(bills,s,earlyWarnContext);
        //按收款计划日期累计计划金额, 超过已收金额的单据需预警
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            boolean isadd = false;
            // The bill is reloaded in full because the array from load carries only id, and the
            // entry collection is needed below.
            bill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), s);
            if (passedBillIds.contains(bill.getLong("id"))) {
                // The received amount is the two getSaleReceipt results added together, one for
                // each flag value.
                BigDecimal amt = ContractPayReceUtil.getSaleReceipt(s, bill.getLong("id"), true);
                amt = amt.add(ContractPayReceUtil.getSaleReceipt(s, bill.getLong("id"), false));
                DynamicObjectCollection yem_cnb_recpayentry = bill.getDynamicObjectCollection("yem_cnb_recpayentry");
                // Entries without a planned date are dropped before sorting, so the comparator
                // never sees a null date; their amounts do not count toward the running total.
                yem_cnb_recpayentry.removeIf(x -> YEM.isEmpty(x.getDate("yem_recadvancedate")));
                yem_cnb_recpayentry.sort(Comparator.comparing(o -> o.getDate("yem_recadvancedate")));
                BigDecimal addAmount = BigDecimal.ZERO;
                for (DynamicObject recpayentry : yem_cnb_recpayentry) {
                    addAmount = addAmount.add(recpayentry.getBigDecimal("yem_rapamt"));
                    // The flag stays set once any running total exceeds amt, and the loop does not
                    // stop early. Example: amt 100 with entries 60, 30, 20 in date order gives
                    // totals 60, 90, 110, and 110 > 100 flags the bill.
                    if (addAmount.compareTo(amt) > 0) {
                        isadd = true;
                    }
                }
                if (isadd) {
                    billIds.add(bill.getLong("id"));
                }
            }
        }
        return QueryServiceHelper.query(s, "id,billno", new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /**
     * 业务场景: 构造预警分析控制台筛选器默认配置数据
     *
     * @param s 实体标识
     * @return List<Map<String, Object>>
     */
    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    /**
     * 业务场景: 针对单条消息，获取业务对象的属性树
     *
     * @param s 实体标识
     * @return TreeNode
     */
    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        return WarnUtils.createTreeNode(s);

    }

    /**
     * 业务场景: 针对合并消息，获取业务对象的属性树
     *
     * @param s 实体标识
     * @return TreeNode
     */
    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return null;
    }
}
