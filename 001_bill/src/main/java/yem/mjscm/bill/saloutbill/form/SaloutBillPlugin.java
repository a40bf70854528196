/*
 * A bill form plugin for the sales outbound bill. It keeps entry-row amounts, unit prices and
 * uninvoiced amounts in step as quantities and amounts change, and it refreshes the exchange rate
 * when currency or rate inputs change. After the wlmx_htstsl operation it opens the
 * uav6_im_qtycallback modal, whose OK writes actual quantities back into this bill. The quantity
 * handler sets amount and amountandtax, and those fields have their own cases below for
 * recomputing prices and uninvoiced amounts.
 */
package yem.mjscm.bill.saloutbill.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;

import yem.base.common.utils.YEM;

/**
 * @description:  销售出库-表单插件
 */
public class SaloutBillPlugin extends AbstractBillPlugIn {

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        switch (e.getProperty().getName()) {
            case ("qty"):
            case ("uav6_actualqty"): {
                // Editing either the system quantity or the actual quantity recomputes the row's
                // amounts from whichever quantity is in effect.
                calculateInvoicesdueqtyAmountandtax(e, model);
                break;
            }
            case ("amountandtax"): {
                calculatePriceandtax(e, model);
                calculateUninvoicedtaxamt(e, model);
                break;
            }
            case ("amount"): {
                calculatePrice(e, model);
                break;
            }
            case ("taxamount"): {
                calculateUninvoicedtaxamt(e, model);
                break;
            }
            case ("currency"):
            case ("settlecurrency"):
            case ("exratetable"):
            case ("exratedate"):
            case ("quotation"): {
                // The rate is looked up from the rate table, source currency, settlement currency
                // and rate date. It is stored in uav6_exchangerate, whose own case copies it into
                // exchangerate when that change fires.
                BigDecimal exchangeRate = YEM.getExchangeRate(model.getValue("exratetable")
                        , model.getValue("currency")
                        , model.getValue("settlecurrency")
                        , (Date) model.getValue("exratedate"));
                model.setValue("uav6_exchangerate", exchangeRate);
                break;
            }

            case ("uav6_exchangerate"): {
                model.setValue("exchangerate", (BigDecimal) model.getValue("uav6_exchangerate"));
                break;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            // This runs only after the operation has finished. No custom parameters are passed,
            // and the dialog's close callback is tagged with the operation key.
            case "wlmx_htstsl": {
                this.dialogBox("uav6_im_qtycallback",
                        "wlmx_htstsl", null);
                break;
            }
        }
    }


    /**
     * 用于计算出 物料明细的  付款金额、不含税金额、待开票数量、含税本位币金额、未开票含税本币金额
     */
    private static void calculateInvoicesdueqtyAmountandtax(PropertyChangedArgs e, IDataModel model) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject billRow = model.getEntryRowEntity("billentry", rowIndex);
        BigDecimal uav6_actualqty = billRow.getBigDecimal("uav6_actualqty");  //结算数量
        BigDecimal qty = billRow.getBigDecimal("qty");
        BigDecimal uav6_billableprice = billRow.getBigDecimal("uav6_billableprice"); //	结算含税价(合同含税)
        BigDecimal uav6_billableuntaxprice = billRow.getBigDecimal("uav6_billableuntaxprice"); //结算价(合同不含税价)

