// Stand-in for the host platform: the context of an early-warning run: the warning formula set in the console.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {
	private String formula;

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
