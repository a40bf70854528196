/*
 * Static helpers used across the business code: an emptiness test that isNotEmpty and getOpMsg
 * build on, the current user and org from the request context, operate options, message text
 * pulled from an operation result, an exchange-rate lookup in bd_exrate, and message sending
 * passed straight to the message service. None of them keep state between calls.
 */
package yem.base.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 通用工具：判空、当前用户与组织、操作选项与操作结果信息、汇率、消息。
 */
public class YEM {

    /** null, blank text, an empty collection, map or array, and a numeric 0 (an empty id) are empty. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Text is trimmed first, so a run of spaces counts as empty just like "".
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof BigDecimal) {
            // Checked before the general Number case: signum keeps a BigDecimal 0.5 non-empty and
            // makes 0.00 empty, where longValue would truncate 0.5 to 0.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numbers compare by their long value, so an id of 0L or an Integer 0 counts as
            // empty; a Boolean or Date falls through to non-empty.
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** 新的操作选项 */
    public static OperateOption getOption() {
        return OperateOption.create();
    }

    /** 不弹出提示信息的操作选项：忽略警告与交互 */
    public static OperateOption getOptionNoMsg() {
        OperateOption option = OperateOption.create();
        // These two variables make the operation skip warning prompts and interactive
        // confirmations, so it runs without dialogs.
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        return option;
    }

    /** 操作结果的提示信息，无提示时为其校验信息 */
    public static String getOpMsg(OperationResult result) {
        // A non-blank message wins; otherwise the joined validation messages are returned, which
        // may themselves be an empty string.
        if (isNotEmpty(result.getMessage())) {
            return result.getMessage();
        }
        return getOpErrorMsgNoTitle(result);
    }

    /** 操作结果的全部校验信息，不带标题 */
    public static String getOpErrorMsgNoTitle(OperationResult result) {
        StringBuilder msg = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            // A newline goes between messages only, never before the first, so errors a and b give
            // a, newline, b.
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(info.getMessage());
        }
        return msg.toString();
    }

    /**
     * 汇率：原币与本位币相同为1，否则取汇率表中该币别对在日期生效的最新汇率（bd_exrate），没有则为null。
     */
    public static BigDecimal getExchangeRate(Object exrateTable, Object currency, Object settleCurrency, Date date) {
        long curId = DynamicObject.toLong(currency);
        long settleId = DynamicObject.toLong(settleCurrency);
        // An id of 0 on either side or a null date returns null before any query is run.
        if (curId == 0L || settleId == 0L || date == null) {
            return null;
        }
        if (curId == settleId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", DynamicObject.toLong(exrateTable));
        filter.and(new QFilter("orgcur", "=", curId));
        filter.and(new QFilter("cur", "=", settleId));
        filter.and(new QFilter("effectdate", "<=", date));
        // Sorted by effectdate descending, so rates[0] is the newest rate effective on or before
        // the date; rates effective 10 days and 2 days before the query date give the second one.
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval,effectdate", filter.toArray(), "effectdate desc");
        return rates.length == 0 ? null : rates[0].getBigDecimal("excval");
    }

    /** 发送消息给用户 */
    public static void sendMessage(List<Long> receiverIds, String type, String title, String content, String tag) {
        MessageServiceHelper.sendMessage(receiverIds, type, title, content, tag);
    }
}