        // The actual quantity takes priority unless it is null or zero, in which case the system
        // quantity is used. Example: qty 10, actual 0, untaxed price 5 and taxed price 5.65 give a
        // due quantity of 10, amount 50 and amountandtax 56.5. With actual 8, they give 8, 40 and
        // 45.2.
        if (uav6_actualqty == null || uav6_actualqty.compareTo(BigDecimal.ZERO) == 0) {
            model.setValue("uav6_invoicesdueqty", qty, rowIndex);
            model.setValue("amount", qty.multiply(uav6_billableuntaxprice), rowIndex);
            model.setValue("amountandtax", qty.multiply(uav6_billableprice), rowIndex);
            BigDecimal taxrate = (BigDecimal) model.getValue("taxrate", rowIndex);
            // The uninvoiced amounts are filled in only when the row's tax rate is zero.
            if (taxrate.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("uav6_uninvoicedintaxamt", qty.multiply(uav6_billableprice), rowIndex);
                model.setValue("uav6_uninvoiceduntaxamt", qty.multiply(uav6_billableuntaxprice), rowIndex);
            }
        } else {
            model.setValue("uav6_invoicesdueqty", uav6_actualqty, rowIndex);
            model.setValue("amount", uav6_actualqty.multiply(uav6_billableuntaxprice), rowIndex);
            model.setValue("amountandtax", uav6_actualqty.multiply(uav6_billableprice), rowIndex);
            BigDecimal taxrate = (BigDecimal) model.getValue("taxrate", rowIndex);
            // On this branch, only the tax-inclusive uninvoiced amount is set for a zero tax rate.
            if (taxrate.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("uav6_uninvoicedintaxamt", uav6_actualqty.multiply(uav6_billableprice), rowIndex);
            }
        }
    }

    /**
     * 计算含税单价
     */
    private void calculatePriceandtax(PropertyChangedArgs e, IDataModel model) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject billRow = model.getEntryRowEntity("billentry", rowIndex);
        BigDecimal amountandtax = billRow.getBigDecimal("amountandtax");
        BigDecimal qty = billRow.getBigDecimal("qty");
        // Wrapping the write in beginInit/endInit keeps setting priceandtax from raising further
        // change handling.
        model.beginInit();
        // A zero quantity gives a price of 0, which avoids division by zero. Example: amountandtax
        // 56.5 over qty 10 gives 5.6500000000, at 10 decimal places rounded half-up.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            model.setValue("priceandtax", BigDecimal.ZERO, rowIndex);
        } else {
            model.setValue("priceandtax", amountandtax.divide(qty, 10, RoundingMode.HALF_UP), rowIndex);
        }
        model.endInit();
    }

    /**
     * 计算不含税单价、未开票不含税金额
     */
    private void calculatePrice(PropertyChangedArgs e, IDataModel model) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject billRow = model.getEntryRowEntity("billentry", rowIndex);
        BigDecimal amount = billRow.getBigDecimal("amount");
        BigDecimal qty = billRow.getBigDecimal("qty");

        // The same zero guard and 10-place half-up division apply here. For example, amount 50
        // over qty 10 gives a price of 5.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            model.setValue("price", BigDecimal.ZERO, rowIndex);
        } else {
            model.setValue("price", amount.divide(qty, 10, RoundingMode.HALF_UP), rowIndex);
        }

        BigDecimal invoiceduntaxamt = billRow.getBigDecimal("uav6_invoiceduntaxamt"); // 开票不含税金额
        // Example: an amount of 50 with 20 already invoiced leaves 30 uninvoiced.
        model.setValue("uav6_uninvoiceduntaxamt", amount.subtract(invoiceduntaxamt), rowIndex); // 未开不含税金额=不含税金额-开票不含税金额
    }

    /**
     * 计算 未开票含税本币金额
     */
    private void calculateUninvoicedtaxamt(PropertyChangedArgs e, IDataModel model) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject billRow = model.getEntryRowEntity("billentry", rowIndex);
        BigDecimal taxamount = billRow.getBigDecimal("taxamount"); // 含税本位币金额
        BigDecimal uav6_invoicedtaxamt = billRow.getBigDecimal("uav6_invoicedtaxamt"); // 开票含税本币金额
        // Example: a taxamount of 113 with 50 already invoiced leaves 63 uninvoiced.
        model.setValue("uav6_uninvoicedtaxamt", taxamount.subtract(uav6_invoicedtaxamt), rowIndex);//未开票含税本币金额
    }

    /**
     * 对话框
     */
    private void dialogBox(String dynamicForm, String actionId, Map<String, Object> map) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opening the form in ADDNEW status makes it run afterCreateNewData, which copies this
        // bill's rows into the dialog. Modal display keeps this bill waiting until the dialog
        // closes.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(dynamicForm);
        formShowParameter.setCustomParams(map);
        // The callback is bound to this plugin with actionId, so the close event can be identified
        // by that key.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

}
