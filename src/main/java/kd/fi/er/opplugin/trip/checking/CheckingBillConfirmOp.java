/*
 * Confirms supplier checking bills for the selected records. A validator turns each selected bill
 * number into a prefix and a LIKE pattern, then loads every matching checking bill of the same
 * supplier. It groups the rows by prefix and lets a supplier-specific processor build one request
 * body per group. It sends the request and writes status "3" back to rows whose prefix came back
 * as "success". Selected bills whose prefix failed get an error message. Log parameters that the
 * processor gathers while sending are copied and inserted into er_trip_log on a background task,
 * so saveErrorLogDO must run after sendRequest.
 */
package kd.fi.er.opplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.factory.CheckingBillConfirmProcessorFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Operation plugin whose whole flow runs inside the validator added in onAddValidators, so
 * confirmation happens while the operation is being validated and failures are reported as
 * validation errors per bill.
 */
public class CheckingBillConfirmOp extends AbstractOperationServicePlugIn {
    /**
     * Separates a bill-number prefix from its suffix, e.g. "2023091500000172-1" yields the prefix
     * "2023091500000172"; every prefix derivation in this class cuts at the first occurrence.
     */
    private String splitSign = "-";
    private static Log logger = LogFactory.getLog(CheckingBillConfirmOp.class);
    /**
     * Reset to an empty list at the start of each validation and filled by the processor during
     * sendRequest; saveErrorLogDO copies it before handing it to another thread.
     */
    protected List<TripSyncLogParam> tripSyncLogParamList = null;//日志参数
    /**
     * Written only by initSyncLogParam.
     */
    protected TripSyncLogParam tripSyncLogParam = null;//日志参数

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read from the selected data entities by buildFilter and dealResultMap,
        // so they must be loaded with the operation's data.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billnum");
        fieldKeys.add("billstatusname");
        fieldKeys.add("server");
        fieldKeys.add("operationtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // A fresh list per run keeps log entries of an earlier validation from being saved
                // again.
                tripSyncLogParamList = new LinkedList<>();
                logger.info("进入账单确认逻辑");
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                String server = "";
                // Filled by buildFilter with one or more LIKE patterns per selected bill; it stays
                // empty when no bill yields a pattern.
                List<String> billExpressionList = Lists.newArrayListWithCapacity(16);
                //key为前缀
                Map<String, String> billNumAndBusinessTypeMap = Maps.newHashMapWithExpectedSize(16);
                //过滤服务商
                server = buildFilter(billEntitys, server, billExpressionList, billNumAndBusinessTypeMap);
                // With no patterns nothing is loaded, sent or saved, and no error message is
                // added.
                if (CollectionUtils.isNotEmpty(billExpressionList)) {
                    QFilter qFilter = new QFilter("server", "=", server);
                    // The first pattern is joined with and, the rest with or; e.g. patterns "A%"
                    // and "B%" give server = S and billnum like A%, or billnum like B%, and the
                    // second server filter passed to load restricts the rows to supplier S again.
                    int index = 0;
                    for (String billNum : billExpressionList) {
                        if (index == 0) {
                            index++;
                            qFilter.and(QFilter.like("billnum", billNum));
                            continue;
                        }
                        qFilter.or(QFilter.like("billnum", billNum));
                    }
                    // Loads every field that grouping, the processors and the final save need,
                    // including formid for the detail queries and settlemain for the ALI filter.
                    DynamicObject[] allSelectedListData = BusinessDataServiceHelper.load(
                            "er_checkingbill",
                            "operationtype,id,settlementamount,server,billnum,billstatusname,formid,settlemain",
                            new QFilter[]{
                                    qFilter,
                                    new QFilter("server", "=",
                                            server)});
                    // A mutable copy, because rows are removed from it below.
                    List<DynamicObject> waitRemoveIfData = Arrays.stream(allSelectedListData).collect(Collectors.toList());
                    // For ALI, only rows whose settlement entity primary key matches one of the
                    // selected bills' settlement entities are kept.
                    if (Supplier.ALI.name().equals(server)) {
                        Set<Long> settleMainIds = new HashSet<>(16);
                        for (ExtendedDataEntity billEntity : billEntitys) {
                            DynamicObject dataEntity = billEntity.getDataEntity();
                            if (dataEntity != null) {
                                settleMainIds.add(ErCommonUtils.getPk(dataEntity.get("settlemain")));
                            }
                        }
                        waitRemoveIfData.removeIf(next -> !settleMainIds.contains(ErCommonUtils.getPk(next.get("settlemain"))));
                    }

                    Set<String> validateBillNums = billNumAndBusinessTypeMap.keySet();
                    // LIKE patterns match more than the exact prefix, e.g. "123%" also matches
                    // "1234-1"; each loaded row containing a selected prefix gets its own prefix
                    // derived again and is dropped unless that prefix equals the selected one
                    // exactly ("1234" is not "123", so the row goes).
                    for (String validateBillNum : validateBillNums) {
                        List<DynamicObject> samePreBillNums = waitRemoveIfData.stream()
                                .filter(dynamicObject -> dynamicObject.getString("billnum").contains(validateBillNum)).collect(Collectors.toList());
                        for (DynamicObject dynamicObject : samePreBillNums) {
                            String billnum = dynamicObject.getString("billnum");
                            String newBillNum = "";
                            // The same prefix rules are used in groupData and, for the hyphen and
                            // XIECHENG cases, in dealResultMap, so group keys, result keys and
                            // saved rows line up.
                            if (billnum.contains("-")) {
                                newBillNum = billnum.substring(0, billnum.indexOf("-"));
                            } else if (Supplier.XIECHENG.getValue().equals(server)) {
                                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                                    billnum = billnum.replace(businessType, "");
                                }
                                newBillNum = billnum;
                            } else if (Supplier.ALI.getValue().equals(server)) {
                                // For ALI the prefix is the text before the first underscore.
                                newBillNum = billnum.substring(0, billnum.indexOf("_"));
                            } else {
                                // Other suppliers' numbers without a hyphen are compared whole.
                                newBillNum = billnum;
                            }
                            if (newBillNum.equals(validateBillNum)) {
                                continue;
                            }
                            waitRemoveIfData.remove(dynamicObject);
                        }
                    }
                    // The filtered rows replace the loaded array, so grouping, counting and the
                    // later save use only exact matches.
                    allSelectedListData = waitRemoveIfData.toArray(new DynamicObject[0]);
                    Map<String, List<String>> formIdAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
                    Map<String, List<String>> billNumMap = new HashMap<>(16);
                    // groupData fills formIdAndBillNumMap and billNumMap as side effects; both are
                    // needed by the count step and by the processor parameters.
                    Map<String, List<DynamicObject>> groupBillData = groupData(allSelectedListData, formIdAndBillNumMap, billNumMap);
                    Set<Map.Entry<String, List<DynamicObject>>> entries = groupBillData.entrySet();

                    Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
                    // Only CHAILVYIHAO gets detail counts; for other suppliers countMap stays
                    // empty and travelNoOneCount is passed as null.
                    if (Supplier.CHAILVYIHAO.name().equals(server)) {
                        Set<String> formIds = Arrays.stream(allSelectedListData).filter(dynamicObject -> dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("formid"))).map(dynamicObject -> dynamicObject.getString("formid")).collect(Collectors.toSet());
                        countMap = groupCount(formIdAndBillNumMap, formIds);
                    }
                    JSONArray jsonArray = new JSONArray();
                    logger.info("获取账单确认处理类:{}", server);
                    // If no processor exists for the server the loop breaks at once, jsonArray
                    // stays empty and nothing is sent, so dealResultMap sees an empty result and
                    // marks every selected bill as failed.
                    CheckingBillConfirmProcessor processor = CheckingBillConfirmProcessorFactory.getProcessor(server);
                    Map<String, String> resultMap = new HashMap<>(16);
                    // One entry per bill-number prefix; the processor appends that group's body to
                    // jsonArray and may record per-prefix outcomes in resultMap.
                    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                        if (processor == null) {
                            break;
                        }
                        String billNum = entry.getKey();
                        List<DynamicObject> bills = entry.getValue();

