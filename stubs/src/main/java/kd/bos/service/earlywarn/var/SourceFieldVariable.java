// Stand-in for the host platform: a warning-formula variable reading a field of the source bill.
package kd.bos.service.earlywarn.var;

public class SourceFieldVariable implements IVariableMode {
	private final String fullPropName;

	public SourceFieldVariable(String fullPropName) {
		this.fullPropName = fullPropName;
	}

	public String getFullPropName() {
		return fullPropName;
	}
}
