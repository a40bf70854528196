// Stand-in for the host platform: options of a property tree.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
	private boolean includeEntryEntityAsKeyPrefix;

	public boolean isIncludeEntryEntityAsKeyPrefix() {
		return includeEntryEntityAsKeyPrefix;
	}

	public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
		this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
	}
}
