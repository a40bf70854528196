/*
 * Recomputes margin figures on each purchase contract and sales order linked to one spot-price
 * contract, using that contract's latest market price. setWarrantyinfor fetches the price, loads
 * both bill types and passes each bill to Postbailamplitude. Purchase contracts get the flag "C"
 * and sales orders "D"; the flag picks which reached-quantity field each material row is read
 * from. Postbailamplitude splits each row's quantity against the approved priced quantity from
 * DelihasPricingnum, which is consumed row by row in entry order. It scales a step from
 * computeRecoveryrange by price and quantity and sums a signed amount. It then calls
 * consitdeposit, which writes and saves the existing deposit, before it sets the result fields and
 * updates the bill.
 */
package yem.shmjs.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.module.report.func.GroupTopOneFunction;
import yem.base.common.utils.BigDecimalUtils;

/**
 * @Description：多个合约保证金的消长公用方法
 */
public class PostbailUtils {

    /**
     * @Function ：多个合约保证金的消长公用方法
     */
    public static void setWarrantyinfor(DynamicObject data){
        // A null record does nothing. Otherwise quirenewmarketprice throws KDBizException when the
        // contract has no market price, and it does so before any bill is loaded.
        if(data!=null) {
            //最新市场价格
            DynamicObject yem_te_marketprice= PostbailUtils.quirenewmarketprice(data);
            // Both loads filter on the same spot-price id, and their field lists hold the fields
            // that Postbailamplitude and consitdeposit read. Purchase contracts carry
            // yem_arrivalnodebaseqty and sales orders carry yem_joinstoragebaseqty, matching the
            // type flag passed below.
            DynamicObject[] purContracts = BusinessDataServiceHelper.load("yem_cnb_purcontract",
                    "billno,yem_spotprice,yem_tradeproperty,uav6_warrantytype,uav6_procommbasis,yem_pricingtype,uav6_warcommbasis,yem_zbrangetype_bond,yem_zbrange_bond,uav6_warbenchprice,uav6_shouldsurrender,uav6_consitdeposit,uav6_recpaidtotalmargin,yem_materialentry.yem_pricetax,yem_materialentry.yem_qty,uav6_basis,yem_materialentry.yem_arrivalnodebaseqty,yem_over_bond,uav6_theshouldpostbail,uav6_beenposbailsum,yem_cng_paycollplan.yem_amttype,yem_cng_paycollplan.yem_raprate,uav6_pi_warantyplan",
                    new QFilter[]{new QFilter("yem_spotprice.id","=",data.getPkValue())});
            DynamicObject[] saleOrders = BusinessDataServiceHelper.load("yem_cnb_salorder",
                    "billno,yem_spotprice,yem_tradeproperty,uav6_warrantytype,uav6_procommbasis,yem_pricingtype,uav6_warcommbasis,yem_zbrangetype_bond,yem_zbrange_bond,uav6_warbenchprice,uav6_shouldsurrender,uav6_consitdeposit,uav6_recpaidtotalmargin,yem_materialentry.yem_pricetax,yem_materialentry.yem_qty,uav6_basis,yem_materialentry.yem_joinstoragebaseqty,yem_over_bond,uav6_theshouldpostbail,uav6_beenposbailsum,yem_cng_paycollplan.yem_amttype,yem_cng_paycollplan.yem_raprate,uav6_pi_warantyplan",
                    new QFilter[]{new QFilter("yem_spotprice.id","=",data.getPkValue())});
            // Every bill gets the same market-price row. With no linked bills, nothing is changed.
            for (DynamicObject purContract : purContracts) {
                Postbailamplitude(purContract, yem_te_marketprice,"C");
            }
            for (DynamicObject saleOrder : saleOrders) {
                Postbailamplitude(saleOrder, yem_te_marketprice,"D");
            }
        }
    }


