/*
 * Keeps T_ER_UNIQUE_CHECK in step with saved and submitted bills so a third-party business code is
 * recorded only once. After the operation's transaction ends, it picks the unique field from the
 * uniqueCheckFields setting or falls back to BILLNO. It then updates, by bill id, the rows of
 * bills loaded from the database and inserts rows for the rest in groups of at most 5000. A
 * failing insert group is reported as a duplicate: the clashing code is looked up and a
 * KDBizException naming it is thrown, while update failures are only logged.
 */
package kd.fi.er.opplugin.uniquecheck;

import com.google.common.collect.Sets;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.uniquecheck.BizUniqueCheckHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 造单据唯一性提供不冲突的检查数据 保存/提交operation
 *
 */
public class BizUniqueCheckOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(BizUniqueCheckOp.class);

	/**
	 * Column order fixes the order of the insert parameters built below: id, unique value,
	 * third-party code, entity name, time, bill id; index 2 is read back when an insert fails.
	 */
	private static final String INSERT_CHECK_DATA_SQL = "insert into T_ER_UNIQUE_CHECK (FID,FBILLNO,FTRDBIZNO,FENTITYTYPE,FCREATETIME,FBILLID) values (?,?,?,?,?,?)";

	/**
	 * The %s is replaced with the IN list through BizUniqueCheckHelper.convertSql before the codes
	 * are bound.
	 */
	private static final String SELECT_DUPLICATE_DATA_SQL = "select FTRDBIZNO from T_ER_UNIQUE_CHECK where FTRDBIZNO in (%s)";

	/**
	 * Rows are matched by FBILLID, so an existing bill's row follows later changes to its unique
	 * value or third-party code.
	 */
	private static final String UPDATE_CHECK_DATA_SQL = "update T_ER_UNIQUE_CHECK set FBILLNO=?,FTRDBIZNO=? where FBILLID=? ";

	private static final String UNIQUE_CHECK_TABLE = "T_ER_UNIQUE_CHECK";

	/**
	 * Optional entity property; when it holds a non-blank value, that value is stored as the
	 * third-party code instead of the unique value.
	 */
	private static final String TRD_UNIQUE_FIELD = "TRDBIZNO";

	private static final String INNER_UNIQUE_FIELD = "BILLNO";



	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dyns = e.getDataEntities();

		if (dyns.length == 0) {
			return;
		}

		// 操作类型判断
		String type = (String)operateMeta.get("type");
		String operationNo = (String)operateMeta.get("key");
		Set<String> operationNos = Sets.newHashSet("unique_fix");
		Set<String> operationTypes = Sets.newHashSet("submit","save");
		// Only operations of type submit or save, or with the key unique_fix, touch the table; any
		// other operation returns here.
		if (!operationTypes.contains(type) && !operationNos.contains(operationNo)) {
			return;
		}

		// The entity name, route key and property check all come from the first entity and are
		// applied to every entity in the call.
		DynamicObjectType dynType = dyns[0].getDynamicObjectType();
		String entityName = dynType.getName();

		String checkFields = ErStdConfig.get("uniqueCheckFields");
		String uniqueField;
		if (StringUtils.isNotBlank(checkFields)) {
			uniqueField = BizUniqueCheckHelper.getFieldByEntityType(checkFields,entityName);
			// If the configured field is not a property of this entity, nothing is recorded.
			if (null == dynType.getProperty(uniqueField)) {
				return;
			}
		} else {
			uniqueField = INNER_UNIQUE_FIELD;
		}

		// T_ER_UNIQUE_CHECK  FID,FBILLNO,FTRDBIZNO,FENTITYTYPE,FCREATETIME,FBILLID
		String dbRouteKey = dynType.getDBRouteKey();
		Set<String> billNoList = Arrays.stream(dyns).map(item -> item.getString(uniqueField)).collect(Collectors.toSet());
		// Holds unique-field values, not ids, of entities that were loaded from the database; those
		// bills take the update path, and new bills are inserted even when they share a value.
		Set<String> existBillNoSet = Arrays.stream(dyns).filter(dyn -> dyn.getDataEntityState().getFromDatabase()).map(item -> item.getString(uniqueField)).collect(Collectors.toSet());

		List<Object[]> insertParams = new ArrayList<Object[]>(billNoList.size());
		List<Object[]> updateParams = new ArrayList<Object[]>(existBillNoSet.size());

		// One global id is reserved per entity, but i advances only on inserts, so the inserted
		// rows take ids[0], ids[1] and so on in order.
		long[] ids = DB.genGlobalLongIds(dyns.length);
		int i = 0;
        Date curTime = new Date();

		for (DynamicObject bill : dyns) {
			String billNo = bill.getString(uniqueField);
			String trdBillNo = billNo;
			if (bill.containsProperty(TRD_UNIQUE_FIELD) && StringUtils.isNotBlank(bill.getString(TRD_UNIQUE_FIELD))) {
				trdBillNo = bill.getString(TRD_UNIQUE_FIELD);
			}

			if (bill.getDataEntityState().getFromDatabase()) {
				SqlParameter[] params = new SqlParameter[3];
				params[0] = new SqlParameter(":fbillno", Types.NVARCHAR, billNo);
				params[1] = new SqlParameter(":FTRDBIZNO", Types.NVARCHAR, trdBillNo);
				params[2] = new SqlParameter(":fbillid", Types.BIGINT, ErCommonUtils.getPk(bill));

				updateParams.add(params);
			} else {
				SqlParameter[] params = new SqlParameter[6];
				params[0] = new SqlParameter(":fid", Types.BIGINT, ids[i]);
				params[1] = new SqlParameter(":fbillno", Types.NVARCHAR, billNo);
				params[2] = new SqlParameter(":ftrdbizno", Types.NVARCHAR, trdBillNo);
				params[3] = new SqlParameter(":fentityName", Types.NVARCHAR, entityName);
				params[4] = new SqlParameter(":fcreatetime", Types.TIMESTAMP, curTime);
				params[5] = new SqlParameter(":fbillid", Types.BIGINT, ErCommonUtils.getPk(bill));


				insertParams.add(params);

				i++;
			}

		}
		// Updates run before inserts and never stop the operation, because doUpdate only logs its
		// failures.
		doUpdate(updateParams, dbRouteKey);

		if (insertParams.isEmpty()) {
			return;
		}

		// Inserts run in groups of at most 5000; a failing group throws, so the groups before it
		// have already been executed.
		List<List<Object[]>> subLists = BizUniqueCheckHelper.splitBatchGroup(insertParams, 5000);
		for (List<Object[]> subList : subLists) {
			if (subList == null || subList.isEmpty()) {
				continue;
			}

			try {
				DB.executeBatch(DBRoute.of(dbRouteKey), INSERT_CHECK_DATA_SQL, subList);

			} catch (Exception exception) {
				logger.error("unique check dup occur", exception);
				List<String> trdBillNoList = new ArrayList<>(subList.size());
				for (Object[] paramObj : subList) {
					// Index 2 is the ftrdbizno parameter, which gives the third-party code of each
					// row in the failed group.
					SqlParameter trdBillNoParam = (SqlParameter)paramObj[2];
					trdBillNoList.add(String.valueOf(trdBillNoParam.getValue()));
				}

				String duplicateTrdBillno = "";
				// 单个查询的情况
				if (trdBillNoList.size() == 1) {
					// With a single row in the group, its code is reported directly without a
					// lookup.
					duplicateTrdBillno = trdBillNoList.get(0);
				} else {
					//产生异常，需要使用新事务重新查询一次是否存在，并返回
					// 打印异常信息，查询是否存在异常
					try (TXHandle tx = TX.requiresNew()) {

						// The lookup runs in a new transaction, apart from the one the failed
						// batch used, and the first code found in the table is the one reported.
						List<String> existTrdBillNoList = getExistTrdBillNoList(dbRouteKey, SELECT_DUPLICATE_DATA_SQL, trdBillNoList);

						if (existTrdBillNoList == null || existTrdBillNoList.isEmpty()) {
							logger.error(String.format("insert record to %s occour exception", UNIQUE_CHECK_TABLE), exception);
						} else {
							duplicateTrdBillno = existTrdBillNoList.get(0);
						}

					}

				}

				// The exception is thrown for every failed insert group, whether or not the lookup
				// found a clashing code.
				throw new KDBizException(String.format(ResManager
						.loadKDString("第三方单据业务编码重复：%s。", "EM-W-305412", "fi-er-opplugin", new Object[0]),
						duplicateTrdBillno));
			}
		}

	}

	/**
	 * Runs the updates in groups of at most 5000; a failing group is logged and the next group
	 * still runs.
	 */
	private void doUpdate(List<Object[]> updateParams, String dbRouteKey) {
		if (updateParams.isEmpty()) {
			return;
		}

		List<List<Object[]>> subLists = BizUniqueCheckHelper.splitBatchGroup(updateParams, 5000);
		for (List<Object[]> subList : subLists) {
			if (subList == null || subList.isEmpty()) {
				continue;
			}

			try {
				DB.executeBatch(DBRoute.of(dbRouteKey), UPDATE_CHECK_DATA_SQL, subList);

			} catch (Exception e) {
				logger.error(String.format("update record to %s occour exception", UNIQUE_CHECK_TABLE), e);
			}
		}
	}

	/**
	 * 查询已经存在业务编码
	 */
	private List<String> getExistTrdBillNoList(String dbRouteKey, String selectSql, List<String> billNoList) {
		// Builds the IN list through BizUniqueCheckHelper.convertSql, binds each code as a
		// parameter and collects FTRDBIZNO from every matching row.
		List<String> existTrdBillNoList = DB.query(DBRoute.of(dbRouteKey),
				BizUniqueCheckHelper.convertSql(selectSql, billNoList), billNoList.toArray(), rs -> {
					List<String> resultList = new ArrayList<>(8);
					while (rs.next()) {
						resultList.add(rs.getString("FTRDBIZNO"));
					}
					return resultList;
				});

		return existTrdBillNoList;
	}
}
