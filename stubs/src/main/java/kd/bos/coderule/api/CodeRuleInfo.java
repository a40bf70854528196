// Stand-in for the host platform: an entity's numbering rule; holds the number last generated with it.
package kd.bos.coderule.api;

public class CodeRuleInfo {
	private final String entity;
	private final String prefix;
	private String number;

	public CodeRuleInfo(String entity, String prefix) {
		this.entity = entity;
		this.prefix = prefix;
	}

	public String getEntity() {
		return entity;
	}

	public String getPrefix() {
		return prefix;
	}

	/** The number last generated with this rule, null before. */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