    /**
     * @NAME：DelihasPricingnum
     * @Function ：现货合约交易团队计价冲减的可计算数量
     * @Param Contractid 合约Id
     * @return 计价单上计算量总和
     */
    public static BigDecimal DelihasPricingnum(Long Contractid) {
        // The sum starts at zero, so a contract without appraisal bills in status "C" has no
        // priced quantity.
        BigDecimal yem_orderpriqty = BigDecimal.ZERO;
        //获取已审核的计价单
        DynamicObject[] yem_fw_appraises = BusinessDataServiceHelper.load("yem_fw_appraise", "uav6_orderpriqty", new QFilter[]{
                new QFilter("yem_corebillid", "=", Contractid).and("billstatus", "=", "C")
        });
        // Every bill with billstatus "C" for this contract id is counted.
        for (DynamicObject yem_fw_appraise : yem_fw_appraises) {
            yem_orderpriqty=yem_orderpriqty.add(yem_fw_appraise.getBigDecimal("uav6_orderpriqty"));
        }
        return  yem_orderpriqty;
    }

    /**
     * Returns the market-price row for a spot-price contract, or null for a null record.
     * Postbailamplitude reads yem_price from this row.
     */
    public static DynamicObject quirenewmarketprice(DynamicObject data){
        if(data!=null) {
            // Reads contractor and price rows for this one contract, newest createtime first, as a
            // DataSet rather than as loaded objects.
            DataSet marketPrices =ORM.create().queryDataSet(PostbailUtils.class.getName(), "yem_te_marketprice",
                    "yem_contractor,yem_price",
                    new QFilter[]{new QFilter("yem_contractor.id","=",data.getPkValue())
                    },
                    "createtime desc");
            // Groups by contractor and applies GroupTopOneFunction to yem_price. The query filters
            // on a single contractor id, so the grouping yields at most one group.
            marketPrices=marketPrices.groupBy(new String[]{"yem_contractor"})
                    .agg(new GroupTopOneFunction(),"yem_price","yem_price").finish();
            // The DataSet is turned into a plain collection first and only then closed. The
            // returned row comes from that collection.
            DynamicObjectCollection dyn=ORM.create().toPlainDynamicObjectCollection(marketPrices);
            marketPrices.close();
            // No row means no price is recorded for the contract, and this is raised as a business
            // error rather than returned as null.
            if(dyn.size()>0){
                return   dyn.get(0);
            }else{
                throw new KDBizException("未找到为此合约的市场价格！");
            }
        }
        // Postbailamplitude treats a null price row as a market price of zero.
        return null;
    }


