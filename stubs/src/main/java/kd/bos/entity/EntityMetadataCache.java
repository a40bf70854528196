// Stand-in for the host platform: one type per entity key.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entity) {
		return TYPES.computeIfAbsent(entity, BillEntityType::new);
	}
}
