// Stand-in for the host platform: numbering rules, one per entity: prefix + 4-digit counter.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static final Map<String, String> PREFIXES = new ConcurrentHashMap<>();
	private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

	private CodeRuleServiceHelper() {
	}

	/** Registers (or replaces) the entity's rule; its counter starts again at 1. */
	public static void register(String entity, String prefix) {
		PREFIXES.put(entity, prefix);
		COUNTERS.put(entity, new AtomicInteger());
	}

	/** The entity's rule, or null when none is registered. */
	public static CodeRuleInfo getCodeRule(String entity, DynamicObject bill, String org) {
		String prefix = PREFIXES.get(entity);
		return prefix == null ? null : new CodeRuleInfo(entity, prefix);
	}

	/** The next number; it is also stored in the rule. */
	public static String getNumber(CodeRuleInfo rule, DynamicObject bill) {
		AtomicInteger counter = COUNTERS.computeIfAbsent(rule.getEntity(), k -> new AtomicInteger());
		String number = rule.getPrefix() + String.format("%04d", counter.incrementAndGet());
		rule.setNumber(number);
		return number;
	}
}
