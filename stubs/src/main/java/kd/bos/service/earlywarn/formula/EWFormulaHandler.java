// Stand-in for the host platform: evaluates the warning formula of the console on a bill.
package kd.bos.service.earlywarn.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.host.Expr;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;

public class EWFormulaHandler {
	private final EarlyWarnContext context;

	public EWFormulaHandler(EarlyWarnContext context, BillEntityType type) {
		this.context = context;
	}

	public String getFormula() {
		return context.getFormula();
	}

	/** The bill fields the formula reads. */
	public List<IVariableMode> getVars() {
		List<IVariableMode> vars = new ArrayList<>();
		if (getFormula() != null && !getFormula().trim().isEmpty()) {
			for (String id : Expr.identifiers(getFormula())) {
				vars.add(new SourceFieldVariable(id));
			}
		}
		return vars;
	}

	/** The formula's value on the bill; a field with no property given reads as null. */
	public Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject bill) {
		return Expr.eval(getFormula(), id -> fieldProps.get(id) == null ? null : bill.get(id));
	}
}