    /**
     * @NAME：consitdeposit
     * @Function ：计算到批次项已存在的保证金总额
     * @Param records 单据数据
     * @Param httype 合约类型
     * @return 到批次项已存在的保证金总额
     */
    public static BigDecimal consitdeposit(DynamicObject records,String httype){
        // Without a spot-price contract the bill is neither changed nor saved, and the existing
        // deposit is zero.
        DynamicObject yem_spotprice = records.getDynamicObject("yem_spotprice");
        if (yem_spotprice != null) {
            BigDecimal yem_raprate = BigDecimal.ZERO;
            // 已存在的保证金总额
            BigDecimal num = BigDecimal.ZERO;
            DynamicObjectCollection yem_cng_paycollplan = records.getDynamicObjectCollection("yem_cng_paycollplan");
            // The rate comes from the last plan row of type B or C, and rows of other types are
            // skipped. With no such row the rate stays zero, so every material row adds zero.
            for (DynamicObject entryentity : yem_cng_paycollplan) {
                String yem_amttype = entryentity.getString("yem_amttype");
                //C保证金 B看跌期权保证金
                if ("B".equals(yem_amttype) || "C".equals(yem_amttype)) {
                    yem_raprate =entryentity.getBigDecimal("yem_raprate");
                } else {
                    continue;
                }
            }
            //获取采购或销售单的Id
            Long billid=records.getLong("id");
            //计价类型  A保持敞口 B随合约规避风险
            String yem_pricingtype = records.getString("yem_pricingtype");
            //计算可计价数量总额
            BigDecimal DeliPricenum=DelihasPricingnum(billid);
            //判断计价量与实际可冲减计算量之间是否匹配
            DynamicObjectCollection yem_materialentry = records.getDynamicObjectCollection("yem_materialentry");
            // Priced quantity is consumed across the material rows in entry order. Example: two
            // rows have qty 40 and 60, each has reached 10, and priced is 70. In row one 70 > 40,
            // so priced becomes 30 and the unreached quantity stays 0. In row two 30 is not above
            // 60 but is above 10, so unreached is 60 - 30 = 30 and priced becomes 0.
            for (DynamicObject materialRow : yem_materialentry) {
                //未达点位量
                BigDecimal yem_wdwt = BigDecimal.ZERO;
                //合约数量
                BigDecimal yem_qty = materialRow.getBigDecimal("yem_qty");
                //合约价格
                BigDecimal yem_price = materialRow.getBigDecimal("yem_pricetax");
                //已达点位数量
                BigDecimal yem_arrivalnodebaseqty;
                // Flag "C" reads the arrival quantity; any other flag reads the storage-join
                // quantity.
                if ("C".equals(httype)) {
                    yem_arrivalnodebaseqty = materialRow.getBigDecimal("yem_arrivalnodebaseqty");
                } else {
                    yem_arrivalnodebaseqty = materialRow.getBigDecimal("yem_joinstoragebaseqty");
                }
                //合约数量与达到点位累计计算数量的差值
                BigDecimal yem_wtqty = yem_qty.subtract(yem_arrivalnodebaseqty);
                // A row fully covered by priced quantity keeps an unreached quantity of zero and
                // passes the rest of the priced quantity on to the next row.
                if (DeliPricenum.compareTo(yem_qty) > 0) {
                    //计价数据是否高于合约数量
                    //大于 :剩余计价数量减去合约数量
                    DeliPricenum = DeliPricenum.subtract(yem_qty);
                } else if (DeliPricenum.compareTo(yem_arrivalnodebaseqty) > 0) {
                    //计价数据是否高于已走点数量
                    //大于 :合约数量-剩余计价数量 =未达点位量
                    yem_wdwt = yem_qty.subtract(DeliPricenum);
                    // Once priced quantity is used up, each later row falls into the last branch
                    // unless its reached quantity is negative.
                    DeliPricenum = BigDecimal.ZERO;
                } else {
                    // When priced is at or below reached, the whole remainder (qty minus reached)
                    // counts as unreached.
                    yem_wdwt = yem_wtqty;
                    DeliPricenum = BigDecimal.ZERO;
                }
                // Pricing type A charges the whole remainder whatever has been priced, while other
                // types charge only wdwt. Example: qty 100, reached 30 and priced 50 give 70 under
                // A and 50 otherwise. Each is multiplied by price and by the rate divided by
                // one_handred.
                if ("A".equals(yem_pricingtype)) {
                    num = num.add(yem_wtqty.multiply(yem_price).multiply(yem_raprate.divide(BigDecimalUtils.one_handred)));
                } else {
                    num = num.add(yem_wdwt.multiply(yem_price).multiply(yem_raprate.divide(BigDecimalUtils.one_handred)));
                }
            }
            // The bill is saved here as well as returned, so this method persists
            // uav6_consitdeposit even when called on its own.
            records.set("uav6_consitdeposit", num);
            SaveServiceHelper.save(new DynamicObject[]{records});
            return num;
        }
        return BigDecimal.ZERO;
    }

