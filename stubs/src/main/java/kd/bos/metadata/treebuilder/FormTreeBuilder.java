// Stand-in for the host platform: builds the property tree of an entity.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	/** The entity, its header fields, and its entries with their fields. */
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(type.getName(), type.getDisplayName().getLocaleValue());
		for (IDataEntityProperty p : type.getProperties()) {
			TreeNode node = new TreeNode(p.getName(), p.getDisplayName().getLocaleValue());
			root.addChild(node);
			if (p instanceof EntryProp) {
				for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
					String key = option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." + f.getName() : f.getName();
					node.addChild(new TreeNode(key, f.getDisplayName().getLocaleValue()));
				}
			}
		}
		return root;
	}
}
