/*
 * Configures cell merging for a sales contract execution report so that rows of the same contract
 * share merged cells. setMergeColums declares which columns may merge. packageData is called for
 * each cell and keeps the last seen contract bill number in the page cache under
 * "srstatusa_prevalue". When the bill-number cell of a row differs from that cached value, it
 * marks every merge column as not mergeable for that row, so merged blocks stop at a contract
 * boundary.
 */
package yem.shmjs.common.bill.form;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * @Description 销售合同执行情况表
 */
public class SalecutionstatusFormPlugin extends AbstractReportFormPlugin {

    //合并行
    @Override
    public void setMergeColums(List<String> mergeColums) {
        // This list must stay identical to the no-merge list in packageData; a column present here
        // but missing there would stay merged across two different contracts.
        mergeColums.add("uav6_org");
        mergeColums.add("uav6_dept");
        mergeColums.add("uav6_material");
        mergeColums.add("uav6_strategyreport");
        mergeColums.add("uav6_businesstype");
        mergeColums.add("uav6_contractdate");
        mergeColums.add("uav6_agreenum");
        mergeColums.add("uav6_contractbillno");
        mergeColums.add("uav6_contractno");
        mergeColums.add("uav6_warbenchprice");
        mergeColums.add("uav6_customer");
        mergeColums.add("uav6_pricingtype");
        mergeColums.add("uav6_contractqty");
        mergeColums.add("uav6_contractprice");
        mergeColums.add("uav6_contractamt");
        mergeColums.add("uav6_contware");
        mergeColums.add("uav6_settamt");
        mergeColums.add("uav6_settqty");
        mergeColums.add("uav6_settprice");
        mergeColums.add("uav6_payamt");
        mergeColums.add("uav6_warehouseqty");
        mergeColums.add("uav6_ticketqty");
        mergeColums.add("uav6_ticketamt");
        mergeColums.add("uav6_invoicedate");
        mergeColums.add("uav6_invoicenum");
        mergeColums.add("uav6_depositamt");
        mergeColums.add("uav6_prcontract");
        mergeColums.add("uav6_yem_contractno");
        mergeColums.add("uav6_costperunit");
        mergeColums.add("uav6_corrquantity");

        super.setMergeColums(mergeColums);
    }

    //合并行
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // The event source is the column currently being packaged, so the column key tells which
        // cell of the row this call is for.
        ReportColumn c = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = c.getFieldKey();//列标识
         // Only the bill-number column drives the decision. Other columns pass straight to the
         // default handling and are merged or split by the keys set here.
         if (fieldKey.equals("uav6_contractbillno")) {//按照单据编号字段进行解析，不同的不合并，相同的就合并
            String formatValue = packageDataEvent.getFormatValue().toString();
            // The page cache holds the value from the previously packaged row, so the comparison
            // depends on rows being packaged in display order.
            String pre_contractbillno = this.getPageCache().get("srstatusa_prevalue");//获取上一个合同单号

             //上一个合同单号存在时才判断是否取消合并
             if (pre_contractbillno != null && !pre_contractbillno.isEmpty()) {
                // Example: bill numbers A, A, B: the second A equals the cached A and may merge; B
                // differs from A, so every listed column starts a new block at that row.
                if (!pre_contractbillno.equals(formatValue)) {//合同单号不同的情况才做干预的操作

                packageDataEvent.getNoMergeKey().add("uav6_org");
                packageDataEvent.getNoMergeKey().add("uav6_dept");
                packageDataEvent.getNoMergeKey().add("uav6_material");
                packageDataEvent.getNoMergeKey().add("uav6_strategyreport");
                packageDataEvent.getNoMergeKey().add("uav6_businesstype");
                packageDataEvent.getNoMergeKey().add("uav6_contractdate");
                packageDataEvent.getNoMergeKey().add("uav6_agreenum");
                packageDataEvent.getNoMergeKey().add("uav6_contractbillno");
                packageDataEvent.getNoMergeKey().add("uav6_contractno");
                packageDataEvent.getNoMergeKey().add("uav6_warbenchprice");
                packageDataEvent.getNoMergeKey().add("uav6_customer");
                packageDataEvent.getNoMergeKey().add("uav6_pricingtype");
                packageDataEvent.getNoMergeKey().add("uav6_contractqty");
                packageDataEvent.getNoMergeKey().add("uav6_contractprice");
                packageDataEvent.getNoMergeKey().add("uav6_contractamt");
                packageDataEvent.getNoMergeKey().add("uav6_contware");
                packageDataEvent.getNoMergeKey().add("uav6_settamt");
                packageDataEvent.getNoMergeKey().add("uav6_settqty");
                packageDataEvent.getNoMergeKey().add("uav6_settprice");
                packageDataEvent.getNoMergeKey().add("uav6_payamt");
                packageDataEvent.getNoMergeKey().add("uav6_warehouseqty");
                packageDataEvent.getNoMergeKey().add("uav6_ticketqty");
                packageDataEvent.getNoMergeKey().add("uav6_ticketamt");
                packageDataEvent.getNoMergeKey().add("uav6_invoicedate");
                packageDataEvent.getNoMergeKey().add("uav6_invoicenum");
                packageDataEvent.getNoMergeKey().add("uav6_depositamt");
                packageDataEvent.getNoMergeKey().add("uav6_prcontract");
                packageDataEvent.getNoMergeKey().add("uav6_yem_contractno");
                packageDataEvent.getNoMergeKey().add("uav6_costperunit");
                packageDataEvent.getNoMergeKey().add("uav6_corrquantity");
            }
                }
             // Stored after the comparison, so the next row is compared with this one rather than
             // with itself.
             this.getPageCache().put("srstatusa_prevalue",formatValue);//获取每一个单号都放到上一个pagecache里面去
        }
        super.packageData(packageDataEvent);
    }


}