    /**
     * @NAME：Postbailamplitude
     * @Function ：相关合约保证金的存在应（追补）的保证金总额和剩余保证金
     * @Param records 单据数据
     * @Param newmarketprice 最新市场价格
     * @Param httype 合约类型
     */
    public static void Postbailamplitude(DynamicObject records,DynamicObject newmarketprice,String httype){
        //已经超了保证金总数
        BigDecimal jybje=BigDecimal.ZERO;
        //市场价
        BigDecimal yem_scj= newmarketprice!=null?newmarketprice.getBigDecimal("yem_price"):BigDecimal.ZERO;
        //市场基差
        BigDecimal yem_scjc=    BigDecimal.ZERO;
        //获取采购或销售单的Id
        Long billid=records.getLong("id");
        DynamicObject yem_catchupcontract = records.getDynamicObject("yem_spotprice");
        DynamicObject uav6_pi_warantyplan = records.getDynamicObject("uav6_pi_warantyplan");
        // Both the spot-price contract and the warranty plan must be set. Otherwise the bill is
        // left unchanged and no field is written.
        if(uav6_pi_warantyplan!=null&&yem_catchupcontract!=null){
            //保证金类型 基准价格
            String yem_warrantytype = records.getString("uav6_warrantytype");
            //保证金恢复基准 平仓后恢复  不平仓不恢复  只可以做多
            String yem_procommbasis= records.getString("uav6_procommbasis");
            //计价类型  A保持敞口 B随合约规避风险
            String yem_pricingtype = records.getString("yem_pricingtype");
            //保证金追补基准 基准价格  合约价格  不可做多
            String yem_warcommbasis= records.getString("uav6_warcommbasis");
            //保证金恢复幅度基准
            String yem_zbrangetype_bond = records.getString("yem_zbrangetype_bond");
            //保证金追补幅度
            BigDecimal yem_zbrange_bond = records.getBigDecimal("yem_zbrange_bond");
            //已追补保证金总额
            BigDecimal yem_recpaidtotalmargin=records.getBigDecimal("uav6_recpaidtotalmargin");
            //基准价格
            BigDecimal yem_warbenchprice = records.getBigDecimal("uav6_warbenchprice");
            //合约基差
            BigDecimal yem_contractbasis = records.getBigDecimal("uav6_basis");
            DynamicObjectCollection yem_materialentry =records.getDynamicObjectCollection("yem_materialentry");
            // Priced quantity is fetched once per bill and consumed across its material rows, as
            // in consitdeposit, but here each row is split into three quantities.
            BigDecimal DeliPricenum=DelihasPricingnum(billid);
            // Each row yields ydwt, wdwt and wdyt. Example with qty 100 and reached 30: priced 50
            // gives ydwt 20, wdwt 50 and wdyt 0; priced 20 gives ydwt 0, wdwt 70 and wdyt 10.
            for (DynamicObject materialRow : yem_materialentry) {
                //未达点位量
                BigDecimal yem_wdwt=BigDecimal.ZERO;
                //已达点位量
                BigDecimal yem_ydwt=BigDecimal.ZERO;
                //未达已计
                BigDecimal yem_wdyt=BigDecimal.ZERO;
                //合约数量
                BigDecimal yem_qty = materialRow.getBigDecimal("yem_qty");
                //合约价格
                BigDecimal yem_price = materialRow.getBigDecimal("yem_pricetax");
                //已达点位数量
                BigDecimal yem_arrivalnodebaseqty;
                // The quantity source switches on the flag exactly as in consitdeposit.
                if("C".equals(httype)){
                    yem_arrivalnodebaseqty = materialRow.getBigDecimal("yem_arrivalnodebaseqty");
                }else{
                    yem_arrivalnodebaseqty = materialRow.getBigDecimal("yem_joinstoragebaseqty");
                }
                //合约数量与达到点位累计计算数量的差值
                BigDecimal yem_wtqty =	yem_qty.subtract(yem_arrivalnodebaseqty);
                // When priced exceeds the row quantity, ydwt is qty minus reached, and wdwt and
                // wdyt stay zero.
                if(DeliPricenum.compareTo(yem_qty)>0){
                    //计价数据是否高于合约数量
                    //大于 :剩余计价数量减去合约数量
                    yem_ydwt=yem_qty.subtract(yem_arrivalnodebaseqty);
                    DeliPricenum=DeliPricenum.subtract(yem_qty);
                }else{
                    // Here ydwt is the priced amount beyond the reached quantity, and wdwt is the
                    // quantity not yet priced.
                    if(DeliPricenum.compareTo(yem_arrivalnodebaseqty)>0){
                        //计价数据是否高于已走点数量
                        //大于 :剩余计价数量-已走点数量 =已达点位量
                        yem_ydwt=DeliPricenum.subtract(yem_arrivalnodebaseqty);
                        yem_wdwt=yem_qty.subtract(DeliPricenum);
                        DeliPricenum=BigDecimal.ZERO;
                    }else{
                        // When priced is at or below reached, wdyt is the reached part that
                        // pricing does not cover, and wdwt is the whole unreached remainder.
                        yem_wdyt=yem_arrivalnodebaseqty.subtract(DeliPricenum);
                        yem_wdwt=yem_wtqty;
                        DeliPricenum=BigDecimal.ZERO;
                    }
                }
                //保证金恢复幅度档位计算
                BigDecimal zbfd=computeRecoveryrange(yem_warbenchprice,yem_procommbasis,yem_warcommbasis,yem_zbrange_bond,
                        yem_zbrangetype_bond,yem_scj,yem_price,yem_scjc,yem_contractbasis);
                //市价高于基准价格
                Boolean jz=(yem_scj.compareTo(yem_warbenchprice)>0);
                //市价低于基准价格
                Boolean jd=(yem_scj.compareTo(yem_warbenchprice)<0);
                //市价高于合约价格
                Boolean hz=(yem_scj.compareTo(yem_price)>0);
                //市价低于合约价格
                Boolean hd=(yem_scj.compareTo(yem_price)<0);
                //保证金类型为买入
                Boolean z= "A".equals(yem_warrantytype);
                //保证金类型为卖出
                Boolean f= "B".equals(yem_warrantytype);
                // Pricing type A uses the whole unreached quantity. Other pricing types add wdwt
                // and wdyt when the market moves above the compared price, and ydwt when it moves
                // below. Ratio ranges are multiplied by a price. The fixed-spread range B is
                // multiplied by quantity only.
                if(("A".equals(yem_pricingtype) && ! "B".equals(yem_zbrangetype_bond))){
                    //保证金追补基准为：基准价格
                    if("B".equals(yem_warcommbasis)){
                        //市价高于基准价格 买单  市价低于基准价格 卖单
                        if((jz && z) || (jd && f)){
                            //价钱为减
                            BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                            //合约追补点位*未达点位量
                            jybje=jybje.add(zbfd1.multiply(yem_warbenchprice).multiply(yem_wtqty));
                        }else if((jz&&f)||(jd &&z)){
                            //市价高于基准价格 卖单  市价低于基准价格 买单
                            jybje=jybje.add(zbfd.multiply(yem_warbenchprice).multiply(yem_wtqty));
                        }
                    }else{
                        //市价高于合约价格 买单  市价低于合约价格 卖单
                        if((hz && z) || (hd && f)){
                            //价钱为减
                            BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                            //合约追补点位*未达点位量
                            jybje=jybje.add(zbfd1.multiply(yem_price).multiply(yem_wtqty));
                        }else if((hz&&f)||(hd &&z)){
                            //市价高于合约价格 卖单  市价低于合约价格 买单
                            jybje=jybje.add(zbfd.multiply(yem_price).multiply(yem_wtqty));
                        }
                    }
                }else if((!"A".equals(yem_pricingtype) && ! "B".equals(yem_zbrangetype_bond))){
                    //保证金追补基准为：基准价格
                    if("B".equals(yem_warcommbasis)){
                        //基准价格  市价高于基准价格 买入
                        if(jz && z){
                            // A market above base on a warranty of type A adds zbfd times the base
                            // price times wdwt and then wdyt. Each quantity counts only when
                            // positive. zbfd is never negative, so every negative term comes from
                            // zbfd1.
                            if(yem_wdwt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd.multiply(yem_warbenchprice).multiply(yem_wdwt));
                            }
                            if(yem_wdyt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd.multiply(yem_warbenchprice).multiply(yem_wdyt));
                            }
                        }else if(jz && f){
                            //基准价格  市价高于基准价格  卖出
                            BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                            // A warranty of type B negates the same step, so the same market move
                            // subtracts.
                            if(yem_wdwt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd1.multiply(yem_warbenchprice).multiply(yem_wdwt));
                            }
                            if(yem_wdyt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd1.multiply(yem_warbenchprice).multiply(yem_wdyt));
                            }
                        }else if(jd && z){
                            //基准价格  市价低于基准价格  买入
                            if(yem_ydwt.compareTo(BigDecimal.ZERO)>0){
                                // When the market is below base, only ydwt is charged, and wdwt
                                // and wdyt play no part.
                                jybje=jybje.add(zbfd.multiply(yem_warbenchprice).multiply(yem_ydwt));
                            }
                        }else if(jd && f){
                            //基准价格  市价低于基准价格 卖出
                            if(yem_ydwt.compareTo(BigDecimal.ZERO)>0){
                                // When the market equals the compared price, or the warranty type
                                // is neither A nor B, no branch adds anything for the row.
                                BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                                jybje=jybje.add(zbfd1.multiply(yem_warbenchprice).multiply(yem_ydwt));

                            }
                        }
                    }else{
                        //合约价格  市价高于合约价格
                        if(hz && z){
                            // The rules are the same as above, but direction is judged against the
                            // row's contract price and the amount is scaled by it.
                            if(yem_wdwt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd.multiply(yem_price).multiply(yem_wdwt));
                            }
                            if(yem_wdyt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd.multiply(yem_price).multiply(yem_wdyt));
                            }
                        }else if(hz && f){
                            //合约价格  市价高于合约价格  卖出
                            BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                            if(yem_wdwt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd1.multiply(yem_price).multiply(yem_wdwt));
                            }
                            if(yem_wdyt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd1.multiply(yem_price).multiply(yem_wdyt));
                            }
                        }else if(hd && z){
                            //合约价格  市价低于合约价格 买入
                            if(yem_ydwt.compareTo(BigDecimal.ZERO)>0){
                                jybje=jybje.add(zbfd.multiply(yem_price).multiply(yem_ydwt));
                            }
                        }else if(hd && f){
                            //合约价格  市价低于合约价格 卖出
                            if(yem_ydwt.compareTo(BigDecimal.ZERO)>0){
                                BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                                jybje=jybje.add(zbfd1.multiply(yem_price).multiply(yem_ydwt));
                            }
                        }
                    }
                }else if(("A".equals(yem_pricingtype) && "B".equals(yem_zbrangetype_bond))){
                    //保持敞口 幅度按定差价：市价高于基准价格 买单  市价低于基准价格 卖单
                    if((jz && z)  || (jd&&f)){
                        //价钱为减
                        BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                        // In this fixed-spread range zbfd is a price difference, so it is
                        // multiplied by quantity alone. Direction here always compares the market
                        // with the base price, whichever basis computeRecoveryrange used.
                        jybje=jybje.add(zbfd1.multiply(yem_wtqty));
                    }else if((jz && f) || (jd&&z)){
                        jybje=jybje.add(zbfd.multiply(yem_wtqty));
                    }
                }else if(!"A".equals(yem_pricingtype) && "B".equals(yem_zbrangetype_bond)){
                    //市价高于基准价格 买入
                    if(jz && z){
                        // The split by wdwt, wdyt and ydwt follows the ratio branch on base price,
                        // but without a price factor.
                        if(yem_wdwt.compareTo(BigDecimal.ZERO)>0){
                            jybje=jybje.add(zbfd.multiply(yem_wdwt));
                        }
                        if(yem_wdyt.compareTo(BigDecimal.ZERO)>0){
                            jybje=jybje.add(zbfd.multiply(yem_wdyt));
                        }
                    }else if(jz && f){
                        //市价高于基准价格  卖出
                        BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                        if(yem_wdwt.compareTo(BigDecimal.ZERO)>0){
                            jybje=jybje.add(zbfd1.multiply(yem_wdwt));
                        }
                        if(yem_wdyt.compareTo(BigDecimal.ZERO)>0){
                            jybje=jybje.add(zbfd1.multiply(yem_wdyt));
                        }
                    }else if(jd && z){
                        //市价低于基准价格  买入
                        if(yem_ydwt.compareTo(BigDecimal.ZERO)>0){
                            jybje=jybje.add(zbfd.multiply(yem_ydwt));
                        }
                    }else if(jd && f){
                        //市价低于基准价格 卖出
                        if(yem_ydwt.compareTo(BigDecimal.ZERO)>0){
                            BigDecimal zbfd1=BigDecimal.ZERO.subtract(zbfd);
                            jybje=jybje.add(zbfd1.multiply(yem_ydwt));
                        }
                    }
                }
            }
            //计算到批次项已存在的保证金总额
            BigDecimal yhtbzj = consitdeposit(records, httype);
            //应补保证金=已经超了保证金总数+合约已存保证金-已追补保证金总额
            BigDecimal bcyzbzj=jybje.add(yhtbzj).subtract(yem_recpaidtotalmargin);
            //计算的保证金小于合同追补的保证金
            if(yem_recpaidtotalmargin.compareTo(yhtbzj) > 0){
                // The surplus paid over the computed deposit; zero when no more has been paid.
                records.set("uav6_beenposbailsum", yem_recpaidtotalmargin.subtract(yhtbzj));
            }else{
                // Paid margin at or below the existing deposit leaves no surplus, so the field is
                // zero.
                records.set("uav6_beenposbailsum", BigDecimal.ZERO);
            }
            // Example: a summed amount of -500, an existing deposit of 2000 and 1800 already paid
            // give -500 + 2000 - 1800 = -300. Paid does not exceed the deposit, so
            // uav6_beenposbailsum is zero.
            records.set("uav6_theshouldpostbail", bcyzbzj);
            //保证金超出为正时应退为0
            if(jybje.compareTo(BigDecimal.ZERO)>0){
                // A positive summed amount leaves nothing to refund. A zero or negative amount is
                // stored in both fields, so the refund is that amount itself.
                records.set("yem_over_bond", jybje);
                records.set("uav6_shouldsurrender", BigDecimal.ZERO);
            }else{
                records.set("yem_over_bond", jybje);
                records.set("uav6_shouldsurrender", jybje);
            }
            // consitdeposit has already saved this bill once during this call, and this update
            // writes the fields set above.
            SaveServiceHelper.update(records);
        }

    }

    /**
     * @param yem_jzj 基准价格
     * @param yem_procommbasis 保证金恢复基准 平仓后恢复  不平仓不恢复  只可以做多
     * @param yem_warcommbasis 保证金追补基准 基准价格  合约价格
     * @param yem_zbrange_bond 保证金恢复幅度
     * @param yem_zbrangetype_bond  档位类型
     * @param yem_scj           市场价格
     * @param yem_htj           合约价格
     * @param yem_scjc           市场基差
     * @param yem_htjc          合约基差
     * @return 保证金恢复幅度档位
     */
    private static  BigDecimal computeRecoveryrange(BigDecimal yem_jzj,String yem_procommbasis,String yem_warcommbasis,
                                                    BigDecimal yem_zbrange_bond, String yem_zbrangetype_bond,
                                                    BigDecimal yem_scj,BigDecimal yem_htj,BigDecimal yem_scjc,BigDecimal yem_htjc){
        //档位计算
        BigDecimal remainder;
        // Every return value is zero or an absolute value, so callers apply the sign themselves.
        BigDecimal deviation = BigDecimal.ZERO;
        // Range type A measures a ratio: the price difference divided by the base price or the
        // contract price.
        if("A".equals(yem_zbrangetype_bond)){
            //追补保证金幅度基准为：基准价格
            if("B".equals(yem_warcommbasis)) {
                BigDecimal jisuanchae = yem_scj.subtract(yem_jzj);
                // Scale 6, rounded half up. The base price must be nonzero, or
                // divide throws ArithmeticException. Example: market 110 and base 100 give
                // 0.100000. With step 0.03 that becomes 0.09 under basis "A", and with step 0.15
                // it becomes zero.
                deviation = jisuanchae.divide(yem_jzj, 6, RoundingMode.HALF_UP).abs();
            }else{
                // Any basis other than "B" compares with the row's contract price, which must also
                // be nonzero for the division.
                BigDecimal jisuanchae=yem_scj.subtract(yem_htj);
                deviation=jisuanchae.divide(yem_htj,6,RoundingMode.HALF_UP).abs();
            }
            // A move smaller than one step returns zero, so nothing is charged for the row.
            if (deviation.compareTo(yem_zbrange_bond)<0) {
                return BigDecimal.ZERO;
            }
            //平仓后恢复
            if ("A".equals(yem_procommbasis)) {
                // Restoring basis A rounds down to a whole multiple of the step, and any other
                // basis keeps the full deviation. A zero step reaches this remainder and throws
                // ArithmeticException.
                remainder = deviation.remainder(yem_zbrange_bond);
                return	deviation.subtract(remainder).abs();
            }else{
                //不平仓不恢复
                return deviation.abs();
            }
        }else if("B".equals(yem_zbrangetype_bond)){
            // Range type B uses the absolute price difference without scaling. Example: market
            // 105, contract 100 and step 2 give deviation 5 and remainder 1, which yields 4 under
            // basis A and 5 otherwise.
            if ("B".equals(yem_warcommbasis)) {
                deviation = yem_scj.subtract(yem_jzj).abs();
            }else{
                deviation = yem_scj.subtract(yem_htj).abs();
            }
            if (deviation.compareTo(yem_zbrange_bond) < 0) {
                return BigDecimal.ZERO;
            }

            if("A".equals(yem_procommbasis)){
                remainder = deviation.remainder(yem_zbrange_bond);
                return	deviation.subtract(remainder).abs();
            }else{
                return deviation.abs();
            }
        }else if("C".equals(yem_zbrangetype_bond) && yem_scjc.compareTo(BigDecimal.ZERO)>0 ){
            //基差-百分比
            BigDecimal jisuanchae=yem_scjc.subtract(yem_htjc);
            // A basis difference at or below zero skips the step test and is returned as its
            // absolute value. A positive difference is divided by the contract basis, which must
            // be nonzero.
            if(jisuanchae.compareTo(BigDecimal.ZERO)>0){
                //相差 乖离率=基差差值/合约基差
                deviation=jisuanchae.divide(yem_htjc,6,RoundingMode.HALF_UP).abs();
                if (deviation.compareTo(yem_zbrange_bond)<0) {
                    return BigDecimal.ZERO;
                }
                //平仓后恢复
                if ("A".equals(yem_procommbasis)) {
                    remainder = deviation.remainder(yem_zbrange_bond);
                    return 	deviation.subtract(remainder).abs();
                }else{
                    //不平仓不恢复
                    return deviation.abs();
                }
            }
            return jisuanchae.abs();
        }else {
            // Any other range type, or type C with a market basis of zero or below, throws here.
            // Postbailamplitude always passes a market basis of zero, so when called from there
            // type C also ends here.
            throw new KDBizException("市场基差等于0！");
        }
    }
}
