// Stand-in for the host platform: the result of a push, holding the target bills it made.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
	private boolean success = true;
	private String message;
	private final List<DynamicObject> targets = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** The target bills made by the push (added by the host). */
	public List<DynamicObject> getTargets() {
		return targets;
	}

	public List<Object> getTargetBillIds() {
		List<Object> ids = new ArrayList<>();
		targets.forEach(t -> ids.add(t.getPkValue()));
		return ids;
	}

	public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader, MainEntityType targetType) {
		refLoader.accept(targets.toArray(), targetType);
		return new ArrayList<>(targets);
	}
}
