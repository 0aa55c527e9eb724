package jp.fenralio.util.jpa.dao;

import jakarta.annotation.Nonnull;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;
import jp.fenralio.lib.core.exception.unchecked.RuntimeExceptionWithMessageId;
import jp.fenralio.lib.jpa.entity.AbstractEntity;
import jp.fenralio.util.jpa.dao.query.OrderItem;
import jp.fenralio.util.jpa.dao.query.QueryCondition;
import jp.fenralio.util.jpa.dao.query.QueryOptionEnum;

/**
 * DAO instance who can handle custom entities.
 *
 * <p>To use AbstractDao, the following should be prepared.
 * <ul>
 * <li>Entity class which extends AbstractEntity</li>
 * <li>DAO class which extends AbstractDao</li>
 * </ul>
 *
 * @param <T> the entity class
 *
 * @see jp.fenralio.lib.jpa.entity.AbstractEntity
 */
public abstract class AbstractDao<T extends AbstractEntity> extends AbstractSystematicDao<T> {

  /**
   * Specifies whether group has been defined in this entity type.
   * If true, group related methods (referred by the other protected abstract methods listed here)
   * will work in this dao, otherwise not work.
   * 
   * @return true if isGroupDefined
   */
  protected abstract boolean isGroupDefined();

  /**
   * Specifies whether the group search should be enforced.
   * If true, automatic filtering by group will be executed.
   * 
   * @return true if IsGroupEnforced
   */
  protected abstract boolean confinesQueryToGroup();

  /**
   * Get the field name(in Java) of the group field.
   * 
   * <p>This method is to get the field name(by reflection),
   * not to get the column name on the DB table.
   * Also not return the complex field name like "categoryEntity.id" with dot,
   * but only one field name like "categoryId".
   * Another method needs to be defined for each case,
   * this method needs to return one field name,
   * otherwise SQL generation will cause error.
   * 
   * @return group field name in Java. For example, "groupId"
   */
  protected abstract String getGroupFieldName();

  /**
   * Specifies whether the group field is defined as a column on this entity's table,
   * not define it on other table and obtain on the SQL with join.
   * 
   * <p>This value is used when executing SQL on update. We assume that updating a record whose
   * group value will not be manipulated on each group regardless whether there is group field or
   * not on the table. But if the group field has not been defined in this entity table, we can not
   * reflect the assumption to the WHERE conditions of the UPDATE statement.
   * 
   * @return true if the group field is defined in this entity's table.
   *      Otherwise return false(refer to explanations of {@code getGroupFieldValue()}).
   */
  protected abstract boolean hasGroupFieldInTable();

  /**
   * Get the value of the group field.
   * This value will be automatically added to the where conditions of any queries that will be used
   * for select,update,delete.
   * If there is no group, return {@code null}.
   * 
   * @return group value
   */
  protected abstract Object getGroupFieldValue();

  /**
   * Specifies whether logical delete flag column has been defined.
   * This should be implemented as return true
   * if the field name of logical delete flag value has been defined,
   * or return false otherwise.
   * 
   * <p>if logical deletion is not available,
   * this entity can be treated as it never was logically deleted.
   * 
   * @return true if logical delete flag column has been defined
   */
  protected abstract boolean isLogicalDeleteFlagDefined();

  /**
   * Return the field name(in Java) of the logical delete flag column.
   * This method can be not implemented if there is no logical delete field in the base table.
   * 
   * @return logical delete flag field name
   */
  @Nonnull
  protected abstract String getLogicalDeleteFlagFieldInfo();

  /**
   * Specifies whether the logical delete field is defined as a column on this entity's table,
   * not define it on other table and obtain on the SQL with join.
   * 
   * <p>This value is used when executing SQL on update. We assume that updating a record whose
   * logical delete flag value will not be manipulated on each value regardless whether there is
   * flag field or not on the table. But if the flag field has not been defined in this entity
   * table, we can not reflect the assumption to the WHERE conditions of the UPDATE statement.
   * 
   * @return true if the logical delete flag field is defined in this entity's table.
   *      Otherwise return false.
   */
  protected abstract boolean hasLogicalDeleteFlagFieldInTable();

