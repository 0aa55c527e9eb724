package jp.fenralio.util.jpa.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;

import jp.fenralio.lib.core.exception.unchecked.RuntimeExceptionWithMessageId;
import jp.fenralio.lib.core.logging.DetailLogger;
import jp.fenralio.lib.jpa.entity.AbstractEntity;
import jp.fenralio.util.jpa.dao.query.JpaQueryUtilInterface;
import jp.fenralio.util.jpa.dao.query.QueryType;
import jp.fenralio.util.jpa.util.DaoUtil;

/**
 * AbstractDaoの基底クラス。<br>
 * エンティティの型、SQLログ、および自動の条件（グループ、論理削除）を付けないクエリの実行を扱う。
 *
 * @param <T> the entity class
 */
public abstract class AbstractSystematicDao<T extends AbstractEntity> {

  /** JPA実装ごとのクエリ文字列化ユーティリティ。 */
  private static final JpaQueryUtilInterface queryUtil = JpaQueryUtilFactory.newInstance();

  /** Bean Validationのvalidator。最初のvalidateで生成する。 */
  private static Validator validator;

  /** エンティティの型。 */
  protected Class<T> type;

  protected DaoUtil daoUtil = new DaoUtil();

  /** SQLログ。 */
  protected DetailLogger slg = new DetailLogger(getClass());

  /**
   * コンストラクタ。<br>
   * 引数なしで呼ばれても、可変長引数の配列の要素型がエンティティの型となる。
   *
   * @param e entities
   */
  @SafeVarargs
  @SuppressWarnings("unchecked")
  protected AbstractSystematicDao(T... e) {
    type = (Class<T>) e.getClass().getComponentType();
  }

  /**
   * エンティティをBean Validationの制約で検証する。
   *
   * @param e entity
   * @throws ConstraintViolationException 制約違反がある場合
   */
  protected void validate(T e) {
    if (validator == null) {
      validator = Validation.buildDefaultValidatorFactory().getValidator();
    }

    Set<ConstraintViolation<T>> violations = validator.validate(e);
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }

  /**
   * PKでエンティティを取得する。グループ、論理削除の条件は付けない。<br>
   * 取得したエンティティは、以後のバルク更新・削除と食い違わないよう永続性コンテキストから切り離す。
   *
   * @param em EntityManager
   * @param pkFieldName PK field name
   * @param pkValue PK value
   * @param suppressor ログを抑止する場合に指定する。nullの場合はログを出力する。
   * @return the entity, or null if it does not exist
   */
  protected T selectByPk(EntityManager em, String pkFieldName, Object pkValue,
      SqlLogSuppressor suppressor) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<T> cq = cb.createQuery(type);
    Root<T> r = cq.from(type);
    cq.select(r).where(cb.equal(getFieldPath(r, pkFieldName), pkValue));

    List<T> list = selectEntityListWithCriteriaApi(em.createQuery(cq), "selectByPk", suppressor);
    if (list.size() > 1) {
      throw new RuntimeExceptionWithMessageId(
          "MSG_BASE_GEN_SELECT_ENTITY_DETECTS_MULTIPLE_RECORDS_RESULT",
          new String[] {getClass().getSimpleName(), "selectByPk"});
    }

    if (list.isEmpty()) {
      return null;
    }

    em.detach(list.get(0));
    return list.get(0);
  }

  /**
   * エンティティを登録する。
   *
   * @param em EntityManager
   * @param e entity
   * @param suppressor ログを抑止する場合に指定する。
   * @return the entity
   */
  protected T insert(EntityManager em, T e, SqlLogSuppressor suppressor) {
    writeSqlLog(null, new Object[] {e}, "insert", suppressor);
    em.persist(e);
    return e;
  }

  /**
   * eのPKの行を物理削除する。グループ、論理削除の条件は付けない。
   *
   * @param em EntityManager
   * @param e entity
   * @param suppressor ログを抑止する場合に指定する。
   */
  protected void deleteByPk(EntityManager em, T e, SqlLogSuppressor suppressor) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaDelete<T> delete = cb.createCriteriaDelete(type);
    Root<T> r = delete.from(type);
    delete.where(cb.equal(getFieldPath(r, e.getPkFieldName()), e.getValue(e.getPkFieldName())));

    update(em.createQuery(delete), null, "deleteByPk", suppressor);
  }

  /**
   * 更新または削除のクエリを実行する。
   *
   * @param q query
   * @param params ログに出力するクエリパラメータ
   * @param queryName query name
   * @param suppressor ログを抑止する場合に指定する。
   * @return 更新件数
   */
  protected int update(Query q, Object params, String queryName, SqlLogSuppressor suppressor) {
    writeSqlLog(q, params, queryName, suppressor);
    return q.executeUpdate();
  }

  /**
   * Criteria APIのクエリでエンティティのリストを取得する。
   *
   * @param q query
   * @param queryName query name
   * @param suppressor ログを抑止する場合に指定する。
   * @return the entity list
   */
  protected List<T> selectEntityListWithCriteriaApi(TypedQuery<T> q, String queryName,
      SqlLogSuppressor suppressor) {
    writeSqlLog(q, null, queryName, suppressor);
    return q.getResultList();
  }

  /**
   * Criteria APIのクエリで単一の値（件数など）を取得する。
   *
   * @param q query
   * @param queryName query name
   * @param suppressor ログを抑止する場合に指定する。
   * @return the single result
   */
  protected <X> X selectObjectWithCriteriaApi(TypedQuery<X> q, String queryName,
      SqlLogSuppressor suppressor) {
    writeSqlLog(q, null, queryName, suppressor);
    return q.getSingleResult();
  }

  /**
   * フィールド名からPathを取得する。"category.id"のようにドットで区切られた名前もたどる。
   *
   * @param r root
   * @param fieldName field name
   * @return path
   */
  protected Path<?> getFieldPath(Root<?> r, String fieldName) {
    Path<?> path = r;
    for (String name : fieldName.split("\\.")) {
      path = path.get(name);
    }

    return path;
  }

  /** SQLログを1行出力する。suppressorが渡された場合は出力しない。 */
  private void writeSqlLog(Query q, Object params, String queryName,
      SqlLogSuppressor suppressor) {
    if (suppressor != null) {
      return;
    }

    String text = queryUtil.returnsJpql(QueryType.CriteriaQuery) ? queryUtil.getJpql(q)
        : queryUtil.getSql(q);
    slg.trace(queryName + ": " + text + " params: " + queryUtil.getParams(q, params));
  }
}
