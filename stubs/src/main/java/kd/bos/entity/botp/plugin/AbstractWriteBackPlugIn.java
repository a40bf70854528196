// Stand-in for the host platform: the base of write-back plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;

public class AbstractWriteBackPlugIn {

	public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
	}
}
