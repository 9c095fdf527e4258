/*
 * Writes applicant and stakeholder changes from a change bill's entries back to the original bills
 * they point to. For each change entry that has an original bill type and id, it loads that bill's
 * id, applier and projectower fields. It skips the entry if BOTP tracking shows that the original
 * bill already has a downstream bill of the change bill's own entity type. Otherwise it sets the
 * new applicant, replaces the stakeholder rows with the stakeholderafter users, and saves the
 * original bill inside the current operation transaction.
 */
package kd.fi.er.opplugin.stakeholderchange;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ErstakeholderWriteBackOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ErstakeholderWriteBackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are entry-level fields read from changeentryentity rows, requested here by bare
        // key so that they are loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("applierafter");
        fieldKeys.add("stakeholderafter");
        fieldKeys.add("oribilltype");
        fieldKeys.add("oribillid");
        fieldKeys.add("oribillno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("操作执行开始");
        // Each change bill is handled in turn, and each of its entries saves its own original
        // bill.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            DynamicObjectCollection changeEntries = dataEntity.getDynamicObjectCollection("changeentryentity");
            changeEntries.forEach(changeEntry -> {
                logger.info("循环开始");
                // Collects the replacement projectower rows for this entry only and is rebuilt for
                // every entry.
                DynamicObjectCollection stakeholderRows = new DynamicObjectCollection();
                String oriBillType = changeEntry.getString("oribilltype");
                Object billId = changeEntry.get("oribillid");
                // Because this is a lambda, return skips only the current entry; the loop
                // continues with the next one.
                if(StringUtils.isEmpty(oriBillType) || billId == null){
                    return;
                }
                // 根据原始单据加载单据
                DynamicObject[] oriBills = BusinessDataServiceHelper.load(oriBillType,
                        "id,applier,projectower"
                        ,new QFilter[]{new QFilter("id","=", Long.valueOf(String.valueOf(billId)))});
                if (oriBills == null || oriBills.length <= 0) return;
                logger.info("if 开始");
                DynamicObject oriBill = oriBills[0];
                logger.info("查询botp开始");
                // The result maps downstream entity names to their bill ids.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(oriBillType, new Long[]{ErCommonUtils.getPk(oriBill)});
                logger.info("查询botp结束");
                if(!targetBills.isEmpty()) {
                    logger.info("botp有数据开始进入");
                    Set<String> targetEntityNames = targetBills.keySet();
                    // If the change bill's own entity name is among the targets, the original bill
                    // is left unchanged.
                    if (targetEntityNames.contains(dataEntity.getDataEntityType().getName())) {
                        logger.info("当前单据类型{}",dataEntity.getDataEntityType().getName());
                        return;
                    }
                }
                // 获取申请人变更后
                Object applierAfter = changeEntry.get("applierafter");
                // A null applicant after the change leaves the original applier in place.
                if (applierAfter != null) {
                    oriBill.set("applier", applierAfter);
                }
                // 获取干系人变更后
                DynamicObjectCollection afterUsers = changeEntry.getDynamicObjectCollection("stakeholderafter");
                for (DynamicObject user : afterUsers) {
                    logger.info("获取干系人变更后数据 循环开始");
                    DynamicObjectCollection collection = oriBill.getDynamicObjectCollection("projectower");
                    // An empty row collection gets a blank row, whose type is then read for the
                    // new row.
                    if (CollectionUtils.isEmpty(collection)) {
                        collection.addNew();
                    }
                    // The new row copies the existing row type, and then the original rows are
                    // cleared; on later passes the collection is empty again, so another blank row
                    // is added just to read the type.
                    DynamicObject stakeholderRow = new DynamicObject(collection.get(0).getDataEntityType());
                    collection.clear();
                    // The user's primary key is written to both fbasedataid and FBASEDATAID_id.
                    stakeholderRow.set("fbasedataid", ErCommonUtils.getPk(user.get("fbasedataid")));
                    stakeholderRow.set("FBASEDATAID_id", ErCommonUtils.getPk(user.get("fbasedataid")));
                    stakeholderRows.add(stakeholderRow);
                }
                // 执行更新
                if (CollectionUtils.isNotEmpty(stakeholderRows)) {
                    logger.info("待更新干系人数据");
                    oriBill.set("projectower", stakeholderRows);
                }
                logger.info("执行sql语句进行更新表");
                // The save runs even when neither field changed, for example when applierafter is
                // null and stakeholderafter is empty.
                SaveServiceHelper.save(new DynamicObject[]{oriBill});
            });
        }
    }
}
