/*
 * Rebuilds a department's daily fund-usage entry for the month of the bill's business date and
 * computes a daily interest for each day. A change of the date or the department, or the getmxxx
 * operation, clears the entry and calls init_bmzjlxd_mxxx. That method gets the opening balance
 * from the latest earlier audited bill. It also gets daily receipt and payment totals from receipt
 * and payment bills, and daily up/down rates from enabled rate records, each keyed by a yyyy-MM-dd
 * string. Each day's closing amount becomes the next day's opening amount, so the rows must be
 * built in date order.
 */
package yem.mjscm.bill.partmentfundinterst.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.BigDecimalUtils;

public class PartmentFundInterstBillPlugin  extends AbstractBillPlugIn implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Both header fields feed the query range and filters, so a change to either one rebuilds
        // the whole entry.
        switch (key) {
            case  "yem_bizdate":
                this.init_bmzjlxd_mxxx();
                break;
            case  "yem_department":
                this.init_bmzjlxd_mxxx();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch(key){
            case "getmxxx":
                this.init_bmzjlxd_mxxx();
                break;
        }
    }

    /**
     * Does nothing beyond clearing the entry until both the business date and the department are
     * filled in. With a business date of the 15th, it builds 15 rows, one for each of the 1st to
     * the 15th.
     */
    public void init_bmzjlxd_mxxx(){
        IDataModel model = this.getModel();
        // 每次触发 都应该把数据清空一遍
        model.deleteEntryData("uav6_mjscm_bmzjlxd_mxxx");
        Date yem_bizdate =  (Date)model.getValue("yem_bizdate");    //业务日期
        DynamicObject yem_department = (DynamicObject) model.getValue("yem_department");   //科室
        if(null != yem_bizdate && null != yem_department ){
            Calendar calendar_bg = Calendar.getInstance();
            calendar_bg.setTime(yem_bizdate);
            // The start of the range is midnight on the 1st of the business date's month, and the
            // end is 23:59:59 on the business date itself.
            calendar_bg.set(Calendar.DAY_OF_MONTH,1);
            calendar_bg.set(Calendar.HOUR_OF_DAY,0);
            calendar_bg.set(Calendar.MINUTE,0);
            calendar_bg.set(Calendar.SECOND,0);
            calendar_bg.set(Calendar.MILLISECOND,0);

            Calendar calendar_ed = Calendar.getInstance();
            calendar_ed.setTime(yem_bizdate);
            calendar_ed.set(Calendar.HOUR_OF_DAY,23);
            calendar_ed.set(Calendar.MINUTE,59);
            calendar_ed.set(Calendar.SECOND,59);

            //当月1号至业务日期的天数
            int days = calendar_ed.get(Calendar.DAY_OF_MONTH);

            //获取当月1号之前最近一张已审核单据最后一行的占用金额，若无则返回 0
            BigDecimal previous_occupiedamt = this.get_previous_occupiedamt(calendar_bg.getTime(),yem_department);

            // Receipts and payments are keyed by the same yyyy-MM-dd strings that the loop
            // formats, so a day with no bills simply yields zero.
            Map rec_map = this.get_cas_recbill(yem_department,calendar_bg.getTime(),calendar_ed.getTime()) ;        //科室，当月1号至业务日期的 收款单的 <日期，金额>
            Map pay_map = this.get_cas_paybill(yem_department,calendar_bg.getTime(),calendar_ed.getTime());         //科室，当月1号至业务日期的 付款单的 <日期，金额>
            // Each value in this map is itself a map holding uav6_rateup and uav6_ratedown for
            // that day.
            Map rate_map = this.get_uav6_departmentfundrate(calendar_bg,calendar_ed);  //当月1号至业务日期 每一天对应的利率  Map的 key：yyyy-MM-dd
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            BigDecimal uav6_dailyocc_s = BigDecimal.ZERO;
            for (int i = 0; i < days; i++) {
                Calendar calendar_now = Calendar.getInstance();
                calendar_now.setTime(calendar_bg.getTime());
                // Each day is derived from midnight on the 1st, so day_str lines up with the keys
                // of the three maps.
                calendar_now.set(Calendar.DAY_OF_MONTH,i+1);
                String day_str = sdf.format(calendar_now.getTime());

                // Rows are appended in day order, which makes index-1 the previous day's row.
                int index = model.createNewEntryRow("uav6_mjscm_bmzjlxd_mxxx");
                model.setValue("uav6_date",calendar_now.getTime(),index); //日期：yyyy-MM-dd

                BigDecimal uav6_bopoccmoney = BigDecimal.ZERO; //期初占用金额 当月的1号 期初金额为上一次 当月最后一个单据 占用金额  否则为 上一天的 uav6_occupiedamt
                if( i == 0 ){
                    uav6_bopoccmoney = previous_occupiedamt;
                }else{
                    // For the 2nd day onward, the opening amount is the previous row's closing
                    // amount, read back from the model.
                    uav6_bopoccmoney = BigDecimalUtils.toBigDecimal(model.getValue("uav6_occupiedamt",index-1));
                }
                model.setValue("uav6_bopoccmoney",uav6_bopoccmoney,index); //期初占用金额：****

                BigDecimal uav6_todayproceed = rec_map.containsKey(day_str) ? BigDecimalUtils.toBigDecimal(rec_map.get(day_str)) : BigDecimal.ZERO;
                model.setValue("uav6_todayproceed",uav6_todayproceed,index); //当日收款：****

                BigDecimal uav6_todaypay = pay_map.containsKey(day_str) ? BigDecimalUtils.toBigDecimal(pay_map.get(day_str)) : BigDecimal.ZERO;
                model.setValue("uav6_todaypay",uav6_todaypay,index); //当日付款：****

                // 当日占用金额 = 期初占用金额 - 当日收款 + 当日付款
                BigDecimal uav6_occupiedamt = BigDecimalUtils.sub(uav6_bopoccmoney,uav6_todayproceed,10) ;
                // Example: an opening of 1000, receipts of 300 and payments of 100 give an
                // occupied amount of 800.
                uav6_occupiedamt = BigDecimalUtils.add(uav6_occupiedamt,uav6_todaypay,10);
                model.setValue("uav6_occupiedamt",uav6_occupiedamt,index); //当日占用金额：****

                //获取当日利率
                Map rate_val_map = new HashMap();
                if(rate_map.containsKey(day_str)){
                    rate_val_map = (Map) rate_map.get(day_str);
                }

                BigDecimal uav6_rate = BigDecimal.ZERO;
                // A zero or positive occupied amount uses the up rate, and a negative one uses the
                // down rate. A day with no matching rate record gets a rate of 0, and so 0
                // interest.
                if( uav6_occupiedamt.compareTo(BigDecimal.ZERO) >= 0 ){ //>= 占用金额 大于等于 0
                    uav6_rate = rate_val_map.containsKey("uav6_rateup")? BigDecimalUtils.toBigDecimal(rate_val_map.get("uav6_rateup")):BigDecimal.ZERO;
                }else if(uav6_occupiedamt.compareTo(BigDecimal.ZERO) < 0 ){ // < 占用金额 小于 0
                    uav6_rate = rate_val_map.containsKey("uav6_ratedown")? BigDecimalUtils.toBigDecimal(rate_val_map.get("uav6_ratedown")):BigDecimal.ZERO;
                }
                model.setValue("uav6_rate",uav6_rate,index); //利率（%）：****

                // The rate is a percentage on a 360-day year. Example: 36000 × 5 = 180000, then ÷
                // 360 = 500, then ÷ 100 = 5.00, rounded to 2 places only at the last step.
                BigDecimal uav6_todayinterest = BigDecimalUtils.multiply(uav6_occupiedamt,uav6_rate,10);
                uav6_todayinterest = BigDecimalUtils.div(uav6_todayinterest,new BigDecimal("360"),10);
                uav6_todayinterest = BigDecimalUtils.div(uav6_todayinterest,BigDecimalUtils.one_handred,2);
                model.setValue("uav6_todayinterest",uav6_todayinterest,index); //当日计息：****

                // 累计占用金额，用于计算日均占用
                uav6_dailyocc_s  =  BigDecimalUtils.add(uav6_dailyocc_s,uav6_occupiedamt,10);
            }

            //日均占用 = 占用金额合计 / days （天数）保留2位数
            BigDecimal uav6_dailyocc = BigDecimalUtils.div(uav6_dailyocc_s,days,2);
            // The daily average is the sum of each day's occupied amount divided by the day count,
            // to 2 places. Example: 800 + 600 over 2 days gives 700.00.
            model.setValue("uav6_dailyocc",uav6_dailyocc); //日均占用：****
        }
    }

    /**
     * Only bills dated before the 1st of the month, in status C and for the same department,
     * count. The newest one by business date is taken. Its last entry row holds its final day's
     * occupied amount. With no such bill, or a bill with an empty entry, the result is zero.
     */
    public BigDecimal get_previous_occupiedamt(Date calendar_bg,DynamicObject yem_department){
        BigDecimal amt = BigDecimal.ZERO;
        //查询所选日期当月1号之前最近的已审核单据
        QFilter qFilter = new QFilter("yem_bizdate","<",calendar_bg);
        qFilter.and(new QFilter("billstatus","=","C"));
        qFilter.and(new QFilter("yem_department.id","=",yem_department.getPkValue()));

        DynamicObject[] uav6_partmentfundinterst_s = BusinessDataServiceHelper.load("uav6_partmentfundinterst",
                "yem_bizdate,uav6_mjscm_bmzjlxd_mxxx.uav6_occupiedamt",
                new QFilter[]{qFilter},"yem_bizdate desc");
        if(null != uav6_partmentfundinterst_s && uav6_partmentfundinterst_s.length > 0){
            DynamicObject uav6_partmentfundinterst = uav6_partmentfundinterst_s[0];
            DynamicObjectCollection uav6_mjscm_bmzjlxd_mxxx_s = uav6_partmentfundinterst.getDynamicObjectCollection("uav6_mjscm_bmzjlxd_mxxx");
            if(null != uav6_mjscm_bmzjlxd_mxxx_s && uav6_mjscm_bmzjlxd_mxxx_s.size() > 0){
                amt = uav6_mjscm_bmzjlxd_mxxx_s.get(uav6_mjscm_bmzjlxd_mxxx_s.size() - 1).getBigDecimal("uav6_occupiedamt");
            }
        }
        return amt;
    }

    /**
     * Sums the entry amounts of receipt bills in status C or D, with uav6_companyamt false, dated
     * within the range. The result maps yyyy-MM-dd strings to totals.
     */
    public Map get_cas_recbill(DynamicObject yem_department,Date calendar_bg,Date calendar_ed){
        Map map = new HashMap();
        List<String> billstatus = new ArrayList<>();
        billstatus.add("C");
        billstatus.add("D");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        QFilter qFilter = new QFilter("bizdate",">=",calendar_bg);
        qFilter.and(new QFilter("bizdate","<=",calendar_ed));
        // This filter picks the bills that have an entry row for the department. The rows
        // themselves are checked again below so that only that department's amounts are added.
        qFilter.and(new QFilter("entry.uav6_department","=",yem_department.getPkValue()));
        qFilter.and(new QFilter("billstatus","in",billstatus));
        qFilter.and(new QFilter("uav6_companyamt","=",false));

        DynamicObject[] cas_recbill_s = BusinessDataServiceHelper.load("cas_recbill",
                "bizdate,entry.uav6_department,entry.e_actamt",
                new QFilter[]{qFilter});
        if(null != cas_recbill_s && cas_recbill_s.length > 0){
            for (DynamicObject cas_recbill : cas_recbill_s) {
                Date bizdate = cas_recbill.getDate("bizdate");
                // The time of day is dropped here, so several bills on the same date go into one
                // key.
                String bizdate_str = sdf.format(bizdate);
                DynamicObjectCollection entry_s = cas_recbill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entry_s) {
                    DynamicObject uav6_department_rec = entry.getDynamicObject("uav6_department");
                    if( null != yem_department && null != uav6_department_rec
                            && yem_department.getPkValue().equals(uav6_department_rec.getPkValue()) ){
                        BigDecimal e_actamt = entry.getBigDecimal("e_actamt");
                        // A second amount on the same date is added to the earlier total, at scale
                        // 10.
                        if(map.containsKey(bizdate_str)){
                            BigDecimal e_actamt_old = BigDecimalUtils.toBigDecimal( map.get(bizdate_str) );
                            map.put(bizdate_str,BigDecimalUtils.add(e_actamt_old,e_actamt,10));
                        }else{
                            map.put(bizdate_str,e_actamt);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Works the same way as the receipt query, but over payment bills. Its totals add to the
     * occupied amount instead of reducing it.
     */
    public Map get_cas_paybill(DynamicObject yem_department,Date calendar_bg,Date calendar_ed){
        Map map = new HashMap();
        List<String> billstatus = new ArrayList<>();
        billstatus.add("C");
        billstatus.add("D");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        QFilter qFilter = new QFilter("bizdate",">=",calendar_bg);
        qFilter.and(new QFilter("bizdate","<=",calendar_ed));
        qFilter.and(new QFilter("entry.uav6_department","=",yem_department.getPkValue()));
        qFilter.and(new QFilter("billstatus","in",billstatus));
        qFilter.and(new QFilter("uav6_companyamt","=",false));

        DynamicObject[] cas_paybill_s = BusinessDataServiceHelper.load("cas_paybill",
                "bizdate,entry.uav6_department,entry.e_actamt",
                new QFilter[]{qFilter});
        if(null != cas_paybill_s && cas_paybill_s.length > 0){
            for (DynamicObject cas_paybill : cas_paybill_s) {
                Date bizdate = cas_paybill.getDate("bizdate");
                String bizdate_str = sdf.format(bizdate);
                DynamicObjectCollection entry_s = cas_paybill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entry_s) {
                    DynamicObject uav6_department_rec = entry.getDynamicObject("uav6_department");
                    // Entry rows for other departments, or rows with no department, are skipped.
                    if( null != yem_department && null != uav6_department_rec
                            && yem_department.getPkValue().equals(uav6_department_rec.getPkValue()) ){
                        BigDecimal e_actamt = entry.getBigDecimal("e_actamt");
                        if(map.containsKey(bizdate_str)){
                            BigDecimal e_actamt_old = BigDecimalUtils.toBigDecimal( map.get(bizdate_str) );
                            map.put(bizdate_str,BigDecimalUtils.add(e_actamt_old,e_actamt,10));
                        }else{
                            map.put(bizdate_str,e_actamt);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Loads every enabled rate record, newest start date first. For each day from the 1st to the
     * end date's day of month, it finds the records whose effective period covers that day. The
     * result maps each yyyy-MM-dd day to its up and down rates.
     */
    public Map get_uav6_departmentfundrate(Calendar calendar_bg,Calendar calendar_ed){
        Map map = new HashMap();
        QFilter qFilter = new QFilter("enable","=","1");
        DynamicObject[] uav6_departmentfundrate_s = BusinessDataServiceHelper.load("uav6_departmentfundrate",
                "number,name,uav6_rateup,uav6_ratedown,uav6_effectivitystart,uav6_effectiveend",
                new QFilter[]{qFilter},"uav6_effectivitystart desc");
        if(null != uav6_departmentfundrate_s && uav6_departmentfundrate_s.length > 0){

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            // The day count comes from the end date's day of month. This matches the loop in
            // init_bmzjlxd_mxxx, so both cover the same days.
            int days = calendar_ed.get(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < days; i++) {
                Calendar calendar_now = Calendar.getInstance();
                calendar_now.setTime(calendar_bg.getTime());
                calendar_now.set(Calendar.DAY_OF_MONTH,i+1);
                Date date_now = calendar_now.getTime();
                String bizdate_str = sdf.format(calendar_now.getTime());

                for (DynamicObject uav6_departmentfundrate : uav6_departmentfundrate_s) {
                    BigDecimal uav6_rateup = uav6_departmentfundrate.getBigDecimal("uav6_rateup");
                    BigDecimal uav6_ratedown = uav6_departmentfundrate.getBigDecimal("uav6_ratedown");
                    Date uav6_effectivitystart = uav6_departmentfundrate.getDate("uav6_effectivitystart");
                    Date uav6_effectiveend = uav6_departmentfundrate.getDate("uav6_effectiveend");

                    Calendar uav6_effectivitystart_cal = Calendar.getInstance();
                    uav6_effectivitystart_cal.setTime(uav6_effectivitystart);
                    // The start date is widened to midnight and the end date to 23:59:59. This way
                    // a record that starts or ends on a given day still covers that day's midnight
                    // timestamp.
                    uav6_effectivitystart_cal.set(Calendar.HOUR_OF_DAY,0);
                    uav6_effectivitystart_cal.set(Calendar.MINUTE,0);
                    uav6_effectivitystart_cal.set(Calendar.SECOND,0);
                    uav6_effectivitystart_cal.set(Calendar.MILLISECOND,0);

                    Calendar uav6_effectiveend_cal = Calendar.getInstance();
                    uav6_effectiveend_cal.setTime(uav6_effectiveend);
                    uav6_effectiveend_cal.set(Calendar.HOUR_OF_DAY,23);
                    uav6_effectiveend_cal.set(Calendar.MINUTE,59);
                    uav6_effectiveend_cal.set(Calendar.SECOND,59);

                    //筛选 单据上的每一天所对应的 利率信息
                    if( uav6_effectivitystart_cal.getTime().after(date_now) || uav6_effectiveend_cal.getTime().before(date_now)){
                        continue;
                    }
                    Map val = new HashMap();
                    val.put("uav6_rateup",uav6_rateup);
                    val.put("uav6_ratedown",uav6_ratedown);
                    // When more than one record covers a day, each later match overwrites the
                    // earlier one. Because the list is sorted by start date descending, the
                    // covering record with the earliest start date is the one kept.
                    map.put(bizdate_str,val);
                }
            }
        }
        return map;
    }
}