  /**
   * The constructor.
   *
   * <p>Generally, you don't need to declare a constructor, just leave default one.
   * In the situations like below, you may want to declare a constructor manually.
   *
   * <ul>
   * <li> You want to add some particular process that is not generally to be executed
   * </li>
   * </ul>
   * @param e entities
   */
  @SafeVarargs
  public AbstractDao(T... e) {
    super(e);
  }

  /*
   * INSERT.
   */

  /**
   * insert.
   *
   * @param em EntityManager
   * @param e entity
   * @return entity.
   */
  public Object insert(EntityManager em, T e) {
    // Runs before validate so that values set by preInsert are part of what gets validated.
    e.preInsert();
    validate(e);

    slg.trace("以下のselectByPkのログは、insert時の内部処理として発行");
    // A row with the same PK that is flagged as logically deleted is removed physically first, so
    // the insert at the end can reuse the key. Because of requireNonNull, an existing row with a
    // null flag fails here.
    T tmpE = selectByPk(em, e.getPkFieldName(), e.getValue(e.getPkFieldName()), null);
    if (tmpE != null && hasLogicalDeleteFlagFieldInTable()
        && (boolean) Objects.requireNonNull(tmpE.getValue(getLogicalDeleteFlagFieldInfo()))) {
      slg.trace("以下のdeleteByPkのログは、insert時の内部処理として発行");
      deleteByPk(em, e, null);
    }

    // For each unique constraint, rows with the same key values that are flagged as logically
    // deleted are looked up, so a removed row cannot block the new insert on that constraint. For
    // example, a unique list of "code" with code "A" becomes the conditions code = "A" and flag =
    // true.
    for (List<String> fiList : e.getSetOfUniqueConstraintFieldList()) {
      // Without a logical delete flag no row is logically deleted, so there is nothing to look up.
      if (!isLogicalDeleteFlagDefined()) {
        break;
      }
      Map<String, Object> qcMap = new HashMap<>();
      for (String info : fiList) {
        qcMap.put(info, e.getValue(Objects.requireNonNull(info)));
      }
      qcMap.put(getLogicalDeleteFlagFieldInfo(), true);
      // SEARCH_REMOVED is required here. Naming the flag field without it makes addQueryCondition
      // throw, and the option also stops the automatic flag = false predicate from hiding the rows
      // being looked for.
      Long count = selectCountByConditions(em, "selectLogicalDeletedForInsert", qcMap,
          new QueryOptionEnum[] {QueryOptionEnum.SEARCH_REMOVED});
      if (count > 0) {
        // Physically deletes the matches. If more than one row is removed,
        // deleteEntityByConditions throws after the DELETE has already run.
        deleteEntityByConditions(em, "", qcMap, new QueryOptionEnum[] {QueryOptionEnum.SEARCH_REMOVED});
      }
    }

    return super.insert(em, e, null);
  }



  /*
   * LOGICAL DELETE.
   */

  /**
   * logical delete by PK.
   *
   * @param em EntityManager
   * @param e entity
   */
  protected void logicalDeleteByPk(EntityManager em, T e) {
    // Writes every field of e as it stands, so the caller sets the flag on e beforehand; this
    // method does not set it. Passing true lets a row whose flag is already true be rewritten.
    updateByPk(em, e, true);
  }


  /*
   * UPDATE.
   */

  /**
   * update.
   *
   * @param em EntityManager
   * @param e entity
   */
  public void updateByPk(EntityManager em, T e) {
    // When updateByPk() is main method, false should be set to allowsDelFlgManipulation
    updateByPk(em, e, false);
  }

