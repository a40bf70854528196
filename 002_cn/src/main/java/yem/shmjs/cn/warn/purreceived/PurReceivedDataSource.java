/*
 * Supplies the early-warning console with bills of the entity s that pass the warning formula and
 * that no yem_fwb_purdeliver record points back to. buildFilter turns the console filter into a
 * query filter. getData loads the matching ids, runs them through WarnUtils.advanceFilter and
 * drops any bill that a delivery references. getSingleMessageFieldTree returns the entity's
 * property tree.
 */
package yem.shmjs.cn.warn.purreceived;

import java.util.ArrayList;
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

import yem.shmjs.cn.warn.util.WarnUtils;

public class PurReceivedDataSource implements IEarlyWarnDataSource {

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
        // Only the id field is loaded here, because advanceFilter reloads each bill in full before
        // it evaluates the formula; list is the one-element list from buildFilter.
        DynamicObject[] bills = BusinessDataServiceHelper.load(s, "id", list.toArray(new QFilter[0]));
        List<Long> passedBillIds = WarnUtils.advanceFilter(bills,s,earlyWarnContext);
        //判断是否有下游业务数据
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            List<QFilter> qFilters = new ArrayList<>();
            // One query runs per bill: a delivery counts as downstream when any of its
            // yem_materialentry rows has yem_srcbillid equal to this bill's id.
            qFilters.add(new QFilter("yem_materialentry.yem_srcbillid", "=", bill.getLong("id")));
            DynamicObject[] purdeliver = BusinessDataServiceHelper.load("yem_fwb_purdeliver", "id", qFilters.toArray(new QFilter[0]));
            // Both conditions must hold: with bills 1, 2, 3, formula passes for {1, 3} and a
            // delivery referencing 1, only 3 is kept.
            if (purdeliver.length == 0 && passedBillIds.contains(bill.getLong("id"))) {
                billIds.add(bill.getLong("id"));
            }
        }
        // The surviving ids are queried again so the framework gets rows carrying id and billno.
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
