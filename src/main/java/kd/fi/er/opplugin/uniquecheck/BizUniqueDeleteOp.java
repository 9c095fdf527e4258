/*
 * Removes the T_ER_UNIQUE_CHECK rows of deleted bills. After the transaction of a delete
 * operation, or of one keyed unique_fix_del, it resolves the unique field the same way as the save
 * check. It then deletes rows by the unique field's values and a second time by the bills' primary
 * keys, each in groups of at most 5000, logging failures instead of raising them.
 */
package kd.fi.er.opplugin.uniquecheck;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.uniquecheck.BizUniqueCheckHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * bizuniquecheck  删除operation
 *
 *
 */ 
public class BizUniqueDeleteOp extends AbstractOperationServicePlugIn {
	
	private static final Log logger = LogFactory.getLog(BizUniqueDeleteOp.class);
	
	private static final String DELETE_CHECK_DATA_SQL = "delete from T_ER_UNIQUE_CHECK where FBILLNO in (%s)";

	private static final String DELETE_CHECK_ID_SQL = "delete from T_ER_UNIQUE_CHECK where FBILLID in (%s)";

	/**
	 * Used as the unique field when the uniqueCheckFields setting is blank.
	 */
	private static final String INNER_UNIQUE_FIELD = "BILLNO";

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length == 0) {
			return;
		}

		String type = (String)operateMeta.get("type");
		String operationNo = (String)operateMeta.get("key");
		Set<String> operationNos = Sets.newHashSet("unique_fix_del");
		Set<String> operationTypes = Sets.newHashSet("delete");
		// Other operations leave the table untouched.
		if (!operationTypes.contains(type) && !operationNos.contains(operationNo)) {
			return;
		}

		// Route key and entity type come from the first entity and are applied to all entities in
		// the call.
		String dbRouteKey = dataEntities[0].getDynamicObjectType().getDBRouteKey();
		DynamicObjectType dynType = dataEntities[0].getDynamicObjectType();
		String entityName = dynType.getName();
		String checkFields = ErStdConfig.get("uniqueCheckFields");
		String uniqueField;
		if (StringUtils.isNotBlank(checkFields)) {
			uniqueField = BizUniqueCheckHelper.getFieldByEntityType(checkFields, entityName);
			// If the configured field is not a property of this entity, no rows are deleted.
			if (null == dynType.getProperty(uniqueField)) {
				return;
			}
		} else {
			uniqueField = INNER_UNIQUE_FIELD;
		}
		List<String> billNoList =
				Arrays.stream(dataEntities).map(item -> item.getString(uniqueField)).collect(Collectors.toList());
		// Null and zero primary keys are dropped, so bills without a stored id add nothing to the
		// FBILLID pass.
		List<Long> idList = Arrays.stream(dataEntities).map(ErCommonUtils::getPk).filter(Objects::nonNull)
				.filter(id -> id != 0).collect(Collectors.toList());

		List<List<String>> subLists = BizUniqueCheckHelper.splitBatchGroup(billNoList, 5000);
		List<List<Long>> subIdLists = BizUniqueCheckHelper.splitBatchGroup(idList, 5000);

		// Each group is one delete statement; a failing group is logged and the remaining groups,
		// including the id pass, still run.
		for (List<String> subList : subLists) {
			try {
				DB.execute(DBRoute.of(dbRouteKey), BizUniqueCheckHelper.convertSql(DELETE_CHECK_DATA_SQL, subList),
						subList.toArray());
			} catch (Exception exception) {
				logger.error("delete record from T_ER_UNIQUE_CHECK occour exception", exception);
			}
		}

		// Deleting by FBILLID also removes a row whose stored FBILLNO differs from the bill's
		// current unique value.
		for (List<Long> subList : subIdLists) {
			try {
				DB.execute(DBRoute.of(dbRouteKey), BizUniqueCheckHelper.convertSql(DELETE_CHECK_ID_SQL, subList),
						subList.toArray());
			} catch (Exception exception) {
				logger.error("delete record from T_ER_UNIQUE_CHECK occour exception", exception);
			}
		}

	}
}