  /**
   * update.
   *
   * @param em EntityManager
   * @param e entity
   * @param allowsDelFlgManipulation Whether logical delete flag can be changed from true to false
   */
  private void updateByPk(EntityManager em, T e, boolean allowsDelFlgManipulation) {
    // Runs before validate, as in insert, so values set by preUpdate are part of what gets
    // validated.
    e.preUpdate();
    validate(e);

    // Check if the record exists and whether delFlg field is not 1.
    // If a group is defined and selectByPk is used,
    // it's possible that the record exists on the DB, just non belonging to the group.
    // In such case, an error of selectByPk() "該当レコードが２レコード以上検出されました"
    // might arise.
    // This behavior is not appropriate itself.
    // TODO Considering another action.
    try {
      slg.trace("以下のselectByPkのログは、insert時の内部処理として発行");
      T tmpE = selectByPk(em, e.getPkFieldName(),
          e.getValue(e.getPkFieldName()), null);
      // A missing row and a NoResultException from selectByPk both end as MSG_ERR_DATA_NOT_FOUND.
      if (tmpE == null) {
        throw new NoResultException();
      }
      if (hasLogicalDeleteFlagFieldInTable()) {
        Object flg = tmpE.getValue(getLogicalDeleteFlagFieldInfo());
        // when the field is null, raise no error.
        if (flg instanceof Boolean && (boolean) flg && !allowsDelFlgManipulation) {
          // BizLogicAppException is checked, so it is wrapped to leave a method that has no throws
          // clause.
          throw new RuntimeException(
              new BizLogicAppException("MSG_ERR_DEL_FLG_OF_DATA_IS_TRUE", new String[] {}));
        }
      }
    } catch (NoResultException nre) {
      throw new RuntimeExceptionWithMessageId("MSG_ERR_DATA_NOT_FOUND");
    }

    // Creates CriteriaUpdate object
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaUpdate<T> update = builder.createCriteriaUpdate(type);
    Root<T> root = update.from(type);

    // Add columns to be updated
    // pk column does not have to be updated
    Set<String> pkColSet = new HashSet<>();
    pkColSet.add(e.getPkFieldName());

    // Every non-PK field is written, including null values, so a field left null on e overwrites
    // the stored value with null.
    for (String fi : e.getFieldNameArr()) {
      if (!pkColSet.contains(Objects.requireNonNull(fi))) {
        update.set(root.get(fi), e.getValue(fi));
      }
    }

    // Add pk conditions
    // When group exists, the parameter group value should be added here.
    // So remove it from the where condition
    Map<String, Object> map = new HashMap<>();
    map.put(e.getPkFieldName(), e.getValue(e.getPkFieldName()));

    // The map holds only the PK, so this removal only takes effect when the group field is the PK
    // itself. In that case the group value comes from the automatic group predicate.
    if (getGroupFieldName() != null && map.containsKey(getGroupFieldName())) {
      map.remove(getGroupFieldName());
    }

    // The WHERE holds the PK condition. It also holds the current group value when the query is
    // confined and the field is in the table, and flag = false when the flag is defined, unless
    // allowsDelFlgManipulation passes SEARCH_REMOVED so that a flagged row can be rewritten.
    update.where(createWhereConditions("updateByPk", getQueryConditionsFromParamMap(map),
        allowsDelFlgManipulation ? new QueryOptionEnum[] {QueryOptionEnum.SEARCH_REMOVED} : null,
        builder, root));

    // Execute
    Query q = em.createQuery(update);
    // The updated row count returned by update is not checked here.
    super.update(q, null, "updateByPk", null);
  }

  /**
   * delete by PK.
   * 
   * @param em EntityManager
   * @param e entity
   */
  public void deleteByPk(EntityManager em, T e) {
    // Check if the record exists.
    // If a group is defined and selectByPk is used,
    // it's possible that the record exists on the DB, just non belonging to the group.
    // In such case, an error of selectByPk() "該当レコードが２レコード以上検出されました"
    // might arise.
    // This behavior is not appropriate itself.
    // TODO Considering another action.
    try {
      slg.trace("以下のselectByPkのログは、insert時の内部処理として発行");
      // Existence is checked first so that a missing row reports MSG_ERR_DATA_NOT_FOUND instead of
      // silently deleting nothing.
      T tmpE = selectByPk(em, e.getPkFieldName(), e.getValue(e.getPkFieldName()), null);
      if (tmpE == null) {
        throw new NoResultException();
      }
    } catch (NoResultException nre) {
      throw new RuntimeExceptionWithMessageId("MSG_ERR_DATA_NOT_FOUND");
    }

    // Creates CriteriaDelete object
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaDelete<T> delete = builder.createCriteriaDelete(type);
    Root<T> root = delete.from(type);

    // Add pk conditions
    // When group exists, the parameter group value should be added here.
    // So remove it from the where condition
    Map<String, Object> map = new HashMap<>();
    map.put(e.getPkFieldName(), e.getValue(e.getPkFieldName()));

    if (getGroupFieldName() != null && map.containsKey(getGroupFieldName())) {
      map.remove(getGroupFieldName());
    }

    // The same automatic predicates as in updateByPk are added: the group value when confined, and
    // flag = false when defined. A row that is already flagged is therefore not matched.
    delete.where(createWhereConditions("deleteByPk", getQueryConditionsFromParamMap(map), null,
        builder, root));

    // Execute
    Query q = em.createQuery(delete);
    super.update(q, null, "deleteByPk", null);
  }


