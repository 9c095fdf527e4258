/*
 * After a bill operation's transaction completes, copies each bill's attachment-panel files that
 * are not yet in the invoiceattachinfo entry into new entry rows. When OCR is enabled, it also
 * submits those new files' URLs to an OCR classification service and writes the returned task id
 * onto the matching rows. onPreparePropertys loads all fields so that the entry collection is
 * present on the entities handed to afterExecuteOperationTransaction. Bills that gained rows are
 * collected and saved together in one call after the loop.
 */
package kd.fi.er.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据操作后：
 * 1：将附件面板中的新附件同步到附件分录并保存
 * 2：启用OCR时对新附件进行ocr分类
 */
public class AttachmentAfterSaveOP extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AttachmentAfterSaveOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loading every field makes invoiceattachinfo and its attachurl values available, so the
        // duplicate check below sees the rows that already exist.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Bills are gathered here and saved in one batch at the end; the capacity is the bill
        // count, since each bill is added at most once.
        ArrayList<DynamicObject> saveList = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            // 同步附件面板的附件信息
            String formId = bill.getDynamicObjectType().getName();
            List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(formId, bill.getPkValue(), "attachmentpanel");
            List<String> urls = new ArrayList<>(16);
            // 标识是否有了新的附件
            boolean isSave = false;
            // 每一条数据是附件的一个信息
            for (int i = 0; i < attachmentData.size(); i++) {
                Map<String, Object> attachment = attachmentData.get(i);
                String url = (String) attachment.get("relativeUrl");
                // 过滤已经保存过的附件
                DynamicObjectCollection coll = bill.getDynamicObjectCollection("invoiceattachinfo");
                // Deduplication is by relative URL only: a panel file is skipped if its URL
                // already appears in any entry row, including a row added earlier in this loop.
                boolean isExist = coll.stream().anyMatch(d -> d.getString("attachurl").equals(url));
                if (!isExist) {
                    // 记录新附件的URL
                    urls.add(url);
                    // 只添加新的附件
                    DynamicObject addNew = coll.addNew();
                    addNew.set("attachno", (String) attachment.get("uid"));
                    addNew.set("attachname", (String) attachment.get("name"));
                    addNew.set("originalname", (String) attachment.get("name"));
                    addNew.set("attachtype", (Integer) attachment.get("fileSource"));
                    addNew.set("attachurl", url);
                    isSave = true;
                }
            }
            // 有新附件时才保存单据
            if (isSave) {
                // The bill is queued by reference, so the OCR fields set further down on the same
                // rows are still included when it is saved.
                saveList.add(bill);
            }

            // 调用OCR分类服务，更新OCR状态和 TASKID
            if (ErStdConfig.getEnableOcr()) {
                try {
                    String clsNumber = ErStdConfig.getCLSNumber();
                    // urls holds only this bill's newly added attachments; the service is called
                    // even when that list is empty.
                    String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService", "classifyFilesForOpenApi", new Object[]{clsNumber, urls});
                    log.info("调用OcrClassifierService.classifyFilesForOpenApi，入参classifierNumber：{}, urls: {}, 返回：{}", clsNumber, urls,resultStr);
                    if (StringUtils.isNotEmpty(resultStr)) {
                        JSONObject resultJson = JSONObject.parseObject(resultStr);
                        // 返回结果的data为批次号taskId
                        String taskId = resultJson.getString("data");
                        if (StringUtils.isNotEmpty(taskId)) {
                            // 只修改新增附件的OCR状态和 TASKID
                            DynamicObjectCollection coll = bill.getDynamicObjectCollection("invoiceattachinfo");
                            for (int i = 0; i < coll.size(); i++) {
                                // Matching by URL limits the update to rows created in this pass;
                                // for example, with existing row A and new rows B and C, only B
                                // and C get ocrstatus 0 and the task id.
                                if (urls.contains(coll.get(i).get("attachurl"))) {
                                    coll.get(i).set("ocrstatus", 0);
                                    coll.get(i).set("taskid", taskId);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in the OCR call or parsing is logged and swallowed, so the
                    // bill's new rows are still saved.
                    log.error("报错信息", ex);
                }
            }
        }
        // Bills that gained no new rows are not saved here.
        if (saveList.size() > 0)
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }
}
