/*
 * Static helpers. One sends a JSON POST and returns the parsed reply. Others load application
 * parameters by app id and org, and find an entity's app id either by querying entity metadata or
 * from its main entity type. A private method turns text in the java.util.Date toString style into
 * a yyyy-MM-dd date.
 */
package yem.shmjs.sys.bill.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class Util {
    /**
     * Any failure is rethrown as a RuntimeException carrying only the original message. This
     * covers HTTP errors from RestTemplate, an empty reply and a parse failure. An empty or null
     * body raises the Chinese "empty return" message, which the catch then wraps again.
     */
    public static JSONObject RMBunti(String strurl, JSONObject body) throws IOException {
//        圈存接口请求
        RestTemplate restTemplate = new RestTemplate();
        // 创建请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        // 创建请求体和头部的 HTTP 实体
        HttpEntity<Map<String, Object>> request = new HttpEntity<>(body, headers);

        try {
            // 发送 POST 请求并获取响应
            ResponseEntity<String> response = restTemplate.postForEntity(strurl, request, String.class);
            String responseBody = response.getBody();
            if (responseBody == null || responseBody.isEmpty()) {
                throw new RuntimeException("软中返回信息为空！");
            }

            //获取到返回结果
            return JSONObject.parseObject(responseBody);

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    //获取参数
    public static Map getcaParameter (Long OrgId, String entityName){
        AppParam apm = new AppParam();
        apm.setAppId(Util.getAppid(entityName));
        apm.setOrgId(OrgId);
        // 加载应用参数
        return SystemParamServiceHelper.loadAppParameterFromCache(apm);
    }

    //获取自定义参数
    public static Map getsmclParameter(Long OrgId,String Appid) {
        // OrgId and Appid are ignored. The app code and the custom parameter search key are fixed
        // literals, so every call returns the same cached parameter map.
        AppInfo appInfo = AppMetadataCache.getAppInfo("应用编码");
        String appId = appInfo.getId();

        AppCustomParam appCustomParam = new AppCustomParam(appId);
        appCustomParam.getSearchKeySet().add("自定义参数标识");

        return SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
    }

    /**
     * 通过单据标识获取应用id
     * @param entityName
     */
    public static String getAppId(String entityName){
        String app_Id=null;
        QFilter qFilter = new QFilter("number", "=", entityName);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_entitymeta", "bizapp",new QFilter[]{qFilter});
        if (query.size() > 0) {
            app_Id = query.get(0).getString("bizapp");

        }
        return app_Id;
    }

    /**
     * 通过实体元数据对象来获取所在模块的id
     * @param entryKey
     */
    public static String getAppid(String entryKey){
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entryKey);
            return type.getAppId();
    }

    @NotNull
    private static String getString(String yemDate) {
        // 1. 处理时区格式：把"CST"替换为"GMT+08:00"
        String normalized = yemDate
                .replace("CST", "GMT+08:00");

        // 2. 解析带 GMT+08:00 的时区时间
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss 'GMT'xxx yyyy", Locale.US);
        ZonedDateTime zdt = ZonedDateTime.parse(normalized, inputFormatter);

        // 3. 转换到上海时区并提取本地日期（处理跨天）
        LocalDate date = zdt
                .withZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                .toLocalDate();

        // 4. 输出为 yyyy-MM-dd
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return date.format(outputFormatter);
    }
}