  /*
   * DELETE.
   */


  /**
   * delete entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @return selected @{code int}
   */
  protected int deleteEntityByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap) {
    return deleteEntityByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap));
  }

  /**
   * delete entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @return selected @{code int}
   */
  protected int deleteEntityByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions) {
    return deleteEntityByConditions(em, queryName, queryConditions, null);
  }

  /**
   * delete entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param queryOptions query options
   * @return selected @{code int}
   */
  protected int deleteEntityByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, QueryOptionEnum[] queryOptions) {
    return deleteEntityByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        queryOptions);
  }

  /**
   * delete entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options(varial)
   * @return selected @{code int}
   */
  protected int deleteEntityByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions) {
    // The DELETE runs before the count check. When more than one row matched, they are already
    // deleted when this throws, and only a rollback of the surrounding transaction restores them.
    int count = deleteEntityListByConditions(em, queryName, queryConditions, queryOptions);

    if (count > 1) {
      throw new RuntimeExceptionWithMessageId(
          "MSG_BASE_GEN_SELECT_ENTITY_DETECTS_MULTIPLE_RECORDS_RESULT",
          new String[] {getClass().getSimpleName(), queryName});
    }

    return count;
  }


  /**
   * delete entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @return selected @{code int}
   */
  protected int deleteEntityListByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap) {
    return deleteEntityListByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap));
  }

  /**
   * delete entity list by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @return selected @{code int}
   */
  protected int deleteEntityListByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions) {
    return deleteEntityListByConditions(em, queryName, queryConditions, null);
  }

  /**
   * delete entity list by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param queryOptions query options
   * @return selected @{code int}
   */
  protected int deleteEntityListByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, QueryOptionEnum[] queryOptions) {
    return deleteEntityListByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        queryOptions);
  }

  /**
   * delete entity list by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options(varial)
   * @return selected @{code int}
   */
  protected int deleteEntityListByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions) {

    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaDelete<T> delete = builder.createCriteriaDelete(type);
    Root<T> root = delete.from(type);

    // Empty or null conditions still get the automatic predicates. This then deletes every
    // unflagged row of the current group, or the whole table when neither the group nor the flag
    // applies.
    delete.where(createWhereConditions(queryName, queryConditions, queryOptions, builder, root));

    // Execute
    Query q = em.createQuery(delete);
    return super.update(q, null, queryName, null);
  }


  /*
   * MERGE, UPSERT, INSERT OR UPDATE(PK).
   */

  /**
   * insert or update by PK.
   * 
   * @param em EntityManager
   * @param e entity
   */
  public void insertOrUpdateByPk(EntityManager em, T e) {
    T ent = selectByPk(em, e.getPkFieldName(), e.getValue(e.getPkFieldName()), null);

    // Only an existing row that is not flagged is updated. A flagged row goes to insert, which
    // removes it physically before inserting. A row with a null flag makes requireNonNull throw.
    if (ent != null && (!hasLogicalDeleteFlagFieldInTable()
        || !(boolean) Objects.requireNonNull(ent.getValue(getLogicalDeleteFlagFieldInfo())))) {

      updateByPk(em, e);

    } else {
      insert(em, e);
    }
  }


  /*
   * SELECT.
   * select(EntityManager em).
   */


  /**
   * get a QueryCondition array value from a Map instance which has field names and their values.
   * 
   * @param paramMap map instance
   * @return QueryCondition array
   */
  private QueryCondition[] getQueryConditionsFromParamMap(Map<String, Object> paramMap) {
    List<QueryCondition> queryConditionArr = new ArrayList<>();

    // A null map yields null, which createWhereConditions turns into an empty array, meaning no
    // caller conditions.
    if (paramMap == null) {
      return null;
    }

    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
      queryConditionArr.add(new QueryCondition(type, entry.getKey(), entry.getValue()));
    }

    // One QueryCondition is made per map entry. Their order follows HashMap iteration and has no
    // effect, since the predicates are ANDed.
    return queryConditionArr.toArray(new QueryCondition[paramMap.size()]);
  }


  /**
   * Process to add query options to the query that will be executed.
   * 
   * @param q typed query
   * @param queryOptions query options
   */
  private <X> void addOptionsToQuery(TypedQuery<X> q, QueryOptionEnum[] queryOptions) {
    // Null options mean no lock and no row limit.
    if (queryOptions == null) {
      queryOptions = new QueryOptionEnum[0];
    }

    // the options handled here: "SELECT_FOR_UPDATE", "MAX_RESULTS"
    Set<QueryOptionEnum> queryOptionset = new HashSet<>();

    for (QueryOptionEnum anEnum : queryOptions) {
      queryOptionset.add(anEnum);
    }

    if (queryOptionset.contains(QueryOptionEnum.SELECT_FOR_UPDATE)) {
      // SELECT_FOR_UPDATE maps to PESSIMISTIC_WRITE, so the selected rows stay locked until the
      // transaction ends.
      q.setLockMode(LockModeType.PESSIMISTIC_WRITE);
    }

    if (queryOptionset.contains(QueryOptionEnum.MAX_RESULTS)) {
      // The limit is read from the MAX_RESULTS constant's getValues(), not passed with the call.
      q.setMaxResults(getInteger(queryOptionset, QueryOptionEnum.MAX_RESULTS));
    }
  }

  /**
   * get a int value from the QueryOption enum value.
   * 
   * @param queryOptionset query option set
   * @param queryOption queryOption value
   * @return an integer value corresponding to the query option
   */
  private int getInteger(Set<QueryOptionEnum> queryOptionset, QueryOptionEnum queryOption) {
    // This stays 0 only if the option is absent, and addOptionsToQuery calls this only when it is
    // present.
    int i = 0;

    for (QueryOptionEnum anEnum : queryOptionset) {
      if (anEnum == queryOption) {
        Object[] objs = anEnum.getValues();

        // Exactly one Integer value is accepted. For values {50}, setMaxResults(50) is used; {},
        // {"50"} or {50, 60} throw MSG_ERR_QUERY_OPTION_PARAM_INCORRECT.
        if (objs == null || objs.length == 0 || objs.length >= 2 || objs[0] == null
            || !(objs[0] instanceof Integer)) {

          String val = objs == null ? "null"
              : objs.length == 0 ? "length == 0"
              : objs.length == 1 ? String.valueOf(objs[0]) : objs[1].toString();

          throw new RuntimeException(new BizLogicAppException(
              "MSG_ERR_QUERY_OPTION_PARAM_INCORRECT",
              new String[] {QueryOptionEnum.MAX_RESULTS.toString(), "1", "Integer", val}));
        } else {
          i = (int) objs[0];
        }
      }
    }

    return i;
  }

  /**
   * create all predicates(WHERE conditions of query).
   * 
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options
   * @param cb criteria builder
   * @param r root
   * @return Predicate array
   */
  private Predicate[] createWhereConditions(String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions, CriteriaBuilder cb,
      Root<T> r) {
    // addQueryCondition() expects non-null arrays
    if (queryConditions == null) {
      // Null arrays are replaced by empty ones because addQueryCondition iterates over both.
      queryConditions = new QueryCondition[0];
    }

    if (queryOptions == null) {
      queryOptions = new QueryOptionEnum[0];
    }

    List<Predicate> predArr =
        addQueryCondition(cb, r, queryName, queryConditions, queryOptions);
    return predArr.toArray(new Predicate[predArr.size()]);
  }


  /**
   * Adds query condition.
   *
   * @param cb criteria builder
   * @param r root
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options
   * @return predicates to be added
   */
  private List<Predicate> addQueryCondition(CriteriaBuilder cb, Root<T> r ,
      String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions) {

    // the options handled here: "SEARCH_OTHER_GROUP", "SEARCH_REMOVED"
    Set<QueryOptionEnum> queryOptionset = new HashSet<>();

    for (QueryOptionEnum anEnum : queryOptions) {
      queryOptionset.add(anEnum);
    }

    // Collects every field named by the caller's conditions for the group and flag checks below.
    Set<String> queryConditionFieldSet = new HashSet<>();

    // create queryConditionFieldSet
    for (QueryCondition queryCondition : queryConditions) {
      for (String field : queryCondition.getFields()) {
        queryConditionFieldSet.add(field);
      }
    }

    // check groupField
    // if group conditions are not needed, use SEARCH_OTHER_GROUP
    if (confinesQueryToGroup()
        && queryConditionFieldSet.contains(getGroupFieldName())
        && !queryOptionset.contains(QueryOptionEnum.SEARCH_OTHER_GROUP)
    ) {
      throw new RuntimeException(
          new BizLogicAppException("MSG_ERR_SEARCH_OTHER_GROUP", new String[] {queryName}));
    }

    // check logical delete flag field
    // if condititons of delFgl field are not needed, use SEARCH_REMOVED
    if (isLogicalDeleteFlagDefined() && queryConditionFieldSet.contains(getLogicalDeleteFlagFieldInfo())
        && !queryOptionset.contains(QueryOptionEnum.SEARCH_REMOVED)) {
      throw new RuntimeException(
          new BizLogicAppException("MSG_ERR_SEARCH_DELETED", new String[] {queryName}));
    }

    // create array of returned value
    List<Predicate> rtnArr = new ArrayList<>();

    // generate query conditions
    for (QueryCondition queryCondition : queryConditions) {
      // create Path array
      Path[] fieldPaths = new Path[queryCondition.getFields().length];

      for (int i = 0; i < queryCondition.getFields().length; i++) {
        String field = queryCondition.getFields()[i];
        fieldPaths[i] = getFieldPath(r, field);
      }

      // create predicate
      Predicate p = queryCondition.createCondition(cb, r, fieldPaths);

      // add it if not null
      if (p != null) {
        // A condition whose createCondition returns null adds nothing to the WHERE.
        rtnArr.add(p);
      }
    }

    // add group conditions if needed
    if (confinesQueryToGroup() && !queryOptionset.contains(QueryOptionEnum.SEARCH_OTHER_GROUP)) {
      // If the group field are defined as a separate table, no action is needed to fix the group
      // value
      if (hasGroupFieldInTable()) {
        // Without the group field in this table, no group predicate is added at all, even when
        // confinesQueryToGroup is true.
        try {
          rtnArr.add(cb.equal(getFieldPath(r, getGroupFieldName()),
              getGroupFieldValue()));
        } catch (Exception ex) {
          // Any failure while building the group predicate is rethrown unchecked, with the cause
          // kept.
          throw new RuntimeException(ex);
        }
      }
    }

    // add logical delete conditions if needed
    if (isLogicalDeleteFlagDefined() && !queryOptionset.contains(QueryOptionEnum.SEARCH_REMOVED)) {
      // In SQL, NULL = false is not true, so rows with a null flag are excluded along with flagged
      // ones.
      rtnArr.add(cb.equal(r.get(getLogicalDeleteFlagFieldInfo()), false));
    }

    // The caller passes these to where(), which ANDs them.
    return rtnArr;
  }


  
  /**
   * initialize OrderItem array with PK field only.
   * 
   * @see jp.fenralio.util.jpa.dao.query.OrderItem
   * 
   * @return OrderItem array
   */
  protected OrderItem[] getPkOrderByList() {
    List<OrderItem> orderList = new ArrayList<>();

    // Yields one PK item when the PK name is among the field names. Otherwise the array is empty
    // and the query is left unordered.
    for (String info : daoUtil.getEntityInstance(type).getFieldNameArr()) {
      if (info.equals(daoUtil.getEntityInstance(type).getPkFieldName())) {
        orderList.add(new OrderItem(info));
      }
    }

    return orderList.toArray(new OrderItem[orderList.size()]);
  }

  /**
   * check if the field name exists in the table.
   * 
   * @param field the field name to be checked
   * @return true if the table has the field
   */
  protected boolean includesColumn(String field) {
    Set<String> fieldSet = new HashSet<>();

    // Compares Java field names from getFieldNameArr, not DB column names.
    for (String info : daoUtil.getEntityInstance(type).getFieldNameArr()) {
      fieldSet.add(info);
    }

    return fieldSet.contains(field);
  }

  /*
   * For Non-Dao property.
   * 
   * <p>The following methods are designed for non generated dao.
   * 
   */

  /**
   * select an entity by the specified value of the PK field.
   * 
   * @param em EntityManager
   * @param queryName query name
   * @param pkFieldName PK field name
   * @param pkValue PK value
   * @param selectsForUpdate set true if for update
   * @return the entity, or null if it does not exist on the DB table
   */
  protected T selectEntityByPkForBaseDao(EntityManager em, String queryName, String pkFieldName,
      Object pkValue,
      boolean selectsForUpdate) {

    // false passes null options, meaning no lock.
    return selectEntityByConditions(em, queryName,
        getParamMapFromPk(pkFieldName, pkValue),
        selectsForUpdate ? new QueryOptionEnum[] {QueryOptionEnum.SELECT_FOR_UPDATE} : null);
  }

  /**
   * read all rows from the table without any conditions.
   * 
   * @param em EntityManager
   * @param queryName query name
   * @param selectsForUpdate set true if for update
   * 
   * @return the entity list
   */
  protected List<T> selectEntityListForBaseDao(EntityManager em, String queryName,
      boolean selectsForUpdate) {

    // The cast picks the Map overload, since a bare null would match both the Map and the
    // QueryCondition[] versions. Rows are ordered by PK.
    return selectEntityListByConditions(em, queryName,
        (Map<String, Object>) null, getPkOrderByList(),
        selectsForUpdate ? new QueryOptionEnum[] {QueryOptionEnum.SELECT_FOR_UPDATE} : null);
  }

  /**
   * counts the rows which match all conditions of the parameter map.
   * 
   * <p>This method is designed for internal using.
   * Whether the conditions are NULL well is your duty for now.
   * 
   * @param em EntityManager
   * @param queryName the query name
   * @param paramMap parameter map including the query conditions
   * @return the number of rows
   */
  protected Long selectCountForBaseDao(EntityManager em, String queryName,
      Map<String, Object> paramMap) {
    return selectCountByConditions(em, queryName, paramMap);
  }


  /*
   * 各Daoで使用するメソッドたち.
   */

  /**
   * creates a parameter map using a PK field.
   * 
   * @param pkFieldName the field name of PK
   * @param pkValue PK value
   * @return the parameter map
   */
  protected Map<String, Object> getParamMapFromPk(String pkFieldName, Object pkValue) {
    Map<String, Object> map = new HashMap<>();
    map.put(pkFieldName, pkValue);

    return map;
  }


  /**
   * select entity by parameter map including a query condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @return selected @{code T}
   */
  protected T selectEntityByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap) {
    return selectEntityByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap));
  }

  /**
   * select entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @return selected @{code T}
   */
  protected T selectEntityByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions) {
    return selectEntityByConditions(em, queryName, queryConditions, null);
  }

  /**
   * select entity by parameter map including a query condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param queryOptions query options
   * @return selected @{code T}
   */
  protected T selectEntityByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, QueryOptionEnum[] queryOptions) {
    return selectEntityByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        queryOptions);
  }

  /**
   * select entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options(varial)
   * @return selected @{code T}
   */
  protected T selectEntityByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions) {
    List<T> rtnList = selectEntityListByConditions(em, queryName, queryConditions,
        null, queryOptions);

    // All matching rows are loaded before the size check, and more than one row throws instead of
    // returning the first.
    if (rtnList == null || rtnList.size() == 0) {
      return null;
    } else {
      if (rtnList.size() > 1) {
        throw new RuntimeExceptionWithMessageId(
            "MSG_BASE_GEN_SELECT_ENTITY_DETECTS_MULTIPLE_RECORDS_RESULT",
            new String[] {getClass().getSimpleName(), queryName});
      }

      return rtnList.get(0);
    }
  }


  /**
   * select entity list including other ordering query condition.
   * 
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param orderByList order items
   * @return selected @{code List<T>}
   */
  protected List<T> selectEntityListByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, OrderItem[] orderByList) {

    return selectEntityListByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        orderByList);
  }

  /**
   * select entity list by or versatile search condition.
   * 
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param orderByList order items
   * @return selected @{code List<T>}
   */
  protected List<T> selectEntityListByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions,
      OrderItem[] orderByList) {
    return selectEntityListByConditions(em, queryName, queryConditions, orderByList, null);
  }

  /**
   * select entity list by or versatile search condition.
   * 
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param orderByList order items
   * @param queryOptions query options(variable)
   * @return selected @{code List<T>}
   */
  protected List<T> selectEntityListByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, OrderItem[] orderByList,
      QueryOptionEnum[] queryOptions) {

    return selectEntityListByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        orderByList, queryOptions);
  }

  /**
   * select entity list by or versatile search condition.
   * 
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param orderByList order items
   * @param queryOptions query options(variable)
   * @return selected @{code List<T>}
   */
  protected List<T> selectEntityListByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions,
      OrderItem[] orderByList, QueryOptionEnum[] queryOptions) {

    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<T> cq = cb.createQuery(type);
    Root<T> r = cq.from(type);

    // building criteria
    cq.select(r);
    cq.where(createWhereConditions(queryName, queryConditions, queryOptions, cb, r));

    if (orderByList != null) {
      // ordering with cq.orderBy(list) will remove the past ordering, if added
      List<Order> orderList = new ArrayList<>();

      for (OrderItem order : orderByList) {
        String fieldName = order.getFieldName();
        Path path = getFieldPath(r, fieldName);
        orderList.add(order.isDesc() ? cb.desc(path) : cb.asc(path));
      }

      // Orders are collected first and set in one call because orderBy replaces any earlier
      // ordering.
      cq.orderBy(orderList.toArray(new Order[orderList.size()]));
    }

    // execute query
    TypedQuery<T> q = em.createQuery(cq);
    // Lock mode and row limit are TypedQuery settings, so the options are applied after
    // createQuery.
    addOptionsToQuery(q, queryOptions);
    return super.selectEntityListWithCriteriaApi(q, queryName, null);
  }

  /**
   * select entity by parameter map including a query condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @return selected @{code int}
   */
  protected Long selectCountByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap) {
    return selectCountByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap));
  }

  /**
   * select entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @return selected @{code int}
   */
  protected Long selectCountByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions) {
    return selectCountByConditions(em, queryName, queryConditions, null);
  }

  /**
   * select entity by parameter map including a query condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param queryOptions query options
   * @return selected @{code int}
   */
  protected Long selectCountByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, QueryOptionEnum[] queryOptions) {
    return selectCountByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        queryOptions);
  }

  /**
   * select entity by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options(varial)
   * @return selected @{code int}
   */
  protected Long selectCountByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions) {

    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<Long> cq = cb.createQuery(Long.class);
    Root<T> r = cq.from(type);

    // building criteria
    cq.select(cb.count(r));
    cq.where(createWhereConditions(queryName, queryConditions, queryOptions, cb, r));

    // execute query
    TypedQuery<Long> q = em.createQuery(cq);
    addOptionsToQuery(q, queryOptions);
    return selectObjectWithCriteriaApi(q, queryName, null);
  }

  /**
   * select single object by parameter map including a query condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @return selected @{code T}
   */
  protected Object selectObjectByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap) {
    return selectObjectByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap));

  }

  /**
   * select single object by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @return selected @{code T}
   */
  protected Object selectObjectByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions) {
    return selectObjectByConditions(em, queryName, queryConditions, null);
  }

  /**
   * select single object by parameter map including a query condition.
   * @param em EntityManager
   * @param queryName query name
   * @param paramMap parameter map including the query conditions
   * @param queryOptions query options
   * @return selected @{code T}
   */
  protected Object selectObjectByConditions(EntityManager em, String queryName,
      Map<String, Object> paramMap, QueryOptionEnum[] queryOptions) {
    return selectObjectByConditions(em, queryName, getQueryConditionsFromParamMap(paramMap),
        queryOptions);
  }

  /**
   * select single object by or versatile search condition.
   * @param em EntityManager
   * @param queryName query name
   * @param queryConditions query conditions
   * @param queryOptions query options(varial)
   * @return selected @{code T}
   */
  protected Object selectObjectByConditions(EntityManager em, String queryName,
      QueryCondition[] queryConditions, QueryOptionEnum[] queryOptions) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<Object> cq = cb.createQuery(Object.class);
    Root<T> r = cq.from(type);

    // building criteria
    cq.select(r);
    cq.where(createWhereConditions(queryName, queryConditions, queryOptions, cb, r));

    // execute
    TypedQuery<Object> q = em.createQuery(cq);
    addOptionsToQuery(q, queryOptions);
    return selectObjectWithCriteriaApi(q, queryName, null);
  }
}
