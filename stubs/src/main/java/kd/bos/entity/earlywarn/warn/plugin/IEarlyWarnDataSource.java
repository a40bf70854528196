// Stand-in for the host platform: an early-warning data source.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IEarlyWarnDataSource {
	List<QFilter> buildFilter(String dataSourceType, FilterCondition filterCondition, EarlyWarnContext context);

	DynamicObjectCollection getData(String dataSourceType, List<QFilter> filters, EarlyWarnContext context);

	List<Map<String, Object>> getCommonFilterColumns(String dataSourceType);

	TreeNode getSingleMessageFieldTree(String dataSourceType);

	TreeNode getMergeMessageFieldTree(String dataSourceType);
}
