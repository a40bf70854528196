/*
 * Supplies the early-warning console with sales bills that pass WarnUtils.advanceFilter and that
 * no yem_fwb_salesdeliver record references through yem_materialentry.yem_srcbillid; they are
 * returned as id and billno rows. Filtering and the single-message property tree are delegated to
 * WarnUtils, and the remaining two methods return null.
 */
package yem.shmjs.cn.warn.salreceived;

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

public class SalRecivedDataSource implements IEarlyWarnDataSource {
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return WarnUtils.buildFilter(s, filterCondition);
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> list, EarlyWarnContext earlyWarnContext) {
        // Only ids are loaded, because the formula check in advanceFilter reloads each bill in
        // full.
        DynamicObject[] bills= BusinessDataServiceHelper.load(s, "id", list.toArray(new QFilter[0]));
        List<Long> passedBillIds = WarnUtils.advanceFilter(bills,s,earlyWarnContext);
        //判断是否有下游业务数据
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("yem_materialentry.yem_srcbillid", "=", bill.getLong("id")));
            // A separate query runs for each bill, and a single matching delivery is enough to
            // exclude the bill.
            DynamicObject[] salesdeliver = BusinessDataServiceHelper.load("yem_fwb_salesdeliver", "id", qFilters.toArray(new QFilter[0]));
            if (salesdeliver.length == 0 && passedBillIds.contains(bill.getLong("id"))) {
                billIds.add(bill.getLong("id"));
            }
        }
        // billIds keeps the order of the loaded bills and holds each id at most once, since every
        // bill is visited once.
        return QueryServiceHelper.query(s, "id,billno", new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        return WarnUtils.createTreeNode(s);
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return null;
    }
}
