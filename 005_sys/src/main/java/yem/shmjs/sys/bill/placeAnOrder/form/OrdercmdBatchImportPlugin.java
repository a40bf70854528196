/*
 * Validates each imported order command bill and its fill detail rows before handing the remaining
 * bills to the standard batch import save. For every bill, save walks the yem_xdzl_cjjg rows and
 * checks numeric text, time format, buy/sell and open/close codes and the contract reference. It
 * logs a failure for each faulty row and drops the bill from the batch at most once. It also sums
 * the hand difference column, then loads any stored bill with the same number and rejects the
 * import unless that bill is approved and the sum is zero. cannotConvertToLocalDate is the time
 * check.
 */
package yem.shmjs.sys.bill.placeAnOrder.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

/*
    自定义导入订单下单策略过程
 */
public class OrdercmdBatchImportPlugin extends BatchImportPlugin {

    /**
     * Used by the SimpleDateFormat that turns a checked time into a Date and, with yyyy changed to
     * uuuu, by FORMATTER, so a change here affects both paths.
     */
    private static final String DATE_TIME_FORMAT = 	"yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by cannotConvertToLocalDate. The pattern must stay in step with the regex checked
     * there. Strict, so a day its month lacks (02-30) is refused; strict reads the year as uuuu.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT.replace("yyyy", "uuuu")).withResolverStyle(ResolverStyle.STRICT);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger)
    {
        // An explicit iterator lets a failing bill be removed from rowdatas in place; only bills
        // left in the list reach super.save.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {

            ImportBillData next = iterator.next();
            Map<String, Object> data = next.getData();
            /**
             * 1、单据编号billno存在，判断状态是否为已审核(C)，如不是，则给出提示
             * 2、计算输入的差额手数的总合计，若不为0，则给出提示
             * 3、数据校验未出现问题，设置该单据当前状态为C
             */
            String billno = (String) data.get("billno");

            //1、提前判断，所有明细的穿透手数总合计为零
            // The detail entry must be a JSONArray. If it is absent, iterating the null value
            // throws and the whole save stops.
            JSONArray yem_xdzl_cjjg = (JSONArray) data.get("yem_xdzl_cjjg");

            // Running total of the hand difference values across this bill's detail rows, checked
            // against zero after the loop.
            BigDecimal sumCount = BigDecimal.ZERO;

            //存在问题
            boolean hasError = false;
            //当前行是否已从导入数据中移除
            boolean removed = false;
            //遍历数据
            Iterator<Object> rowIterator = yem_xdzl_cjjg.iterator();
            while (rowIterator.hasNext()) {
                JSONObject nextJson = (JSONObject) rowIterator.next();

                //那些字段为数字类型，需要做校验
                String yem_countcalc = (String) nextJson.get("yem_countcalc");   //手数计算
                Object yem_isbuye = nextJson.get("yem_isbuye");   //买/卖
                Object yem_isopens = nextJson.get("yem_isopens");  //开/平
                Object uav6_constracts = nextJson.get("uav6_constracts");   //合约
                Object yem_date = nextJson.get("yem_date");   //时间
                String yem_count = (String) nextJson.get("yem_count");   //数量
                String yem_pricee = (String) nextJson.get("yem_pricee");   //价格
                String uav6_tonnageperhand = (String)nextJson.get("uav6_tonnageperhand");   //每手吨数
                String uav6_convertedtonnage = (String)nextJson.get("uav6_convertedtonnage");   //折合吨数
                String uav6_correspondingspot = (String)nextJson.get("uav6_correspondingspot");   //对应点位
                String yem_ltcountcalc = (String)nextJson.get("yem_ltcountcalc");  //手数差额计算
                String uav6_transactionamount = (String)nextJson.get("uav6_transactionamount");  //成交金额
                // Every detail row is marked C before validation, whether or not it later fails.
                nextJson.put("billstatus","C");
                //校验前置
                String validMsg="";
                //1、校验数量、金额字段
                BigDecimal countCalc = BigDecimal.ZERO;
                // All numeric fields share one try, so the first bad value skips the remaining
                // fields and yields one combined message. If yem_countcalc itself fails, countCalc
                // stays zero and adds nothing to the total.
                try {
                    // The BigDecimal is built only to check that the text parses (the hand count is
                    // kept for the total below). Non-numeric text throws, and the catch below turns
                    // that into a message.
                    if (yem_countcalc != null){
                        countCalc = new BigDecimal(yem_countcalc);
                    }
                    if (yem_count != null){
                        BigDecimal add =  new BigDecimal(yem_count);
                    }
                    if (yem_pricee != null){
                        BigDecimal add =  new BigDecimal(yem_pricee);
                    }
                    if (uav6_tonnageperhand != null){
                        BigDecimal add =  new BigDecimal(uav6_tonnageperhand);
                    }
                    if (uav6_convertedtonnage != null){
                        BigDecimal add =  new BigDecimal(uav6_convertedtonnage);
                    }
                    if (uav6_correspondingspot != null){
                        BigDecimal add =  new BigDecimal(uav6_correspondingspot);
                    }
                    if (yem_ltcountcalc != null){
                        BigDecimal add =  new BigDecimal(yem_ltcountcalc);
                    }
                    if (uav6_transactionamount != null){
                        BigDecimal add =  new BigDecimal(uav6_transactionamount);
                    }
                } catch (Exception e) {
                    validMsg = "导入数据-单据" + billno + "请检查数量、金额字段，请调整后再尝试导入！！！" + "\n";
                    hasError = true;
                }
                //2、校验时间字段
                if (yem_date != null) {
                    //时间判断是否为yyyy-MM-dd HH:mm:ss
                    if (cannotConvertToLocalDate(yem_date.toString())) {    //不为此格式
                        validMsg = validMsg + "导入数据-单据" + billno + "‘时间’格式不正确，请调整后再尝试导入！！！" + "\n";
                        hasError = true;
                    }else{
                        //判断时间是否合法
                        //创建日期格式化对象
                        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT);
                        // A time that passed the shape and strict check is parsed again into a
                        // Date and written back into the row in place of the text. A
                        // ParseException here leaves save as a RuntimeException. An absent time
                        // skips all of this.
                        Date date = null;
                        try {
                            date = formatter.parse(yem_date.toString());
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                        nextJson.put("yem_date",date);
                    }
                }
                //3、校验买/卖字段
                if (yem_isbuye instanceof String){
                    String yem_isbuye1 = yem_isbuye.toString();
                    // Only the exact strings A or B pass; any other string gets the value message.
                    // A non-string, including an absent value, gets the format message instead.
                    if (!yem_isbuye1.equals("A") && !yem_isbuye1.equals("B")) {
                        validMsg =validMsg + "导入数据-单据" + billno + "‘买/卖’值不存在，请调整后再尝试导入！！！" + "\n";
                        hasError = true;
                    }
                }else{
                    validMsg =validMsg + "导入数据-单据" + billno + "‘买/卖’格式不正确，请调整后再尝试导入！！！" + "\n";
                    hasError = true;
                }
                //4、校验开/平字段
                if (yem_isopens instanceof String){
                    String yem_isopens1 = yem_isopens.toString();
                    // Same rule as buy/sell: A or B as a string, otherwise the value or format
                    // message.
                    if (!yem_isopens1.equals("A") && !yem_isopens1.equals("B")) {
                        validMsg =validMsg + "导入数据-单据" + billno + "‘开/平’值不存在，请调整后再尝试导入！！！" + "\n";
                        hasError = true;
                    }
                }else{
                    validMsg =validMsg + "导入数据-单据" + billno + "‘开/平’格式不正确，请调整后再尝试导入！！！" + "\n";
                    hasError = true;
                }
                //5、校验合约字段(必填字段)
                if (uav6_constracts == null) {
                    // An absent contract also fails the JSONObject test below, so it collects both
                    // the required message and the not-found message.
                    validMsg = validMsg + "导入数据-单据" + billno + "‘合约’为必填字段，请调整后再尝试导入！！！" + "\n";
                    hasError = true;
                }
                if (uav6_constracts instanceof JSONObject) {
                    //获取合约名称
                    String name = ((JSONObject) uav6_constracts).getString("name");  //导入合约名称
                    // The contract is matched in yem_bd_contractor by the imported name alone,
                    // loading only id; no match adds the not-found message.
                    DynamicObject contractor = BusinessDataServiceHelper.loadSingle("yem_bd_contractor", "id", new QFilter[]{new QFilter("name", "=", name)});
                    if (contractor == null){
                        validMsg = validMsg + "导入数据-单据" + billno + "‘合约’未在系统中查询到，请调整后再尝试导入！！！" + "\n";
                        hasError = true;
                    }
                } else {
                    validMsg = validMsg + "导入数据-单据" + billno + "‘合约’未在系统中查询到，请调整后再尝试导入！！！" + "\n";
                    hasError = true;
                }
                // hasError stays true for the rest of the bill, but a later row is logged only when
                // it has its own message. removed makes sure iterator.remove runs once per bill,
                // since a second call throws IllegalStateException.
                if (hasError && YEM.isNotEmpty(validMsg)) {
                    logger.log(next.getStartIndex(),validMsg).fail();
                    if (!removed) {
                        iterator.remove();
                        removed = true;
                    }
                }
                //1、提前判断，所有明细的穿透手数总合计为零
                    //计算手数差额，并赋值
                if (yem_countcalc != null) {
                    // For example, differences of 3, -1 and -2 over three rows total 0 and pass.
                    // Values of 3 and -1 total 2, which fails the check below.
                    sumCount = countCalc.add(sumCount);
                }

            }

            // The bill number is looked up among stored order commands. When no bill has it,
            // neither the status check nor the total check runs, and the row goes on to super.save
            // unless a detail error removed it.
            DynamicObject yemTeOrdercmd = BusinessDataServiceHelper.loadSingle("yem_te_ordercmd", new QFilter[]{new QFilter("billno", "=", billno)});
            if (yemTeOrdercmd != null) {
                //状态必须为已审核(C)
                if (!"C".equals(yemTeOrdercmd.getString("billstatus"))) {
                    String format=  "导入数据-单据" + billno + "状态不为已审核，不允许导入！！！";
                    logger.log(next.getStartIndex(),format).fail();
                    if (!removed) {
                        iterator.remove();
                    }
                    // continue skips the update below, so a bill that is not approved is left as
                    // stored.
                    continue;
                }else if(sumCount.compareTo(BigDecimal.ZERO) != 0){
                    // Reached only for an approved bill. A nonzero total logs and removes the row,
                    // but the loaded bill still goes to update below unchanged.
                    String format= "单据" + billno + "导入的手数差额合计不等于0，请重新填写！！！";
                    logger.log(next.getStartIndex(),format).fail();
                    if (!removed) {
                        iterator.remove();
                    }
                }else{
                    // With no detail error, the stored bill is set to A while the imported data
                    // keeps C. With errors neither changes, yet update still runs.
                    if (!hasError) {
                        yemTeOrdercmd.set("billstatus", "A");
                        data.put("billstatus","C");
                    }
                }
                SaveServiceHelper.update(yemTeOrdercmd);
            }
        }
        // Only bills still in rowdatas are passed to the standard import save, along with the same
        // logger.
        return super.save(rowdatas, logger);
    }
    /**
     * Returns true when the text cannot be read as a time, so false means valid. Null or blank
     * text, a shape other than a four-digit year with two-digit fields and one space, and a value
     * the strict parse rejects all return true. For example, hour 25 or month 13 pass the shape
     * test but fail the parse.
     */
    public static boolean cannotConvertToLocalDate(String dateTimeString) {
        // 检查输入字符串是否为空或仅包含空白字符
        if (dateTimeString == null || dateTimeString.trim().isEmpty()) {
            return true; // 如果是空字符串或者仅包含空白字符，则不可转换
        }

        // 检查输入字符串是否符合"yyyy-MM-dd HH:mm:ss"格式
        if (!dateTimeString.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            // matches needs the whole string, so leading or trailing spaces fail here even though
            // the blank check above trimmed.
            return true; // 如果不符合指定格式，则不可转换
        }

        // 解析时间字符串
        LocalDateTime dateTime;
        try {
            dateTime = LocalDateTime.parse(dateTimeString, FORMATTER);
        } catch (DateTimeParseException e) {
            return true; // 解析失败，不可转换
        }
        // 提取时间各部分
        int year = dateTime.getYear();
        int month = dateTime.getMonthValue();
        int day = dateTime.getDayOfMonth();
        int hour = dateTime.getHour();
        int minute = dateTime.getMinute();
        int second = dateTime.getSecond();

        // 检查年份是否在合理范围内（假设为1900年至2100年）
        if (year < 1900 || year > 2100) {
            // Years outside 1900 to 2100 are refused even when they parse; for example, year 1899
            // returns true.
            return true;
        }

        // 检查月份是否在1到12之间
        if (month < 1 || month > 12) {
            return true;
        }

        // 检查日期是否在1到31之间
        if (day < 1 || day > 31) {
            return true;
        }

        // 检查小时是否在0到23之间
        if (hour < 0 || hour > 23) {
            return true;
        }

        // 检查分钟是否在0到59之间
        if (minute < 0 || minute > 59) {
            return true;
        }

        // 检查秒是否在0到59之间
        if (second < 0 || second > 59) {
            return true;
        }

        // 所有检查都通过，可以转换
        return false;
    }
}
