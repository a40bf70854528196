// Stand-in for the host platform: one message of an operation (a validator's or the operation's own).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
	private final Object pkValue;
	private final String level;
	private final String message;

	public OperateErrorInfo(Object pkValue, String level, String message) {
		this.pkValue = pkValue;
		this.level = level;
		this.message = message;
	}

	public Object getPkValue() {
		return pkValue;
	}

	/** {@code Error}, {@code FatalError} or {@code Warning}. */
	public String getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
