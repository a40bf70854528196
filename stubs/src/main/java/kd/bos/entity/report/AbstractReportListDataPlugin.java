// Stand-in for the host platform: the base of report data plug-ins.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
