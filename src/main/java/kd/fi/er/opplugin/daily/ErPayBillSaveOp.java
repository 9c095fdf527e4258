/*
 * After the save transaction ends, each bill whose billstatus is "G" runs the local "wbsourcebill"
 * operation on itself through ErOperationServiceHelper. When that succeeds and the bill is an
 * apply-pay bill, the er_publicreimbursebill records named by its accountentry rows' recsrcbillid
 * values get the same operation. Any failed result is logged with its summary message and every
 * error line, and is not raised, so the finished save stands. Bills in any other status pass
 * through untouched.
 */
package kd.fi.er.opplugin.daily;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

public class ErPayBillSaveOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ErPayBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field is loaded so that billstatus and the accountentry rows with recsrcbillid are
        // present on the entities that endOperationTransaction receives.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String billstatus = dataEntity.getString("billstatus");
            // pKids always holds exactly one primary key, this bill's, so each bill gets its own
            // operation call and its own log lines.
            Object[] pKids = Arrays.stream(new DynamicObject[]{dataEntity}).map(v -> v.getPkValue()).toArray();
            OperateOption option = OperateOption.create();
            if ("G".equals(billstatus)) {
                String entityId = dataEntity.getDataEntityType().getName();
                logger.info("保存触发,费用单据反写上游单据已付未付值,费用单据ids:" + Arrays.toString(pKids) + ",单据类型：" + entityId);
                // The operation runs on the bill's own entity type, so the same code serves every
                // bill type this plugin is bound to.
                OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill",  entityId, pKids, option);
                if (operationResult.isSuccess()) {
                    logger.info("保存触发,费用单据反写上游单据成功!,单据类型：" + entityId);

                    // 付款申请单：对关联的对公报销单同样反写上游单据
                    if (ErEntityTypeUtils.isApplyPayBill(entityId)) {
                        // A set, so a source id repeated across several accountentry rows becomes
                        // one query value; rows without recsrcbillid add null.
                        Set<Object> recsrcbillid = new HashSet<>();
                        // The lambda reads dataEntity rather than its element; since pKids has one
                        // element, the rows are collected once.
                        Arrays.stream(pKids).forEach(data -> {
                            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
                            recsrcbillid.addAll(accountentry.stream().map(v -> v.get("recsrcbillid")).collect(Collectors.toSet()));
                        });

                        // Filtering er_publicreimbursebill by id keeps only source ids that belong
                        // to public reimbursement bills; ids of other bill types find no row and
                        // drop out.
                        DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill", "id", new QFilter[]{new QFilter("id", "in", recsrcbillid)});
                        // An empty result skips the second write-back without any log line.
                        if (pubColl != null && pubColl.size() > 0) {
                            Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray();
                            OperateOption operateOption = OperateOption.create();
                            // operationResult is reassigned, but the outer success has already
                            // been logged, so only this branch reads the new value.
                            operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill",  "er_publicreimbursebill", pubids, operateOption);
                            if (operationResult.isSuccess()) {
                                logger.info("保存触发,对公报销单反写上游单据成功！");
                            } else {
                                // Failure is logged in two steps, the summary message and then
                                // each error message on its own line, all at info level.
                                ValidateResultCollection validateResult = operationResult.getValidateResult();
                                logger.info("保存触发,对公报销单反写上游单据失败,原因:" + validateResult.getMessage());
                                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                                StringBuilder errorMessages = new StringBuilder();
                                allErrorOrValidateInfo.forEach(error -> errorMessages.append(error.getMessage()).append("\n"));
                                logger.info("保存触发,对公报销单反写上游单据失败,详细原因:" + errorMessages);
                            }
                        }
                    }
                } else {
                    // Same two-step failure logging as for the public reimbursement bills, with
                    // the entity type appended so failures can be traced per bill type.
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    logger.info("保存触发,费用单据反写上游单据失败,原因:" + validateResult.getMessage()
                            + ",单据类型：" + entityId);
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder errorMessages = new StringBuilder();
                    allErrorOrValidateInfo.forEach(error -> errorMessages.append(error.getMessage()).append("\n"));
                    logger.info("保存触发,费用单据反写上游单据失败,详细原因:" + errorMessages + "\n单据类型：" + entityId);
                }
            }
        }
    }
}
