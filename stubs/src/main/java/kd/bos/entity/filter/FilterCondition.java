// Stand-in for the host platform: a filter set in the early-warning console: conditions that all hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private final List<Object[]> conditions = new ArrayList<>();

	public void addCondition(String field, String cp, Object value) {
		conditions.add(new Object[] {field, cp, value});
	}

	/** Each condition as field, operator, value. */
	public List<Object[]> getConditions() {
		return conditions;
	}
}
