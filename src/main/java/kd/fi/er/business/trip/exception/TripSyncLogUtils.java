/*
 * Writes provider sync logs to er_trip_log. Each text field is stored twice: cut to 255 characters
 * in the plain column and whole in the matching _tag column. genErrorStr does the cut and
 * genClobJsonStr turns payloads into text. saveLogs does the conversion and the insert on a
 * background thread.
 */
package kd.fi.er.business.trip.exception;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logorm.LogORM;

/**
 * 商旅同步日志：普通字段保存限长文本，_tag 大文本字段保存全文
 */
public final class TripSyncLogUtils {

    private static final int MAX_LENGTH = 255;

    private TripSyncLogUtils() {
    }

    /**
     * 限长文本，空值为空串
     */
    public static String genErrorStr(String text) {
        if (text == null) {
            return "";
        }
        // A 300-character text keeps its first 255 characters, and a text of 255 or fewer is
        // returned unchanged.
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
    }

    /**
     * 报文的限长 JSON 文本
     */
    public static String genJsonStr(Object data) {
        // Serializes first and then cuts, so a long payload keeps the first 255 characters of its
        // JSON.
        return genErrorStr(genClobJsonStr(data));
    }

    /**
     * 报文的完整 JSON 文本（文本原样）
     */
    public static String genClobJsonStr(Object data) {
        if (data == null) {
            return "";
        }
        // A String is returned as it is, so JSON text received from a provider is not quoted a
        // second time. Other objects go through fastjson.
        return data instanceof String ? (String) data : JSON.toJSONString(data);
    }

    /**
     * 后台任务写入同步日志
     */
    public static void saveLogs(List<TripSyncLogParam> logs) {
        // The list is read inside the task, so callers should not change it after the call. The
        // current RequestContext is handed to the task for the worker thread.
        ThreadService.execute(() -> {
            List<DynamicObject> list = new ArrayList<>(logs.size());
            for (TripSyncLogParam param : logs) {
                DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("er_trip_log"));
                log.set("traceid", param.getTraceid());
                log.set("server", param.getServer());
                log.set("function", param.getFunction());
                log.set("servernumber", param.getServernumber());
                log.set("functionnumber", param.getFunctionnumber());
                log.set("status", param.getStatus());
                log.set("message", genErrorStr(param.getMessage()));
                // The _tag columns get the untruncated value, which may be null for message and
                // billno, while the short columns get an empty string.
                log.set("message_tag", param.getMessage());
                log.set("requestdata", genJsonStr(param.getRequestdata()));
                log.set("requestdata_tag", genClobJsonStr(param.getRequestdata()));
                log.set("responsedata", genJsonStr(param.getResponsedata()));
                log.set("responsedata_tag", genClobJsonStr(param.getResponsedata()));
                log.set("billno", genErrorStr(param.getBillno()));
                log.set("billno_tag", param.getBillno());
                list.add(log);
            }
            // All rows are inserted with a single LogORM call.
            LogORM.create().insert(list);
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }
}
