// Stand-in for the host platform: the interaction messages of an operation (none are raised here).
package kd.bos.entity.operate.result;

public class InteractionContext {
	private String simpleMessage = "";

	public String getSimpleMessage() {
		return simpleMessage;
	}

	public void setSimpleMessage(String simpleMessage) {
		this.simpleMessage = simpleMessage;
	}
}
