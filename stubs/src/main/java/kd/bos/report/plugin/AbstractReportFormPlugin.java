// Stand-in for the host platform: the base of report form plug-ins.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

	/** The columns whose equal neighbouring cells merge. */
	public void setMergeColums(List<String> mergeColums) {
	}

	/** Called per cell as the grid is filled. */
	public void packageData(PackageDataEvent packageDataEvent) {
	}
}
