/*
 * Operation plug-in whose validator, instead of only checking, pushes the ticked rows of the
 * request-bill and vehicle-bill entries to the chosen travel service and reports the outcome as
 * validation messages. For each entry, syncApplyBills loads the selected bills, groups them by
 * company and org, and asks TripCommonUtil.checkIsNeedBill whether each group may be pushed. It
 * pushes the allowed groups and returns the bill numbers of the refused ones. The validator then
 * pauses and reads the er_trip_log rows written under the current request's trace id, adding a
 * success or failure message for each ticked bill number.
 */
package kd.fi.er.opplugin.trip.order;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 同步申请单
 *
 */
public class SyncApplyBillOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// serverfield must be loaded because the validator reads it to pick the target service and
		// to decide whether vehicle bills are pushed at all.
		e.getFieldKeys().add("serverfield");
	}

    private final Log logger = LogFactory.getLog(SyncApplyBillOp.class);
    /**
     * Each prefix is joined to "billno" inside syncApplyBills to read the entry's bill-number
     * field, so "req" reads reqbillno and "vehicle" reads vehiclebillno.
     */
    private static final String REQ_PREFIX = "req";
    private static final String REQINTER_PREFIX = "reqinter";
    private static final String VEHICLE_PREFIX = "vehicle";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// All pushing runs inside this validator, and its results reach the caller only through
		// addMessage lines, one per bill number.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					String server = entity.getString("serverfield");

					DynamicObjectCollection reqEntry = entity.getDynamicObjectCollection("reqbillentryentity");
                    DynamicObjectCollection vehicleEntry = entity.getDynamicObjectCollection("vehiclebillentryentity");

                    // 勾选行 - 申请单
                    List<DynamicObject> reqSelectDatas =
                            reqEntry.stream().filter(obj -> obj.getBoolean("reqcheckbox")).collect(Collectors.toList());
                    // 勾选行 - 用车申请单
                    List<DynamicObject> vehicleSelectDatas =
                            vehicleEntry.stream().filter(obj -> obj.getBoolean("vehiclecheckbox")).collect(Collectors.toList());

                    // 是否有单据不满足规则
                    Set<String> needRemindBillNoSet = Sets.newHashSetWithExpectedSize(16);

                    if (CollectionUtils.isNotEmpty(reqSelectDatas)) {
                        // Request bills are always pushed with the er_tripreqbill form id here,
                        // though the log query below also accepts er_tripreqbill_inter rows.
                        needRemindBillNoSet.addAll(syncApplyBills(reqSelectDatas, REQ_PREFIX, "er_tripreqbill", server));
                    }
                    // 阿里不推送用车申请单
                    if (!Supplier.ALI.getValue().equals(server) && CollectionUtils.isNotEmpty(vehicleSelectDatas)) {
                        needRemindBillNoSet.addAll(
                                syncApplyBills(vehicleSelectDatas, VEHICLE_PREFIX, "er_dailyvehiclebill", server));
                    }

					//提示不允许同步的单据
					StringBuilder notSyncSb = new StringBuilder();
					// Every refused bill gets its own message, and the builder is recreated for
					// each bill so earlier texts are not repeated.
					if (CollectionUtils.isNotEmpty(needRemindBillNoSet)) {
						for (String s : needRemindBillNoSet) {
							notSyncSb = new StringBuilder();
							addMessage(dataEntity, notSyncSb.append(s).append(":").append(
									ResManager.loadKDString("该组织不允许同步当前类型审批单至对应服务商。",
											"TripSyncApplyBillMobPlugin_05", "fi-er-formplugin", new Object[0])
							).append("\n").toString());
						}
					}


                    // 推送完成提示
                    try {
						// Waits 200 ms before reading the push logs; if the sleep is interrupted,
						// the exception is only logged and the results are still collected.
						Thread.sleep(200);
					} catch (InterruptedException exception) {
                    	logger.error("休眠错误", exception);
					}

                    // 再次根据本次traceId查询日志表信息，获取同步成功、失败数据
                    Set<String> billNos = reqEntry.stream().filter(obj -> obj.getBoolean("reqcheckbox"))
                            .map(obj -> obj.getString("reqbillno"))
                            .collect(Collectors.toSet());
                    // Log rows whose billno_tag is not among the bill numbers ticked in this form
                    // are skipped when messages are built below.
                    billNos.addAll(vehicleEntry.stream().filter(obj -> obj.getBoolean("vehiclecheckbox"))
                            .map(obj -> obj.getString("vehiclebillno"))
                            .collect(Collectors.toSet()));

                    // 过滤出用户同步的三种类型申请单
					QFilter functionFilter =
							new QFilter("function", "=", "er_tripreqbill").or("function", "=", "er_dailyvehiclebill").or("function", "=", "er_tripreqbill_inter");
                    // Only rows carrying the current request's trace id and one of the three
                    // request form ids are read, tying the results to pushes made in this request.
                    DynamicObjectCollection logs = QueryServiceHelper
                            .query("er_trip_log",
                                    "server,status,billno_tag",
                                    new QFilter[]{
                                            new QFilter("traceid", "=", RequestContext.get().getTraceId()),
                                            functionFilter});

                    if (CollectionUtils.isNotEmpty(logs)) {
                        // Status "B" is reported as a failure and "A" as a success, matching the
                        // messages attached below.
                        Set<String> failBillNos = logs.stream().filter(obj -> obj.getString("status").equals("B"))
                                .map(obj -> obj.getString("billno_tag")).collect(Collectors.toSet());
                        // Success messages are produced only when at least one failure row exists;
                        // if every matching row has status A, no per-bill result is added.
                        if (CollectionUtils.isNotEmpty(failBillNos)) {
                            Set<String> successBillNos = logs.stream()
                                    .filter(obj -> obj.getString("status").equals("A"))
                                    .map(obj -> obj.getString("billno_tag")).collect(Collectors.toSet());
                            for (String successBillNo : successBillNos) {
                            	if (!billNos.contains(successBillNo)){
                            		continue;
								}

								notSyncSb = new StringBuilder();
								addMessage(dataEntity, notSyncSb.append(successBillNo).append(":").append(
										ResManager.loadKDString("同步成功。",
												"TripSyncApplyBillMobPlugin_08", "fi-er-formplugin", new Object[0])
								).append("\n").toString());
                            }

							// A bill number with both A and B rows receives both a success and a
							// failure message.
							for (String failBillNo : failBillNos) {
								if (!billNos.contains(failBillNo)){
									continue;
								}

								notSyncSb = new StringBuilder();
								addMessage(dataEntity, notSyncSb.append(failBillNo).append(":").append(
										ResManager.loadKDString("同步失败。",
												"TripSyncApplyBillMobPlugin_06", "fi-er-formplugin", new Object[0])
								).append("\n").toString());

							}


                        }
                    }
                }

            }

        });
    }

    /**
     * 推送允许同步的申请单，返回不允许同步的单据编号
     */
    private Set<String> syncApplyBills(List<DynamicObject> selectDatas, String prefix, String formId, String server) {
        // Blank bill numbers are dropped, and duplicates collapse because the numbers are
        // collected into a set.
        Set<String> billNos = selectDatas.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString(prefix + "billno")))
                .map(obj -> obj.getString(prefix + "billno")).
                collect(Collectors.toSet());
        // Only stored bills of formId whose billno matches a selected row are loaded; a selected
        // number with no stored bill is neither pushed nor returned as refused.
        DynamicObjectCollection bills = QueryServiceHelper
                .query(formId, "id,billno,company,org,applier.id", new QFilter[]{new QFilter("billno", "in", billNos)});
        // 根据公司、组织维度分类，逐个检查是否可以同步
        Map<String, List<DynamicObject>> sameCompanyAndOrgs = bills.stream().collect(
                Collectors.groupingBy(obj -> obj.getLong("company") + "-" + obj.getLong("org"))
        );
        // Keys look like "100-200" for company id 100 and org id 200; splitting on "-" gives
        // companyId 100 from index 0 and orgId 200 from index 1.
        Set<String> keySet = sameCompanyAndOrgs.keySet();
        // One map is reused for every group: both keys are overwritten on each pass, so it holds
        // the current group's ids when checkIsNeedBill is called.
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        // The per-group answer is kept so the push loop and the later removeIf give the same
        // verdict without asking checkIsNeedBill again.
        Map<String, Boolean> resultMap = Maps.newHashMapWithExpectedSize(keySet.size());
        for (String companyAndOrgKey : keySet) {
            String[] split = companyAndOrgKey.split("-");
            orgIdAndCompanyIdMap.put("orgId", Long.parseLong(split[1]));
            orgIdAndCompanyIdMap.put("companyId", Long.parseLong(split[0]));
            resultMap.put(companyAndOrgKey, TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, formId));
        }
        // 符合条件的进行推送
        Set<Map.Entry<String, Boolean>> entries = resultMap.entrySet();
        List<DynamicObject> needSyncBills = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<String, Boolean> entry : entries) {
            // Refused groups are skipped here; their bill numbers are gathered at the end of the
            // method.
            if (!entry.getValue()) {
                continue;
            }
            String companyAndOrgKey = entry.getKey();
            List<DynamicObject> billList = sameCompanyAndOrgs.get(companyAndOrgKey);
            if (CollectionUtils.isEmpty(billList)) {
                continue;
            }
            needSyncBills.addAll(billList);
        }
        if (CollectionUtils.isNotEmpty(needSyncBills)) {
            if ("er_tripreqbill".equals(formId) || "er_tripreqbill_inter".equals(formId)) {
                needSyncBills.forEach(
                        bill -> {
                            // Each bill is pushed in its own try block, so one failing push is
                            // logged and the remaining bills are still pushed.
                            try {
                                ActionLocalCache localCache = ActionLocalCache.get();
                                localCache.put("SyncReq.billType", formId);
                                TripCommonUtil.reqPush(bill.getString("billno"), bill.getString("id"), server, "1");
                            } catch (Exception ex) {
                                logger.error("不对外抛异常", ex);
                            }
                        });
            } else if ("er_dailyvehiclebill".equals(formId)) {
                needSyncBills.forEach(
                        bill -> {
                            try {
                                // Vehicle bills are pushed with the applier id as first argument,
                                // which is why applier.id is part of the query's field list.
                                CommonServiceHelper.dailyVehicleBillPush(bill.getLong("applier.id"), bill.getString("billno"), bill.getString("id"), server, "1");
                            } catch (Exception ex) {
                                logger.error("不对外抛异常", ex);
                            }
                        });
            }
        }

        // 剩余的不允许同步业务单号集合
        Set<String> restBillNos = Sets.newHashSetWithExpectedSize(sameCompanyAndOrgs.size());
        // 移除掉符合规则的
        sameCompanyAndOrgs.entrySet().removeIf(entry -> resultMap.get(entry.getKey()));
        // The removeIf must come after the push loop because it deletes allowed groups from
        // sameCompanyAndOrgs; what remains are refused groups, and an empty result means every
        // loaded bill was allowed.
        if (!sameCompanyAndOrgs.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> listEntry : sameCompanyAndOrgs.entrySet()) {
                restBillNos.addAll(
                        listEntry.getValue().stream().
                                map(obj -> obj.getString("billno"))
                                .collect(Collectors.toSet()));
            }
        }
        return restBillNos;
    }

}
