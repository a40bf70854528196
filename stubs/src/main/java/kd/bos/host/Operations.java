// Stand-in for the host platform: the one operation pipeline (op plug-ins, validators, the host's own effect).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Operations {

	private static final java.util.List<String> STANDARD = java.util.Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete", "enable", "disable");

	private Operations() {
	}

	/** An operation the host runs on the server: a standard one, or one with op plug-ins bound. */
	public static boolean isServerOperation(String entity, String opKey) {
		return STANDARD.contains(opKey) || Forms.get(entity + ".op." + opKey) != null;
	}

	/** Runs the operation {@code opKey} of the entity on the objects. */
	public static OperationResult run(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject obj : objs) {
			if (!entity.equals(obj.getDynamicObjectType().getName())) {
				fail(result, "数据不是" + entity + "：" + obj.getDynamicObjectType().getName());
				return result;
			}
		}
		OperateOption opt = option == null ? OperateOption.create() : option;
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (Object p : Forms.plugins(entity + ".op." + opKey)) {
			AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) p;
			plugin.initialize(type, opKey, opt, result);
			plugins.add(plugin);
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
		plugins.forEach(p -> p.onPreparePropertys(prepare));
		plugins.forEach(p -> p.onAddValidators(validators));

		ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
		for (int i = 0; i < objs.length; i++) {
			extended[i] = new ExtendedDataEntity(objs[i], i);
		}
		// one transaction: a refusal or an exception puts back everything written during the operation
		Map<String, Map<Long, DynamicObject>> transaction = Store.snapshot();
		// what each object was stored as when the operation began: the operation writes what it changed since
		Map<DynamicObject, DynamicObject> start = new IdentityHashMap<>();
		for (DynamicObject obj : objs) {
			start.put(obj, Store.find(entity, obj.getPkValue()));
		}
		try {
			Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
			// Only the validators that plug-ins add in onAddValidators run here, whereas the host
			// also runs the operation's own configured validators, such as required-field and
			// status checks.
			for (AbstractValidator v : validators.getValidators()) {
				v.initialize(entity, opKey, opt, extended);
				v.validate();
				for (Object[] m : v.getMessages()) {
					OperateErrorInfo info = (OperateErrorInfo) m[1];
					result.getAllErrorInfo().add(info);
					if (!"Warning".equals(info.getLevel())) {
						failed.add(((ExtendedDataEntity) m[0]).getDataEntity());
					}
				}
			}
			List<DynamicObject> passed = new ArrayList<>();
			for (DynamicObject obj : objs) {
				if (!failed.contains(obj)) {
					passed.add(obj);
				}
			}
			if (!failed.isEmpty()) {
				fail(result, null);
			}
			if (passed.isEmpty()) {
				return result;
			}
			DynamicObject[] batch = passed.toArray(new DynamicObject[0]);
			BeforeOperationArgs args = new BeforeOperationArgs(opKey, batch);
			for (AbstractOperationServicePlugIn p : plugins) {
				p.beforeExecuteOperationTransaction(args);
			}
			if (args.isCancel()) {
				Store.restore(transaction);
				fail(result, args.getCancelMessage());
				return result;
			}
			// The host also calls beginOperationTransaction on the plug-ins before its own effect,
			// and rollbackOperation when the transaction fails, but this stub calls neither.
			effect(opKey, entity, batch, start);
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, batch);
			plugins.forEach(p -> p.endOperationTransaction(end));
			// afterExecuteOperationTransaction still runs inside the try here, so an exception
			// from it restores the snapshot and fails the result, whereas in the host it runs
			// after the transaction has committed and its failure does not undo the writes.
			AfterOperationArgs after = new AfterOperationArgs(opKey, batch);
			for (AbstractOperationServicePlugIn p : plugins) {
				p.afterExecuteOperationTransaction(after);
			}
			for (DynamicObject obj : batch) {
				result.getSuccessPkIds().add(obj.getPkValue());
			}
		} catch (RuntimeException e) {
			if (!(e instanceof KDBizException)) {
				e.printStackTrace();
			}
			Store.restore(transaction);
			fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return result;
	}

	private static void fail(OperationResult result, String message) {
		result.setSuccess(false);
		if (message != null) {
			result.getAllErrorInfo().add(new OperateErrorInfo(null, "Error", message));
		}
		StringBuilder text = new StringBuilder();
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			text.append(text.length() == 0 ? "" : "\n").append(info.getMessage());
		}
		result.setMessage(text.toString());
	}

	/** What the host itself does for an operation: the status, numbering, and persisting what changed (or deleting). */
	private static void effect(String opKey, String entity, DynamicObject[] objs, Map<DynamicObject, DynamicObject> start) {
		String status = Forms.statusField(entity);
		for (DynamicObject obj : objs) {
			switch (opKey) {
			case "delete":
				Store.delete(entity, obj.getPkValue());
				continue;
			case "save":
				if (obj.getString(status).isEmpty()) {
					obj.set(status, "A");
				}
				if (obj.get("createtime") == null) {
					obj.set("createtime", new java.util.Date());
				}
				break;
			case "submit":
				obj.set(status, "B");
				break;
			case "audit":
				obj.set(status, "C");
				break;
			case "unsubmit":
			case "unaudit":
				obj.set(status, "A");
				break;
			case "enable":
				obj.set("enable", "1");
				break;
			case "disable":
				obj.set("enable", "0");
				break;
			default:
				break;
			}
			if (obj.getString("billno").isEmpty()) {
				CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule(entity, obj, null);
				if (rule != null) {
					obj.set("billno", CodeRuleServiceHelper.getNumber(rule, obj));
				}
			}
			Store.saveChanges(start.get(obj), obj);
		}
	}
}
