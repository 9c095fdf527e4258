/*
 * Sends trip-integration sync messages after operations on travel request, travel reimbursement,
 * daily apply, vehicle and public reimbursement bills. initialize stores the bill entity name and
 * the operation key in fields. The three later callbacks all switch on those two values, so
 * initialize must run first. For each bill type and operation, the plugin adds the fields the push
 * code reads and attaches order-check validators to operations that withdraw or change a bill. It
 * also maps each operation to an approval type and a sync status for TripCommonUtil. Daily apply
 * and public reimbursement pushes run on the thread service; the other pushes run inline after the
 * transaction.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.validator.trip.dailybiz.DailyApplyCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReimburseCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReqCheckOrderValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description : 出差申请单、出差报销单、日常申请单、用车单、对公报销单同步商旅插件
 */
@SdkDeprecated
public class SyncReqBillToTripOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(SyncReqBillToTripOp.class);
    /**
     * Filled from the bill type name in initialize; the later switch statements need it to be
     * non-null.
     */
    private String entityNumber;
    /**
     * Filled from the "key" entry of the operation metadata; it drives every operation switch
     * below.
     */
    private String operateKey;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        IDataEntityType entityType = this.billEntityType;
        BillEntityType mainType = null;
        // The name is taken only when the entity type is a BillEntityType; otherwise entityNumber
        // keeps any value it already had.
        if (entityType instanceof BillEntityType) {
            mainType = (BillEntityType) entityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
        Map<String, Object> opParameter = operateMeta;
        if (opParameter != null && opParameter.get("key") != null) {
            operateKey = (String) opParameter.get("key");
        }
        logger.info("商旅集成,申请单同步,业务单据是:" + entityNumber + ",业务操作是:" + operateKey);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make sure the listed properties are loaded on the data entities;
        // handleReqBillSync reads applier, isloan and sourcebillid from request bills.
        List<String> fieldKeys = e.getFieldKeys();
        // Entity types not listed here, such as public reimbursement bills, add no fields, because
        // their pushes use only the primary key.
        switch (entityNumber) {
            case "er_tripreqbill":
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("isloan");
                fieldKeys.add("ischange");
                fieldKeys.add("company");
                fieldKeys.add("biztype");
                break;
            case "er_tripreqbill_inter":
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("isloan");
                fieldKeys.add("ischange");
                fieldKeys.add("company");
                fieldKeys.add("biztype");
                fieldKeys.add("sourcebillid");
                break;
            case "er_tripreimbursebill":
            case "er_tripreimburse_cardgrid":
                fieldKeys.add("tripentry");
                fieldKeys.add("entryentity");
                fieldKeys.add("ordernum");
                break;
            case "er_dailyvehiclebill":
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("company");
                break;
            case "er_dailyapplybill":
                fieldKeys.add("billno");
                fieldKeys.add("reimbursetype");
                fieldKeys.add("company");
                break;
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        // Validators are attached only to operations that undo or alter a bill, for example
        // unaudit or tripchange on a travel request, submit on a reimbursement, and unaudit on a
        // daily apply bill; all other combinations get none.
        switch (entityNumber) {
            case "er_tripreqbill":
            case "er_tripreqbill_inter":
                switch (operateKey) {
                    case "unaudit":
                    case "closebill":
                    case "invalidbtn":
                    case "unsubmit":
                    case "noapproval":
                    case "tripchange":
                        validators.add(new TripReqCheckOrderValidator());
                        break;
                    default:
                        break;
                }
                break;
            case "er_tripreimbursebill":
            case "er_tripreimburse_cardgrid":
                switch (operateKey) {
                    case "submit":
                        validators.add(new TripReimburseCheckOrderValidator());
                        break;
                    default:
                        break;
                }
                break;
            case "er_dailyapplybill":
                switch (operateKey) {
                    case "unaudit":
                        validators.add(new DailyApplyCheckOrderValidator());
                        break;
                    default:
                        break;
                }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // For request bills, syncStatus "1" means submit or audit and "2" means a reversing
        // operation; submit and unsubmit use approval type checkIsVip, and the others use
        // alreadyApproved.
        switch (entityNumber) {
            case "er_tripreqbill":
            case "er_tripreqbill_inter":
                switch (operateKey) {
                    case "submit":
                        handleReqBillSync(e, "checkIsVip", "1", operateKey);
                        break;
                    case "unsubmit":
                        handleReqBillSync(e, "checkIsVip", "2", operateKey);
                        break;
                    case "audit":
                    case "triprevoke":
                        handleReqBillSync(e, "alreadyApproved", "1", operateKey);
                        break;
                    case "unaudit":
                    case "closebill":
                    case "invalidbtn":
                    case "tripchange":
                    case "noapproval":
                        handleReqBillSync(e, "alreadyApproved", "2", operateKey);
                        break;
                    case "save":
                        // Save pushes a sync only for the inter variant, and treats it like a
                        // reversing operation with status "2".
                        if (entityNumber.equals("er_tripreqbill_inter")) {
                            handleReqBillSync(e, "alreadyApproved", "2", operateKey);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case "er_tripreimbursebill":
            case "er_tripreimburse_cardgrid":
                switch (operateKey) {
                    case "submit":
                        // Reimbursement bills use status "2" on submit and "3" on any operation
                        // that pulls the bill back.
                        handleReburseBillSync(e, "2");
                        break;
                    case "unsubmit":
                    case "invalidbtn":
                    case "noapproval":
                    case "unaudit":
                        handleReburseBillSync(e, "3");
                        break;
                    default:
                        break;
                }
                break;
            case "er_dailyvehiclebill":
                // Vehicle bills are pushed one at a time on the calling thread, with "1" for
                // submit or audit and "2" for the reversing keys listed.
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "submit":
                        case "audit":
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                    (Long) dynamicObject.getPkValue(), operateKey, "1");
                            break;
                        case "unsubmit":
                        case "noapproval":
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",
                                    (Long) dynamicObject.getPkValue(), operateKey, "2");
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "er_dailyapplybill":
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "audit":
                            // The caller's RequestContext is handed to the thread service so the
                            // task runs with the same context; the Runnable captures this
                            // iteration's dynamicObject, so each bill gets its own task.
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "1");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        case "closebill":
                        case "unaudit":
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "er_publicreimbursebill":
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "audit":
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    // Public reimbursement bills reuse the daily apply push, with
                                    // status "2" on audit and "3" on unaudit.
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        case "unaudit":
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "3");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each bill is checked against TripReqInterUtil.matchTripReqBiztype with "1", and the result
     * is kept as isApply, which later decides the whitelist check.
     */
    private void handleReqBillSync(AfterOperationArgs e, String approveType, String syncStatus, String operateKey) {
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            boolean isApply = TripReqInterUtil.matchTripReqBiztype(dynamicObject, "1");
            String billApproveType = approveType;
            // For an inter request bill that is not of the apply type, the push targets the bill
            // named in sourcebillid with alreadyApproved; later bills in the batch keep the
            // operation's approval type.
            if (ErEntityTypeUtils.isTripReqBillInter(dynamicObject.getDynamicObjectType().getName()) && !isApply) {
                String sourcebillid = dynamicObject.getString("sourcebillid");
                // The source bill is loaded from the same entity the operation runs on; if it is
                // missing, the bill is logged and skipped.
                dynamicObject = BusinessDataServiceHelper.loadSingle(sourcebillid, entityNumber);
                if (null == dynamicObject) {
                    logger.info("商旅集成,出差申请单同步,同步的单据数据ID不存在：{}", sourcebillid);
                    continue;
                }
                billApproveType = "alreadyApproved";
            }

            // Loan bills are pushed only when the config value is 1. Example: with isloan true and
            // a config of 0 (the default), the bill is logged and not pushed; with a config of 1
            // it is pushed.
            int loanBook = TripSyncConfigUtil.getIntValue("travel_loan_support_booking", 0);
            if (dynamicObject.getBoolean("isloan") && loanBook != 1) {
                logger.info("商旅集成,出差申请单同步,同步的单据为出差借款单");
            } else {
                // On audit of an apply-type request bill, the push is skipped when the applier is
                // on the no-approval whitelist; this.operateKey holds the same key that
                // afterExecuteOperationTransaction passed in.
                if (("er_tripreqbill".equalsIgnoreCase(entityNumber)
                        || "er_tripreqbill_inter".equalsIgnoreCase(entityNumber))
                        && "audit".equalsIgnoreCase(this.operateKey) && isApply) {
                    // This reads applier, which onPreparePropertys added for both request entity
                    // types.
                    DynamicObject userObject = dynamicObject.getDynamicObject("applier");
                    Long userId = (Long) userObject.getPkValue();
                    Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(userId, "1");
                    if (isNoApprova) {
                        continue;
                    }
                }
                // The entity name sent is always entityNumber, even when the bill was reloaded
                // from its source id.
                TripCommonUtil.pushReqbillToMQ(entityNumber, (Long) dynamicObject.getPkValue(), operateKey, billApproveType,
                        syncStatus);
            }
        }
    }

    // 用车单同步
    private void handleDailyVehicleBillSync(AfterOperationArgs e, String syncStatus, String operateKey) {
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill", (Long) dynamicObject.getPkValue(),
                    operateKey, syncStatus);
        }
    }

    // 报销单
    private void handleReburseBillSync(AfterOperationArgs e, String syncStatus) {
        // The bill's own type name is sent here, so the two reimbursement entity types are
        // reported separately; the approval type is always alreadyApproved.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            TripCommonUtil.pushReqbillToMQ(dynamicObject.getDataEntityType().getName(),
                    (Long) dynamicObject.getPkValue(), operateKey, "alreadyApproved", syncStatus);
        }
    }
}
