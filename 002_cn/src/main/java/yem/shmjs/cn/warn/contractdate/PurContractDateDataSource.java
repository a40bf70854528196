/*
 * Implements the platform's early-warning data source interface, but every method returns null
 * whatever its arguments. No filter list is built, no bill data is loaded, and no default filter
 * columns or message field trees are supplied, so the framework receives no result from this
 * class.
 */
package yem.shmjs.cn.warn.contractdate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class PurContractDateDataSource implements IEarlyWarnDataSource {
    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    @Override
    public DynamicObjectCollection getData(String s, List<QFilter> list, EarlyWarnContext earlyWarnContext) {
        return null;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return null;
    }
}
