// Stand-in for the host platform: turns a console filter condition into a filter.
package kd.bos.permission.cache.util;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

	/** The conditions and-ed; with none, a filter every stored object passes. */
	public static QFilter getQFilterFromEntNumFilterCondition(String entity, FilterCondition condition) {
		QFilter filter = new QFilter("id", ">", 0L);
		if (condition != null) {
			for (Object[] c : condition.getConditions()) {
				filter.and(new QFilter((String) c[0], (String) c[1], c[2]));
			}
		}
		return filter;
	}
}