                        Map<String, Object> needParams = new HashMap<>(16);
                        needParams.put("billNum", billNum);
                        needParams.put("bills", bills);
                        // countMap and billNumAndBusinessTypeMap are both keyed by prefix, the
                        // same key as the group.
                        needParams.put("travelNoOneCount", countMap.get(billNum));
                        needParams.put("businessType", billNumAndBusinessTypeMap.get(billNum));
                        // The full billNumMap from bill number to order numbers is passed to every
                        // group, not only this group's part.
                        needParams.put("billNumMap", billNumMap);

                        processor.buildConfirmedBodyParam(needParams, jsonArray, resultMap);

                    }
                    // Fills resultMap in place, keyed by prefix; the method's return value is not
                    // read here.
                    sendRequest(server, jsonArray, resultMap);
                    logger.info("账单确认解析结果{}", resultMap);
                    dealResultMap(billEntitys, server, allSelectedListData, resultMap);/*处理确认结果并更新账单状态*/
                    // Runs after sendRequest so the log entries the processor appended while
                    // sending are included.
                    saveErrorLogDO();
                }
            }

            // Marks loaded rows whose prefix maps to "success", saves all loaded rows, then
            // reports failures on the selected bills; an empty or null result fails every selected
            // bill and skips the save.
            private void dealResultMap(ExtendedDataEntity[] billEntitys, String server, DynamicObject[] allSelectedListData, Map<String, String> resultMap) {
                if (resultMap != null && !resultMap.isEmpty()) {/*确认成功的账单状态更新为已确认*/
                    for (DynamicObject dynamicObject : allSelectedListData) {
                        String billnum = dynamicObject.getString("billnum");
                        // Strips the hyphen suffix, or for XIECHENG the business-type strings, to
                        // look the row up by its prefix.
                        if (billnum.contains(splitSign)) {
                            billnum = billnum.substring(0, billnum.indexOf(splitSign));
                        } else if (Supplier.XIECHENG.getValue().equals(server)) {
                            for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                                billnum = billnum.replace(businessType, "");
                            }
                        }
                        String result = resultMap.get(billnum);
                        // Only the exact value "success" changes the status; any other value
                        // leaves the row unchanged, although it is still saved.
                        if (StringUtils.isNotEmpty(result) && result.equals("success")) {
                            dynamicObject.set("billstatusname", "3");
                        }
                    }

                    // The save runs in a required transaction; on failure the transaction is
                    // marked for rollback and the exception is rethrown wrapped, so validation
                    // ends with an exception instead of per-bill messages.
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            SaveServiceHelper.save(allSelectedListData);
                        } catch (Exception e) {
                            txHandle.markRollback();
                            throw new RuntimeException(e);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // Each selected bill's own number is reduced to the prefix used as the result
                    // key, then checked against the results.
                    for (ExtendedDataEntity billEntity : billEntitys) {/*判断账单确认处理结果，成功则不报错，失败则在单据中心提示*/
                        DynamicObject bill = billEntity.getDataEntity();
                        String erpBillNum = bill.getString("billnum");/*企业流水*/
                        // Only DIDI, CHAILVYIHAO and MEITUAN_NEW numbers containing a hyphen are
                        // cut at the hyphen here.
                        if ((Supplier.DIDI.name().equalsIgnoreCase(server) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(server)
                                || Supplier.MEITUAN_NEW.name().equalsIgnoreCase(server) ) && StringUtils.isNotEmpty(erpBillNum)
                                && erpBillNum.contains(splitSign)) {
                            /*截取编号前缀*/
                            erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                        } else {
                            if (Supplier.XIECHENG.name().equalsIgnoreCase(server)) {
                                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                                    erpBillNum = erpBillNum.replace(businessType, "");
                                }
                            }
                        }

                        // A recorded outcome other than "success" is shown as the error message
                        // for that bill.
                        if (resultMap.containsKey(erpBillNum) && !"success".equals(resultMap.get(erpBillNum))) {
                            addErrorMessage(billEntity, resultMap.get(erpBillNum));
                        }
                        // For XIECHENG a prefix missing from the results also counts as a failure;
                        // for other suppliers a missing prefix adds no message.
                        if (!resultMap.containsKey(erpBillNum) &&
                                Supplier.XIECHENG.name().equalsIgnoreCase(server)) {
                            addErrorMessage(billEntity,
                                    ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                            "fi-er-opplugin", new Object[0]));
                        }
                    }
                } else {
                    // Reached when the result map is null or empty: every selected bill gets the
                    // generic failure message and nothing is saved.
                    for (ExtendedDataEntity billEntity : billEntitys) {
                        addErrorMessage(billEntity, ResManager
                                .loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                        "fi-er-opplugin"));
                    }
                }
            }


        });
    }

    /**
     * Insertion runs on a background task, so it does not delay or fail the validation that calls
     * it.
     */
    private void saveErrorLogDO() {/*异步保存日志输出*/
        // A copy taken now, so that resetting the field in a later validation does not change what
        // this task saves.
        List<TripSyncLogParam> loglist = new ArrayList<>(tripSyncLogParamList);
        logger.info("账单确认日志保存{}", loglist.size());
        // The current RequestContext is passed so the task runs with the caller's context.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // With nothing to save only the trace id is logged.
                if (loglist.isEmpty()) {
                    logger.info("账单确认日志保存,Traceid{}", RequestContext.get().getTraceId());
                    return;
                }
                logger.info("商旅集成，日志保存：loglist:{},traceid:{}", loglist.size(), loglist.get(0).getTraceid());
                // Each log parameter becomes one er_trip_log record; message, request data,
                // response data and bill number are stored twice, formatted by TripSyncLogUtils in
                // the plain field and raw or as a CLOB string in the matching _tag field.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
                ArrayList<DynamicObject> list = new ArrayList<>();
                for (TripSyncLogParam logParam : loglist) {
                    DynamicObject triplog = new DynamicObject(entityType);
                    triplog.set("traceid", logParam.getTraceid());
                    triplog.set("server", logParam.getServer());
                    triplog.set("function", logParam.getFunction());
                    triplog.set("servernumber", logParam.getServernumber());
                    triplog.set("functionnumber", logParam.getFunctionnumber());
                    triplog.set("status", logParam.getStatus());
                    triplog.set("message", TripSyncLogUtils.genErrorStr(logParam.getMessage()));
                    triplog.set("message_tag", logParam.getMessage());
                    triplog.set("requesturl", logParam.getRequesturl());
                    triplog.set("requestdata", TripSyncLogUtils.genJsonStr(logParam.getRequestdata()));
                    triplog.set("requestdata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getRequestdata()));
                    triplog.set("responsedata", TripSyncLogUtils.genJsonStr(logParam.getResponsedata()));
                    triplog.set("responsedata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getResponsedata()));
                    triplog.set("billno", TripSyncLogUtils.genErrorStr(logParam.getBillno()));
                    triplog.set("billno_tag", logParam.getBillno());

                    // User and operation names are always written as empty strings.
                    triplog.set("username", "");
                    triplog.set("opname", "");
                    list.add(triplog);
                }
                // All records are inserted together in one required transaction; a failure marks
                // rollback and rethrows wrapped.
                LogORM logORM = LogORM.create();
                try (TXHandle txHandle = TX.required()) {
                    try {
                        logORM.insert(list);
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw new RuntimeException(e);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }

    /**
     * Builds the LIKE patterns and the prefix-to-business-type map from the selected bills and
     * returns the last non-empty server. DIDI, CHAILVYIHAO and MEITUAN_NEW with a hyphen use
     * prefix plus "%" (e.g. "2023091500000172-1" gives "2023091500000172%"). XIECHENG strips
     * business types and uses "%" plus the rest. MEIYA and TONGCHENG use the exact number. ALI
     * uses the text before the underscore plus "%". Any other case adds no pattern.
     */
    private String buildFilter(ExtendedDataEntity[] billEntitys, String server, List<String> billExpressionList, Map<String, String> billNumAndBusinessTypeMap) {
        for (ExtendedDataEntity billEntity : billEntitys) {
            DynamicObject bill = billEntity.getDataEntity();
            String serverName = bill.getString("server");
            String erpBillNum = bill.getString("billnum");/*企业流水*/

            // Bills without a number are skipped entirely; their server is not considered either.
            if (StringUtils.isEmpty(erpBillNum)) {
                continue;
            }
            String operationtype = bill.getString("operationtype");
            if ((Supplier.DIDI.name().equalsIgnoreCase(serverName) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName)
                    || Supplier.MEITUAN_NEW.name().equalsIgnoreCase(serverName) )
                    && erpBillNum.contains(splitSign)) {
                erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                billExpressionList.add(erpBillNum + "%");
            } else {
                if (Supplier.XIECHENG.name().equalsIgnoreCase(serverName)) {
                    for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                        erpBillNum = erpBillNum.replace(businessType, "");
                    }
                    billExpressionList.add("%" + erpBillNum);
                } else if (!Supplier.MEIYA.name().equalsIgnoreCase(serverName) && !Supplier.TONGCHENG.name().equalsIgnoreCase(serverName)) {
                    if (Supplier.ALI.name().equalsIgnoreCase(serverName)) {
                        erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf("_"));
                        billExpressionList.add(erpBillNum + "%");
                    }
                } else {
                    billExpressionList.add(erpBillNum);
                }
            }
            // Later bills overwrite earlier ones, so the last non-empty server wins.
            if (StringUtils.isNotEmpty(serverName)) {
                server = serverName;
            }
            // For DIDI, operation type "3" records business type "0" and adds another prefix plus
            // "%" pattern, so such a bill still gets a pattern without a hyphen; any other DIDI
            // operation type records "1". Other suppliers store the raw operation type. A repeated
            // prefix keeps the last value.
            if (Supplier.DIDI.name().equalsIgnoreCase(serverName)) {
                if ("3".equals(operationtype)) {
                    billNumAndBusinessTypeMap.put(erpBillNum, "0");
                    billExpressionList.add(erpBillNum + "%");
                } else {
                    billNumAndBusinessTypeMap.put(erpBillNum, "1");
                }
            } else {
                billNumAndBusinessTypeMap.put(erpBillNum, operationtype);
            }
        }
        return server;
    }

    /**
     * 按表单查询明细数据，统计每个账单编号前缀对应的明细数量。
     *
     * @param formIdAndBillNumMap key 为表单标识，value 为该表单对应的账单编号列表
     * @param formIds             需要统计的表单标识集合
     * @return key 为账单编号前缀，value 为明细数量
     */
    private Map<String, Integer> groupCount(Map<String, List<String>> formIdAndBillNumMap, Set<String> formIds) {
        // Each form's detail rows are queried by batchno against that form's full bill numbers and
        // grouped by batchno; each batch's row count is added under its prefix, e.g. batches "A-1"
        // with 2 rows and "A-2" with 3 rows give A = 5.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (String formId : formIds) {
            List<String> billNums = formIdAndBillNumMap.get(formId);
            // Forms without collected bill numbers and forms with no matching detail rows add
            // nothing.
            if (CollectionUtils.isEmpty(billNums)) {
                continue;
            }
            DynamicObjectCollection data = QueryServiceHelper.query(formId, "id,batchno",
                    new QFilter[]{new QFilter("batchno", "in", billNums)});
            if (data.isEmpty()) {
                continue;
            }
            Map<String, List<DynamicObject>> detailCheckingBills = data.stream().
                    collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("batchno")));
            Set<Map.Entry<String, List<DynamicObject>>> entries = detailCheckingBills.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                String key = entry.getKey();
                if (key.contains(splitSign)) {
                    key = key.substring(0, key.indexOf(splitSign));
                }

                if (countMap.containsKey(key)) {
                    Integer count = countMap.get(key);
                    count += entry.getValue().size();
                    countMap.put(key, count);
                } else {
                    countMap.put(key, entry.getValue().size());
                }
            }
        }
        return countMap;
    }

    /**
     * 按账单编号前缀分组账单数据，同时按表单收集账单编号，
     * 并查询每个账单编号对应的订单号存入 billNumMap。
     *
     * @param allSelectedListData  账单数据列表
     * @param formIdAndBillNumMap  key 为表单标识，value 为该表单的账单编号列表
     * @param billNumMap           key 为账单编号，value 为对应的订单号列表
     * @return                     按账单编号前缀分组后的账单数据
     */
    private Map<String, List<DynamicObject>> groupData(DynamicObject[] allSelectedListData, Map<String, List<String>> formIdAndBillNumMap, Map<String, List<String>> billNumMap) {
        // Keys are prefixes derived per the row's own server, so rows "X-1" and "X-2" fall into
        // group "X".
        Map<String, List<DynamicObject>> groupBillData = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : allSelectedListData) {
            String billNum = dynamicObject.getString("billnum");/*把企业流水里-xxx拿出来比较*/
            // Rows with an empty number are neither grouped nor collected for the detail queries.
            if (StringUtils.isEmpty(billNum)) {
                continue;
            }
            /*去掉账单编号后缀*/
            if (billNum.contains(splitSign)) {
                billNum = billNum.substring(0, billNum.indexOf(splitSign));
            } else if (Supplier.XIECHENG.getValue().equals(
                    dynamicObject.getString("server"))) {
                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                    billNum = billNum.replace(businessType, "");
                }
            } else if (Supplier.ALI.getValue().equals(dynamicObject.getString("server"))) {
                // For ALI the text before the first underscore is the group key.
                billNum = billNum.substring(0, billNum.indexOf("_"));
            }
            /*按账单编号前缀分组*/
            if (groupBillData.containsKey(billNum)) {
                groupBillData.get(billNum).add(dynamicObject);
            } else {
                List<DynamicObject> dataList = Lists.newArrayListWithCapacity(16);
                dataList.add(dynamicObject);
                groupBillData.put(billNum, dataList);
            }
            /*按表单收集完整的账单编号，用于后续查询*/
            String formId = dynamicObject.getString("formid");
            // Full numbers keep their suffix here, because the later detail and order queries
            // match them with an in filter.
            if (formIdAndBillNumMap.containsKey(formId)) {
                List<String> billNumList = formIdAndBillNumMap.get(formId);
                billNumList.add(dynamicObject.getString("billnum"));/*如：2023091500000172-1*/
            } else {
                List<String> billNumList = Lists.newArrayListWithCapacity(16);
                billNumList.add(dynamicObject.getString("billnum"));/*如：2023091500000172-1*/
                formIdAndBillNumMap.put(formId, billNumList);
            }
        }

        /**查询账单编号对应的订单号*/
        formIdAndBillNumMap.forEach((key, value) -> {
            DynamicObjectCollection datas = QueryServiceHelper.query(key, "ordernum,checkingbillnum",
                    new QFilter[]{new QFilter("checkingbillnum", "in", value)});
            billNumMap.putAll(datas.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("ordernum")))
                    .collect(Collectors.toMap(obj -> obj.getString("checkingbillnum"),
                    obj -> {
                        List<String> objects = new ArrayList<>();
                        objects.add(obj.getString("ordernum"));
                        return objects;
                    }, (exist, newData) -> {
                        exist.addAll(newData);
                        return exist;
                    })));
        });
        return groupBillData;
    }

    /**
     * Suppliers whose bills are actually sent for confirmation; membership is checked by exact
     * enum name.
     */
    private static final String[] NEED_CONFIRMED_SERVERS = new String[]{Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(),
            Supplier.XIECHENG.name(), Supplier.MEIYA.name(), Supplier.TONGCHENG.name(), Supplier.MEITUAN_NEW.name(), Supplier.ALI.name()};

    /**
     * Returns a new empty map, without sending or touching resultMap, when the server is not
     * listed or nothing was built; otherwise the processor fills resultMap in place and appends
     * its log entries to tripSyncLogParamList.
     */
    private Map<String, String> sendRequest(String server, JSONArray jsonArray, Map<String, String> resultMap) {/*发送请求*/
        if (!Arrays.asList(NEED_CONFIRMED_SERVERS).contains(server)) {/*其他商旅类型不需要账单确认*/
            return Maps.newHashMap();
        }
        if (jsonArray == null || jsonArray.size() == 0) {
            return Maps.newHashMap();
        }
        CheckingBillConfirmProcessor processor = CheckingBillConfirmProcessorFactory.getProcessor(server);
        processor.process(jsonArray, resultMap, this.tripSyncLogParamList);
        return resultMap;
    }

    /**
     * Builds the log parameter from the request trace id, the er_biz_info name whose number equals
     * the server (empty when none is cached), the function number er_checkingbill_confirm and the
     * current time. The object created first is replaced by the one built afterwards.
     */
    @Deprecated
    public void initSyncLogParam(String server) {
        this.tripSyncLogParam = new TripSyncLogParam();/*初始化持有的日志参数*/
        String functionname = ResManager.loadKDString("月结账单确认", "CheckingBillConfirmOp_15", "fi-er-opplugin");/*账单确认功能*/
        QFilter filter = new QFilter("number", "=", server);
        DynamicObject cacheObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
                "name", new QFilter[]{filter});
        String servername = "";
        if (null != cacheObject) {
            servername = cacheObject.getString("name");
        }
        this.tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname);
        this.tripSyncLogParam.setServernumber(server);
        this.tripSyncLogParam.setFunctionnumber("er_checkingbill_confirm");
        this.tripSyncLogParam.setSynctime(new Date());
    }
}
