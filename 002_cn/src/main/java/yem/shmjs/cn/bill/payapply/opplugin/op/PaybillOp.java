/*
 * Keeps the uav6_recpaidtotalmargin total on purchase contracts and sales orders in step with
 * payment bills being audited or unaudited. For each bill it sums entry e_payableamt per
 * referenced document number. Rows go into receivableamt_p for purchase contracts when the nature
 * type number is BD-0008, and into receivableamt_s for sales orders when it is BD-0004. Audit
 * subtracts each sum from the matching document in status C and saves it, and unaudit adds the
 * same sum back, so an audit followed by an unaudit leaves the total where it began.
 */
package yem.shmjs.cn.bill.payapply.opplugin.op;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PaybillOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the nature type, the entry collection and its contract, sales order and payable
        // fields, so beforeExecuteOperationTransaction can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("yem_naturetype");
        fieldKeys.add("entry");
        //销售拆单字段
        fieldKeys.add("yem_salebillno");
        //采购合同字段
        fieldKeys.add("yem_purbillno");
        //付款单分录应付金额
        fieldKeys.add("e_payableamt");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        String operationKey = e.getOperationKey();

        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject yem_naturetype = dataEntity.getDynamicObject("yem_naturetype");

            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");

            // Both maps are keyed by the referenced document's number, which is also the billno
            // used to find that document below.
            HashMap<String, BigDecimal> receivableamt_p = new HashMap<String, BigDecimal>();
            HashMap<String, BigDecimal> receivableamt_s = new HashMap<String, BigDecimal>();

            // Without a nature type both maps stay empty, and neither audit nor unaudit touches
            // anything.
            if(yem_naturetype!=null){
                for (DynamicObject entryRow : entry) {
                    DynamicObject yem_purbillno = entryRow.getDynamicObject("yem_purbillno");
                    DynamicObject yem_salebillno = entryRow.getDynamicObject("yem_salebillno");

                    String naturetype = yem_naturetype.getString("number");

                    // A row counts toward a purchase contract only on BD-0008 bills, and only if
                    // it references one. A single bill's nature type sends its rows to at most one
                    // of the two maps.
                    if (yem_purbillno != null && "BD-0008".equals(naturetype)){

                        String billno = yem_purbillno.getString("number");

                        // Rows for the same number add up, so 100 and 50 on contract P1 give P1 →
                        // 150.
                        if (receivableamt_p.containsKey(billno)){
                            receivableamt_p.put(billno,receivableamt_p.get(billno).add(entryRow.getBigDecimal("e_payableamt")));
                        }else {
                            receivableamt_p.put(billno,entryRow.getBigDecimal("e_payableamt"));
                        }

                    }

                    if ((yem_salebillno != null) && "BD-0004".equals(naturetype)){

                        String billno = yem_salebillno.getString("number");

                        if (receivableamt_s.containsKey(billno)){
                            receivableamt_s.put(billno,receivableamt_s.get(billno).add(entryRow.getBigDecimal("e_payableamt")));
                        }else {
                            receivableamt_s.put(billno,entryRow.getBigDecimal("e_payableamt"));
                        }

                    }

                }

            }

            // Operation keys other than audit and unaudit leave all documents untouched.
            switch (operationKey) {
                case "audit":

                    if(receivableamt_p.size()>0){

                        for (String key : receivableamt_p.keySet()) {

                            BigDecimal value = receivableamt_p.get(key);

                            // Selects only uav6_recpaidtotalmargin and matches billno to the
                            // collected number with billstatus C.
                            DynamicObject[] yem_cnb_purcontract = BusinessDataServiceHelper.load("yem_cnb_purcontract"
                                    , "uav6_recpaidtotalmargin"
                                    , new QFilter[]{new QFilter("billno", "=", key).and("billstatus", "=", "C")});

                            // When no such document exists, the sum is skipped. When several
                            // match, only the first one is changed and saved.
                            if(yem_cnb_purcontract.length>0){
                                // With a stored total of 1000 and a summed 150, audit writes back
                                // 850.
                                yem_cnb_purcontract[0].set("uav6_recpaidtotalmargin"
                                        ,yem_cnb_purcontract[0].getBigDecimal("uav6_recpaidtotalmargin").subtract(value));
                                SaveServiceHelper.update(yem_cnb_purcontract[0]);
                            }

                        }

                    }

                    if (receivableamt_s.size()>0){

                        for (String key : receivableamt_s.keySet()) {

                            BigDecimal value = receivableamt_s.get(key);

                            // Same lookup, change and save as the purchase branch, applied to
                            // yem_cnb_salorder.
                            DynamicObject[] yem_cnb_salorder = BusinessDataServiceHelper.load("yem_cnb_salorder"
                                    , "uav6_recpaidtotalmargin"
                                    , new QFilter[]{new QFilter("billno", "=", key).and("billstatus", "=", "C")});

                            if(yem_cnb_salorder.length>0){
                                yem_cnb_salorder[0].set("uav6_recpaidtotalmargin"
                                        ,yem_cnb_salorder[0].getBigDecimal("uav6_recpaidtotalmargin").subtract(value));
                                SaveServiceHelper.update(yem_cnb_salorder[0]);
                            }

                        }

                    }

                    break;

                case "unaudit":

                    if(receivableamt_p.size()>0){

                        for (String key : receivableamt_p.keySet()) {

                            BigDecimal value = receivableamt_p.get(key);

                            DynamicObject[] yem_cnb_purcontract = BusinessDataServiceHelper.load("yem_cnb_purcontract"
                                    , "uav6_recpaidtotalmargin"
                                    , new QFilter[]{new QFilter("billno", "=", key).and("billstatus", "=", "C")});

                            if(yem_cnb_purcontract.length>0){
                                // Adds back what audit subtracted, so 850 plus 150 restores 1000,
                                // provided the bill's rows and the document's status are unchanged
                                // since audit.
                                yem_cnb_purcontract[0].set("uav6_recpaidtotalmargin"
                                        ,yem_cnb_purcontract[0].getBigDecimal("uav6_recpaidtotalmargin").add(value));
                                SaveServiceHelper.update(yem_cnb_purcontract[0]);
                            }

                        }

                    }

                    if (receivableamt_s.size()>0){

                        for (String key : receivableamt_s.keySet()) {

                            BigDecimal value = receivableamt_s.get(key);

                            // Reverses the sales order change from audit the same way.
                            DynamicObject[] yem_cnb_salorder= BusinessDataServiceHelper.load("yem_cnb_salorder"
                                    , "uav6_recpaidtotalmargin"
                                    , new QFilter[]{new QFilter("billno", "=", key).and("billstatus", "=", "C")});

                            if(yem_cnb_salorder.length>0){
                                yem_cnb_salorder[0].set("uav6_recpaidtotalmargin"
                                        ,yem_cnb_salorder[0].getBigDecimal("uav6_recpaidtotalmargin").add(value));
                                SaveServiceHelper.update(yem_cnb_salorder[0]);
                            }

                        }

                    }
                    break;
            }

        }

    }
}
