/*
 * Stand-in for the OCR classifier service of the AI application: each call with files makes a
 * classification task, kept as a row of the entity cvp_ocrtask (classifier, files), and answers
 * {"data": task id}; a call with no files makes none and answers a failure.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class OcrClassifierService {

    public String classifyFilesForOpenApi(String classifierNumber, List<String> urls) {
        JSONObject answer = new JSONObject(true);
        if (urls == null || urls.isEmpty()) {
            return answer.fluentPut("success", false).fluentPut("message", "no files").toJSONString();
        }
        DynamicObject task = new DynamicObject(new DynamicObjectType("cvp_ocrtask"));
        task.set("classifier", classifierNumber);
        task.set("files", new ArrayList<>(urls));
        Store.get().save(task);
        return answer.fluentPut("success", true).fluentPut("data", String.valueOf(task.getPkValue())).toJSONString();
    }
}
