/*
 * An operation plugin that, after the operation's transaction ends, turns each bill into a JSON
 * payload. The payload holds header fields, the policy type numbers, the large-text tag fields and
 * the entry rows. It is posted to a URL built from app parameters. The response is written into
 * the two tag fields that the form plugin displays, and each bill is then saved.
 * onPreparePropertys loads every field so the payload builder can read any of them.
 */
package yem.shmjs.sys.bill.policynumber.op;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.shmjs.sys.bill.util.Util;

public class PolicyNumberAuditSyncPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PolicyNumberAuditSyncPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        /*
         * 预加载全部属性
         */
        e.getFieldKeys().addAll(this.billEntityType.getFields().keySet());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Each bill is posted and saved on its own. An IOException is rethrown as a
        // RuntimeException, which stops the loop, so later bills are not sent.
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            this.syncPolicy(entity);

        }
    }

    private void syncPolicy(DynamicObject entity) {
        long currentOrgId = YEM.getCurrentOrgId();
        // Parameters come from the app uav6_smcl for the current user's org, not the bill's
        // creating org.
        Map<String, Object> appParams = SystemParamUtil.getAppParams("uav6_smcl", currentOrgId);
        JSONObject obj = new JSONObject();
        //同步数据信息
        getJSONobject(entity, obj);
        //请求参数
        try {
            String yemAddress = (String) appParams.get("uav6_address");
            String yemUrl = (String) appParams.get("uav6_tokens");
            //生成请求地址
            String fullUrl = yemAddress + yemUrl;
            //获取返回数据
            JSONObject responseMap = Util.RMBunti(fullUrl, obj);
            // The comparison with 200 unboxes this Integer, so the response must carry a numeric
            // code.
            Integer code = (Integer) responseMap.get("code");
            String msg = (String) responseMap.get("msg");
            // On 200 the msg becomes the detail text shown as Markdown. In both branches the whole
            // response is stored as the log JSON.
            if (code == 200) {
                entity.set("uav6_informationdetails_tag", msg);
                entity.set("uav6_rzjsons_tag", responseMap.toString());
            } else {
                entity.set("uav6_rzjsons_tag", responseMap.toString());
            }
            // Saving happens after the operation's transaction has ended, so it is a separate save
            // of each entity.
            SaveServiceHelper.save(new DynamicObject[]{entity});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void getJSONobject(DynamicObject entity, JSONObject obj) {

        // The "#" pattern formats to a whole number with HALF_EVEN rounding and no grouping;
        // 1234567.5 becomes "1234568" and 2.5 becomes "2".
        DecimalFormat df = new DecimalFormat("#");
        df.setGroupingUsed(false);
        //子表数据存储
        List<JSONObject> list = new ArrayList<>();

        //入参信息
        obj.put("fId", entity.getLong("id"));
        obj.put("fname", entity.getString("name"));
        obj.put("fnumber", entity.getString("number"));
        obj.put("fkYemCoopobj", entity.getString("uav6_coopobj"));
        obj.put("fkYemProjectprice", df.format(entity.getBigDecimal("uav6_projectprice")));
        obj.put("fkYemAppdate",getdate(entity,"uav6_appdate"));
        obj.put("fkYemStopamt", df.format(entity.getBigDecimal("uav6_stopamt")));
        obj.put("tkYemTimerangeStart",getdate(entity,"uav6_timerange_start"));
        obj.put("tkYemTimerangeEnd",getdate(entity,"uav6_timerange_end"));
        //需要可行性分析
        obj.put("needFeasibilityAnalysis", true);

        DynamicObjectCollection objectCollection = entity.getDynamicObjectCollection("uav6_ploytype");
        //多选基础资料项目编码取出
        StringBuilder number = new StringBuilder();
        // Each multi-select row holds the chosen record in fbasedataid; their numbers are joined
        // with commas in row order, for example "P01,P02".
        for (DynamicObject dynamicObject : objectCollection) {
            DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
            if (number.length() == 0) {
                number = new StringBuilder(fbasedataid.getString("number"));
                continue;
            }
            number.append(",").append(fbasedataid.getString("number"));
        }

        // Unlike the other amounts, the deposit is sent as the raw BigDecimal, without rounding to
        // a whole number.
        obj.put("fkUav6Deposit", entity.getBigDecimal("uav6_deposit"));
        obj.put("ploytypeYemType", number.toString());
        obj.put("fkYemPlanTag", getLargeTextTag(entity, "uav6_plan"));
        obj.put("fkYemExpectedProfit", df.format(entity.getBigDecimal("uav6_expectedprofit")));
        obj.put("fkYemExpectedProfitdescTag", getLargeTextTag(entity, "uav6_expectedprofitdesc"));
        obj.put("fkYemOpreasonTag", getLargeTextTag(entity, "uav6_opreason"));
        obj.put("fkYemRiskplanTag", getLargeTextTag(entity, "uav6_riskplan"));
        obj.put("fkYemOtherinfoTag", getLargeTextTag(entity, "uav6_otherinfo"));
        //子表
        DynamicObjectCollection yemTeClbgFlxx = entity.getDynamicObjectCollection("uav6_te_clbg_flxx");
        getEntryRows(yemTeClbgFlxx, list);
        obj.put("yemTeClbgFlxx", list);
    }

    @NotNull
    private static String getdate(DynamicObject entity, String key) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date date = entity.getDate(key);
        if (date ==null){
            return "";
        }
        return sdf.format(date);
    }

    /**
     * Each entry row becomes one JSON object appended to list. A missing variety or contract is
     * sent as an empty name. Amounts and quantities are rounded to whole numbers, like the header
     * amounts.
     */
    private static void getEntryRows(DynamicObjectCollection yemTeClbgFlxx, List<JSONObject> list) {
        DecimalFormat df = new DecimalFormat("#");
        df.setGroupingUsed(false);
        for (DynamicObject teClbgFlxx : yemTeClbgFlxx) {
            JSONObject jsonObject = new JSONObject();
            String varietyName = "";
            String constractName = "";
            DynamicObject yemVariety = teClbgFlxx.getDynamicObject("uav6_variety");
            if (yemVariety != null) {
                varietyName = yemVariety.getString("name");
            }
            DynamicObject yemConstract = teClbgFlxx.getDynamicObject("uav6_constract");
            if (yemConstract != null) {
                constractName = yemConstract.getString("name");
            }
            //主键
            jsonObject.put("fEntryId", teClbgFlxx.getString("id"));
            //投资
            jsonObject.put("fkYemPlanamt", df.format(teClbgFlxx.getBigDecimal("uav6_planamt")));
            //数量
            jsonObject.put("fkYemQty", df.format(teClbgFlxx.getBigDecimal("uav6_qty")));
            //种类
            jsonObject.put("varietyName", varietyName);
            //合约
            jsonObject.put("constractName", constractName);
            //是否买卖
            String yemIsbuy = teClbgFlxx.getString("uav6_isbuy");
            // Code A maps to buy (买) and B to sell (卖); any other value leaves fkYemIsbuy out of
            // the row object.
            if ("A".equals(yemIsbuy)) {
                jsonObject.put("fkYemIsbuy", "买");
            } else if ("B".equals(yemIsbuy)) {
                jsonObject.put("fkYemIsbuy", "卖");
            }


            //添加到集合
            list.add(jsonObject);
        }
    }

    /**
     * Large text is read from a companion field named with a "_tag" suffix; for example
     * "uav6_plan" reads "uav6_plan_tag".
     */
    private static String getLargeTextTag(DynamicObject entity, String key) {
        return entity.getString(key + "_tag");
    }
}
