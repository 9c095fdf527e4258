/*
 * Carries a travel request change bill's effect over to the source bill it names through
 * sourcebillid, once an operation's transaction has ended. On audit, handleAudit saves a record
 * copy of the source bill if none exists yet. It then merges trip rows, their sub-entries and
 * travelers from the change bill into the source bill through updateSourceTrip and
 * copyPropertyVal, and runs the source bills' changed operation in one batch. For any other
 * operation it picks a changestatus value (1, 2 or a single space) from the operation key and from
 * queries over sibling change bills, then saves it onto the source bill. Only bills that
 * matchTripReqBiztype accepts for "2" are handled.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

public class TripReqInterChangeAuditOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TripReqInterChangeAuditOpPlugin.class);

    //变更完成操作
    private static final Set<String> CHANGE_COMPLETE_OPS = new HashSet<>(Collections.singletonList("closebill"));
    //需按条件判断变更状态的操作
    private static final Set<String> CHANGE_CONDITION_OPS = new HashSet<>(Arrays.asList("invalidbtn", "delete", "noapproval"));

    static final String CHANGE_STATUS_CHANGING = "1";

    static final String CHANGE_STATUS_COMPLETE = "2";

    /**
     * A single space, not an empty string, is the value written when no change state applies;
     * resolveChangeStatusByRecord returns it when nothing matches.
     */
    static final String CHANGE_STATUS_EMPTY = " ";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every bill field is loaded because audit copies whole entry rows; the seq fields of both
        // entry levels are added explicitly so row order is loaded too.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("tripentry.seq");
        fieldKeys.add("entryentity.seq");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if(bills == null || bills.length == 0) {
            return;
        }
        // An empty key, used when operateMeta is missing, falls into the final else branch and
        // yields status 1.
        String operateKey = getOperateKey();
        //1、审核后事件
        if("audit".equals(operateKey)){
        	handleAudit(bills);
        }else{
        	//2、其他操作反写原始单据变更状态
        	for(DynamicObject bill :bills) {
        		//非出差申请变更单
        		if(!TripReqInterUtil.matchTripReqBiztype(bill, "2")){
        			continue;
        		}
        		String changeStatus;
        		//2.1、删除时若有变更中的变更单则为变更中，否则按变更记录判断
        		if(CHANGE_CONDITION_OPS.contains(operateKey)){
        			// Example: a source bill has two change bills and one is deleted while the
        			// other is still in status B; the source stays at 1 instead of being
        			// recomputed from records.
        			if("delete".equals(operateKey)){
        				if(hasInProgressChangeBills(bill)){
        					changeStatus = CHANGE_STATUS_CHANGING;
        				}else {
        					changeStatus = resolveChangeStatusByRecord(bill);
        				}
        			} else {
        				// invalidbtn and noapproval skip the in-progress check and go straight to
        				// the record lookup.
        				changeStatus = resolveChangeStatusByRecord(bill);
        			}
                //2.2、关闭--变更完成
        		} else if(CHANGE_COMPLETE_OPS.contains(operateKey)){
                    changeStatus = CHANGE_STATUS_COMPLETE;
                    //其他操作默认当成变更中
                } else {
                    // Keys outside both sets, including save, mark the source as changing;
                    // writeBackChangeStatus further filters save by bill status.
                    changeStatus = CHANGE_STATUS_CHANGING;
                }
                writeBackChangeStatus(bill, changeStatus, operateKey);
        	}
        }
    }

    /**
     * 判断同一原始单据是否存在其他状态为A、B、C的变更单
     * @param changeBill 正在操作的变更单
     * @return true=存在正在进行中的变更单，false=不存在
     */
    private boolean hasInProgressChangeBills(DynamicObject changeBill){
        // With no source id there is nothing to query, so delete falls through to
        // resolveChangeStatusByRecord, which also returns the space value.
        String sourceIdStr = changeBill.getString("sourcebillid");
        if(StringUtils.isEmpty(sourceIdStr)){
            return false;
        }
        String entityName = changeBill.getDynamicObjectType().getName();
        QFilter filter = new QFilter("biztype", "=", "2");
        filter.and(new QFilter("sourcebillid", "=", sourceIdStr));
        filter.and(new QFilter("billstatus", "in", Arrays.asList("A", "B", "C")));
        // Excludes the operated bill so it is never counted as its own sibling.
        filter.and(new QFilter("id", "!=", changeBill.getPkValue()));
        return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
    }

    /**
     * 根据变更记录判断变更状态
     * @param changeBill 正在变更的单据
     * @return 有状态为E、I的变更单时为变更完成，否则为空
     */
    private String resolveChangeStatusByRecord(DynamicObject changeBill){
        String sourceIdStr = changeBill.getString("sourcebillid");
        if(StringUtils.isEmpty(sourceIdStr)){
            return CHANGE_STATUS_EMPTY;
        }
        String entityName = changeBill.getDynamicObjectType().getName();
        //是否有变更记录-有则当成变更完成
        QFilter existQfilter = new QFilter("biztype", "=", "2");
        existQfilter.and(new QFilter("sourcebillid", "=", sourceIdStr));
        existQfilter.and(new QFilter("billstatus", "in",Arrays.asList("E","I")));
        boolean hasRecord = QueryServiceHelper.exists(entityName, new QFilter[]{existQfilter});
        return hasRecord ? CHANGE_STATUS_COMPLETE : CHANGE_STATUS_EMPTY;
    }

    /**
     * 1、原始单据无变更记录时，复制原始单据保存一份变更记录
     * 2、更新原始单据
     * 3、执行原始单据的变更操作
     * @param bills
     */
    private void handleAudit(DynamicObject[] bills) {
        // Collects the updated source bills so the changed operation runs once for the whole
        // batch.
        List<DynamicObject> sourceBills = new ArrayList<>(bills.length);
        for(DynamicObject bill :bills) {
        	//非出差申请变更单
        	if(!TripReqInterUtil.matchTripReqBiztype(bill, "2")){
        		continue;
        	}
        	String sourceIdStr = bill.getString("sourcebillid");
        	if(StringUtils.isEmpty(sourceIdStr)) {
        		// A change bill without a source id is logged and skipped; it does not fail the
        		// audit.
        		log.warn("出差申请变更单审核通过， sourcebillid： {}", sourceIdStr);
        		continue;
        	}
        	// A non-numeric id throws here, and nothing in this method catches it.
        	Long sourceId = Long.valueOf(sourceIdStr);
        	//1、判断是否已有变更记录，如果没有则新增变更记录
        	boolean exist = TripReqInterUtil.existsTripReqRecord(bill.getDynamicObjectType().getName(), sourceIdStr);
        	DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, bill.getDynamicObjectType().getName());
        	if(!exist) {
				DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(sourceBill, false, true);
				newBillObj.set("biztype", "3");
				newBillObj.set("billstatus", "I");
				newBillObj.set("billno", null);
				newBillObj.set("sourcebillid", sourceIdStr);
				newBillObj.set("billtype_id", 2087073974675926016L);
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("ishasright", "true");
				OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("save", new DynamicObject[]{newBillObj},
						operateOption);
				// A failed record save throws, which aborts the audit for every bill in the batch.
				if (!operationResult.isSuccess()) {
					throw new KDBizException(operationResult.getMessage());
		        }
        	}
        	//更新原始单据
        	updateSourceTrip(sourceBill, bill);
        	// The status is only set in memory; nothing in this method saves the source bill
        	// directly, it is passed on to the changed operation with the merged entries.
        	sourceBill.set("changestatus", CHANGE_STATUS_COMPLETE);//变更完成
        	sourceBills.add(sourceBill);
        }
        if(sourceBills.size() > 0) {
        	OperateOption operateOption = OperateOption.create();
        	OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("changed", sourceBills.toArray(new DynamicObject[0]),
        			operateOption);
        	// A failure of the batch changed operation throws and so fails the audit.
        	if (!operationResult.isSuccess()) {
				throw new KDBizException(operationResult.getMessage());
	        }
        }
        
	}

	/**
     * 反写原始单据的变更状态
     * @param changeBill
     * @param changeStatus
     * @param operateKey
     */
    private void writeBackChangeStatus( DynamicObject changeBill,
                                        String changeStatus, String operateKey) {
        String sourceIdStr = changeBill.getString("sourcebillid");
        if(StringUtils.isEmpty(sourceIdStr)){
            log.warn("变更单反写变更状态，sourcebillid为空，billId：{}", changeBill.getPkValue());
            return;
        }
        // Any exception from loading or saving is logged and not rethrown, so a failed write-back
        // never fails the operation itself.
        try {
            Long sourceId = Long.valueOf(sourceIdStr);
            String entityName = changeBill.getDynamicObjectType().getName();
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, entityName);
            if(sourceBill == null){
                log.warn("变更单反写变更状态，源单不存在，sourcebillid：{}", sourceIdStr);
                return;
            }
            
            // 保存操作时，变更单的状态为A或D时才反写单据
            if (!"save".equals(operateKey) || Arrays.asList("A", "D").contains(changeBill.getString("billstatus"))) {
                sourceBill.set("changestatus", changeStatus);
                // Saved directly, without running any operation on the source bill.
                SaveServiceHelper.save(new DynamicObject[]{sourceBill});
            }
        }catch (Exception ex){
            log.error("变更单反写变更状态异常，sourcebillid：{}", sourceIdStr, ex);
        }
    }
    
    private void updateSourceTrip(DynamicObject sourceBill, DynamicObject changeBill) {
    	DynamicObjectCollection sourceTrips = sourceBill.getDynamicObjectCollection("tripentry");
    	DynamicObjectCollection changeTrips = changeBill.getDynamicObjectCollection("tripentry");
    	DataEntityPropertyCollection properties = sourceTrips.getDynamicObjectType().getProperties();
    	// Source trip rows are keyed by primary key; on duplicate keys the later row wins.
    	Map<Object, DynamicObject> sourceMap = sourceTrips.stream().collect(Collectors.toMap(m-> m.getPkValue(), m->m, (x,y)->y));
    	for(DynamicObject changeTrip : changeTrips) {
    		// A change trip finds its source row through sourcetripid; without a match it is
    		// appended as a new row. Source trips with no matching change trip are kept.
    		DynamicObject strip = sourceMap.get(changeTrip.get("sourcetripid"));
    		if(strip == null) {
    			 strip = sourceTrips.addNew();
    		}
    		copyPropertyVal(properties, strip, changeTrip);
    		DynamicObjectCollection sourceEntrys = strip.getDynamicObjectCollection("entryentity");
    		DataEntityPropertyCollection entryProperties = sourceEntrys.getDynamicObjectType().getProperties();
    		DynamicObjectCollection changeEntrys = changeTrip.getDynamicObjectCollection("entryentity");
    		// Removes each source sub-entry that no change sub-entry names through sourceentryid,
    		// before matching the rest.
    		sourceEntrys.removeIf(m-> !changeEntrys.stream().map(n-> n.get("sourceentryid")).collect(Collectors.toSet()).contains(m.getPkValue()));
    		Map<Object, DynamicObject> sourceEntryMap = sourceEntrys.stream().collect(Collectors.toMap(m-> m.getPkValue(), m->m, (x,y)->y));
    		for(DynamicObject changeEntry : changeEntrys) {
    			// Sub-entries are matched through sourceentryid; unmatched change sub-entries are
    			// appended.
    			DynamicObject sentry = sourceEntryMap.get(changeEntry.get("sourceentryid"));
    			if(sentry == null) {
    				sentry = sourceEntrys.addNew();
    			}
    			copyPropertyVal(entryProperties, sentry, changeEntry);
    		}
    	}
    	//差旅人员
    	setMulBaseDataVal(sourceBill, changeBill, sourceBill.getDynamicObjectType().getProperty("multitravelers"));
    	// Runs last so the header fields are set from the merged entries.
    	TripReqInterUtil.setHeadFieldsByChangeBILL(sourceBill);
    }
    
    /**
     * 将变更单分录的字段值复制到原始单据分录
     * @param properties
     * @param strip
     * @param changeTrip
     */
    private void copyPropertyVal(DataEntityPropertyCollection properties, 
    		DynamicObject strip, DynamicObject changeTrip) {
    	for(IDataEntityProperty property: properties) {
    		// Nested entry collections are skipped here; updateSourceTrip merges them in its own
    		// loop.
    		if(property instanceof SubEntryProp) {
    			continue;
    		}
    		// These fields keep the source row's values, so the row keeps its own id and status,
    		// and the link fields are not copied back.
    		if(Arrays.asList("id", "tripentrystatus","entrycreatetime", "sourcetripid", "tripcancel", "sourceentryid").contains(property.getName())) {
    			continue;
    		}
    		if(property instanceof MulBasedataProp) {
    			setMulBaseDataVal(strip, changeTrip, property);
    			continue;
    		}
    		Object changeVal = changeTrip.get(property.getName());
    		// Plain values are copied as they are, nulls included.
    		strip.set(property.getName(), changeVal);
    	}
    }
    
    /**
     * 复制多选基础资料字段的值
     * @param source
     * @param change
     * @param property
     */
    private void setMulBaseDataVal(DynamicObject source, DynamicObject change,
    		IDataEntityProperty property) {
    	Object changeVal = change.get(property.getName());
		DynamicObjectCollection sourceMul = source.getDynamicObjectCollection(property.getName());
		// Clearing first makes this a full replace; an empty change collection leaves the source
		// empty.
		sourceMul.clear();
		for(DynamicObject changeRow : (DynamicObjectCollection) changeVal) {
			DynamicObject newRow = sourceMul.addNew();
			// Both the id and the object are set on the new row, taken from the change row's
			// fbasedataid.
			newRow.set("fbasedataid_id", ErCommonUtils.getPk(changeRow.getDynamicObject("fbasedataid")));
			newRow.set("fbasedataid", changeRow.getDynamicObject("fbasedataid"));
		}
    }

    /**
     * Returns an empty string when the metadata or its key is absent, never null.
     */
    private String getOperateKey() {
        if(this.operateMeta != null) {
            Object key = this.operateMeta.get("key");
            if(key != null) {
                return key.toString();
            }
        }
        return "";
    }
    
}
