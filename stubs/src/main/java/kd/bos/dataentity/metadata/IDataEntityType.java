// Stand-in for the host platform: an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	LocaleString getDisplayName();

	DataEntityPropertyCollection getProperties();
}
