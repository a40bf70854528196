/*
 * Keeps margin totals and credit lines in step with a receipt document's audit, unaudit and
 * occupy-or-release operations. Before each operation's transaction, receivable amounts of the
 * entry rows are summed per linked purchase contract or sale order and added to, or taken from,
 * that document's received margin total. Then, if the settler has a credit line, the receivable
 * sum of selected nature types releases or consumes credit through CreditapplyforUtils, on type
 * "A" for customers and "B" for suppliers. A validator added for unaudit reports documents whose
 * remaining credit is below that sum.
 */
package yem.shmjs.cn.bill.recbill.op;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

public class RecbillOp extends AbstractOperationServicePlugIn {
    /**
     * Adds every field the operation and the validator read, including the entry rows and their
     * references, so they are present on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("payertype");
        fieldKeys.add("e_receivableamt");
        fieldKeys.add("yem_settler");
        fieldKeys.add("currency");
        fieldKeys.add("bizdate");
        fieldKeys.add("entry");
        fieldKeys.add("yem_naturetype_e");
        fieldKeys.add("yem_purbillno");
        fieldKeys.add("yem_salebillno");
    }

    /**
     * For each document the margin updates run first and the credit step second; a KDBizException
     * thrown in the credit step stops the operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            // Keys are bill numbers of the linked purchase contracts (_p) and sale orders (_s),
            // and values are summed receivable amounts.
            HashMap<String,BigDecimal> receivableamt_p = new HashMap<>();
            HashMap<String,BigDecimal> receivableamt_s = new HashMap<>();
            for (DynamicObject entryRow : entry) {
                DynamicObject yem_naturetype_e = entryRow.getDynamicObject("yem_naturetype_e");
                DynamicObject yem_purbillno = entryRow.getDynamicObject("yem_purbillno");
                DynamicObject yem_salebillno = entryRow.getDynamicObject("yem_salebillno");
                if(yem_naturetype_e!=null){
                    String naturetype_e = yem_naturetype_e.getString("number");
                    // Only BD-0005 rows that name a purchase contract count here, and only BD-0006
                    // rows that name a sale order count below; a row with no nature counts for
                    // neither. Two rows of 40 and 60 on contract number X give X → 100.
                    if(yem_purbillno!=null&&"BD-0005".equals(naturetype_e)){
                        String billno = yem_purbillno.getString("number");
                        if(receivableamt_p.containsKey(billno)){
                            receivableamt_p.put(billno,receivableamt_p.get(billno).add(entryRow.getBigDecimal("e_receivableamt")));
                        }else{
                            receivableamt_p.put(billno,entryRow.getBigDecimal("e_receivableamt"));
                        }
                    }
                    if(yem_salebillno!=null&&"BD-0006".equals(naturetype_e)){
                        String billno = yem_salebillno.getString("number");
                        if(receivableamt_s.containsKey(billno)){
                            receivableamt_s.put(billno,receivableamt_s.get(billno).add(entryRow.getBigDecimal("e_receivableamt")));
                        }else{
                            receivableamt_s.put(billno,entryRow.getBigDecimal("e_receivableamt"));
                        }
                    }
                }
            }
            // Other operation keys, occupyorrelease among them, skip the margin update.
            switch (operationKey) {
                case "audit":
                    if(receivableamt_p.size()>0){
                        for (String key : receivableamt_p.keySet()) {
                            BigDecimal value = receivableamt_p.get(key);
                            // Only an audited contract (status C) with that number is loaded, and
                            // only the first match is changed; if none is found the amount is
                            // dropped without an error.
                            DynamicObject[] yem_cnb_purcontract = BusinessDataServiceHelper.load("yem_cnb_purcontract","uav6_recpaidtotalmargin",new QFilter[]{
                                    new QFilter("billno", QCP.equals,key).and("billstatus",QCP.equals,"C")
                            });
                            if(yem_cnb_purcontract.length>0){
                                yem_cnb_purcontract[0].set("uav6_recpaidtotalmargin",yem_cnb_purcontract[0].getBigDecimal("uav6_recpaidtotalmargin").add(value));
                                SaveServiceHelper.update(yem_cnb_purcontract[0]);
                            }
                        }
                    }
                    if(receivableamt_s.size()>0){
                        for (String key : receivableamt_s.keySet()) {
                            BigDecimal value = receivableamt_s.get(key);
                            DynamicObject[] yem_cnb_salorder = BusinessDataServiceHelper.load("yem_cnb_salorder","uav6_recpaidtotalmargin",new QFilter[]{
                                    new QFilter("billno", QCP.equals,key).and("billstatus",QCP.equals,"C")
                            });
                            if(yem_cnb_salorder.length>0){
                                yem_cnb_salorder[0].set("uav6_recpaidtotalmargin",yem_cnb_salorder[0].getBigDecimal("uav6_recpaidtotalmargin").add(value));
                                SaveServiceHelper.update(yem_cnb_salorder[0]);
                            }
                        }
                    }
                    break;
                // Mirrors the audit branch, subtracting the same per-bill sums from the margin
                // totals.
                case "unaudit":
                    if(receivableamt_p.size()>0){
                        for (String key : receivableamt_p.keySet()) {
                            BigDecimal value = receivableamt_p.get(key);
                            DynamicObject[] yem_cnb_purcontract = BusinessDataServiceHelper.load("yem_cnb_purcontract","uav6_recpaidtotalmargin",new QFilter[]{
                                    new QFilter("billno", QCP.equals,key).and("billstatus",QCP.equals,"C")
                            });
                            if(yem_cnb_purcontract.length>0){
                                yem_cnb_purcontract[0].set("uav6_recpaidtotalmargin",yem_cnb_purcontract[0].getBigDecimal("uav6_recpaidtotalmargin").subtract(value));
                                SaveServiceHelper.update(yem_cnb_purcontract[0]);
                            }
                        }
                    }
                    if(receivableamt_s.size()>0){
                        for (String key : receivableamt_s.keySet()) {
                            BigDecimal value = receivableamt_s.get(key);
                            DynamicObject[] yem_cnb_salorder = BusinessDataServiceHelper.load("yem_cnb_salorder","uav6_recpaidtotalmargin",new QFilter[]{
                                    new QFilter("billno", QCP.equals,key).and("billstatus",QCP.equals,"C")
                            });
                            if(yem_cnb_salorder.length>0){
                                yem_cnb_salorder[0].set("uav6_recpaidtotalmargin",yem_cnb_salorder[0].getBigDecimal("uav6_recpaidtotalmargin").subtract(value));
                                SaveServiceHelper.update(yem_cnb_salorder[0]);
                            }
                        }
                    }
                    break;
            }
            // The credit step below runs for every operation key, but only audit, unaudit and
            // occupyorrelease act on it.
            Long pkValue = (Long) dataEntity.getPkValue();
            String billstatus = dataEntity.getString("billstatus");
            String payertype = dataEntity.getString("payertype");
            DynamicObject yem_settler = dataEntity.getDynamicObject("yem_settler");
            DynamicObject paycurrency = dataEntity.getDynamicObject("currency");
            // Any payer type other than bd_customer is checked against type B, but only
            // bd_supplier has a branch below, so other payer types change no credit.
            boolean hasCreditLine;
            if ("bd_customer".equals(payertype)) {
                hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(yem_settler, "A");
            } else {
                hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(yem_settler, "B");
            }
            // Credit is touched only when this sum is above zero, so a document with no rows of
            // the counted natures leaves credit as it is.
            BigDecimal asstactAmt = getAsstactAmt(dataEntity);
            if (hasCreditLine && asstactAmt.compareTo(BigDecimal.ZERO) > 0) {
                if ("bd_customer".equals(payertype)) {
                    switch (operationKey) {
                        // Audit releases the credit this receipt covers and unaudit consumes it
                        // again, each reversing the other.
                        case "audit":
                            CreditapplyforUtils.releases(dataEntity, yem_settler, null, asstactAmt, paycurrency);
                            break;
                        case "unaudit":
                            CreditapplyforUtils.consumes(dataEntity, "A", yem_settler, paycurrency, asstactAmt);
                            break;
						 case "occupyorrelease"
								 :
							boolean canOccupy = CreditapplyforUtils.IsitGenerateds(pkValue, yem_settler, null, "A");
							boolean canRelease = CreditapplyforUtils.IsitGenerateds(pkValue, yem_settler, null, "B");
							// Remaining customer credit, compared before consuming so that a
							// shortfall raises an error instead of consuming more than is left.
							BigDecimal amt=CreditapplyforUtils.quireRemainLiness("A", yem_settler,paycurrency);
							 // Status C or D with canRelease set releases credit, and any status other
							 // than C with canOccupy set consumes it. For status D both branches run.
							 if ( ("C".equals(billstatus)||"D".equals(billstatus)) && canRelease ) {
								 CreditapplyforUtils.releases(dataEntity, yem_settler, null,asstactAmt,paycurrency);
							 }
							 if ( !("C".equals(billstatus)) && canOccupy ) {
								 // Remaining 500 against a sum of 800 throws and aborts the
								 // operation; remaining 800 passes and consumes.
								 if (amt.compareTo(asstactAmt)<0) {
									 throw new KDBizException("客商为"+yem_settler.getString("name")+"的授信额度不足，请检查!");
								 }
								 CreditapplyforUtils.consumes(dataEntity, "A", yem_settler, paycurrency, asstactAmt);

							 }
							 break;


                    }
                }
                if ("bd_supplier".equals(payertype)) {
                    switch (operationKey) {
                        case "audit":
                            CreditapplyforUtils.releases(dataEntity, null, yem_settler, asstactAmt, paycurrency);
                            break;
                        case "unaudit":
                            CreditapplyforUtils.consumes(dataEntity, "B", yem_settler, paycurrency, asstactAmt);
                            break;
						// Same rules as the customer branch, with the settler passed as supplier
						// and credit type B for the remaining line and the consume.
						case "occupyorrelease"
								:
							boolean canOccupy = CreditapplyforUtils.IsitGenerateds(pkValue, null, yem_settler, "A");
							boolean canRelease = CreditapplyforUtils.IsitGenerateds(pkValue, null, yem_settler, "B");
							BigDecimal amt=CreditapplyforUtils.quireRemainLiness("B", yem_settler,paycurrency);
							if ( ("C".equals(billstatus)||"D".equals(billstatus)) && canRelease ) {
								CreditapplyforUtils.releases(dataEntity, null, yem_settler, asstactAmt, paycurrency);
							}
							if ( !("C".equals(billstatus)) && canOccupy ) {
								if (amt.compareTo(asstactAmt)<0) {
									throw new KDBizException("客商为"+yem_settler.getString("name")+"的授信额度不足，请检查!");
								}
								CreditapplyforUtils.consumes(dataEntity, "B", yem_settler, paycurrency, asstactAmt);

							}
							break;
                    }
                }
            }
        }
    }
    /**
     * Sums e_receivableamt over rows whose nature number is one of six listed codes; rows with no
     * nature or another code are skipped. Rows of 1001 at 100, BD-0005 at 50 and another code at
     * 30 give 150, and an empty entry gives zero.
     */
    private BigDecimal getAsstactAmt(DynamicObject dataEntity) {
        BigDecimal amt = BigDecimal.ZERO;
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject entryRow : entry) {
            DynamicObject yem_naturetype_e = entryRow.getDynamicObject("yem_naturetype_e");
            if(yem_naturetype_e!=null){
                String naturetype_e = yem_naturetype_e.getString("number");
                //只累计以下性质类型的应收金额
                if("1001".equals(naturetype_e)||"BD-0010".equals(naturetype_e)||"BD-0005".equals(naturetype_e)
                        ||"BD-0006".equals(naturetype_e)||"BD-0002".equals(naturetype_e)||"BD-0004".equals(naturetype_e)){
                    BigDecimal receivableamt = entryRow.getBigDecimal("e_receivableamt");
                    amt = amt.add(receivableamt);
                }
            }
        }
        return amt;
    }
    /**
     * operateMeta is the inherited metadata of the running operation, and only unaudit gets this
     * credit check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String key = (String) operateMeta.get("key");
        if ("unaudit".equals(key)) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    // Each document that fails gets its own message naming the settler, so one
                    // shortfall does not stop the check of the rest.
                    for (ExtendedDataEntity extendedData : getDataEntities()) {
                        DynamicObject dataEntity = extendedData.getDataEntity();
                        String payertype = dataEntity.getString("payertype");
                        DynamicObject yem_settler = dataEntity.getDynamicObject("yem_settler");
                        DynamicObject paycurrency = dataEntity.getDynamicObject("currency");
                        BigDecimal asstactAmt = getAsstactAmt(dataEntity);
                        boolean hasCreditLine = false;
                        if ("bd_customer".equals(payertype)) {
                            hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(yem_settler, "A");
                        }
                        if ("bd_supplier".equals(payertype)) {
                            hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(yem_settler, "B");
                        }
                        // Payer types other than customer and supplier leave hasCreditLine false and are
                        // not checked.
                        if (hasCreditLine) {
                            BigDecimal amt = BigDecimal.ZERO;
                            if ("bd_customer".equals(payertype)) {
                                amt = CreditapplyforUtils.quireRemainLiness("A", yem_settler, paycurrency);
                            }
                            if ("bd_supplier".equals(payertype)) {
                                amt = CreditapplyforUtils.quireRemainLiness("B", yem_settler, paycurrency);
                            }
                            // Unlike the operation's credit step, this runs whatever the sum's
                            // sign: with a zero sum, only a negative remaining line adds a
                            // message.
                            if (amt.compareTo(asstactAmt) < 0) {
                                addMessage(extendedData, String.format("客商为%s的授信额度不足，请检查。", yem_settler.getString("name")));
                            }
                        }
                    }
                }
            });
        }
    }
}
