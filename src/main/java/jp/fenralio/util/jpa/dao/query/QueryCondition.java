/*
 * Holds one search condition (field names, values, a relation and an optional string search
 * pattern) and turns it into a JPA Criteria predicate. Every constructor ends in the five-argument
 * one, and those without a relation pass EQUAL with empty values not ignored. createCondition
 * reads only the first value and the first path. It returns null to skip an empty value when asked
 * to, and otherwise dispatches on the relation. The four range relations look up the field's class
 * and then go through getThanCondition.
 */
package jp.fenralio.util.jpa.dao.query;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Objects;

import jp.fenralio.util.jpa.enums.StrSearchPtnEnum;
import jp.fenralio.util.jpa.util.DaoUtil;

/**
 * QueryUtilへクエリの検索条件を指定するためのクラス。<br>
 * 
 */
public class QueryCondition {

  /**
   * Set only by the constructor taking a Class. The range comparisons take the entity class from
   * the query's root instead, so that every constructor serves them.
   */
  private Class<?> entityClass;

  /** 検索条件のフィールド文字列の指定。 */
  private String[] fields;

  /** 検索条件の値。 */
  private Object[] values;

  /** クエリの検索条件のパターンを指定する。フィールドと値の関連パターン。 */
  private QueryConditionRelationEnum queryConditionRelation;

  /** nullまたは空文字の場合に、当該条件を無視するか。 */
  private boolean ignoreWhenNullOrEmptyString;

  /** 文字列検索に条件追加を行う。 */
  private StrSearchPtnEnum strSearchPtn;

  /**
   * Used only to resolve a field's declared class for the range comparisons.
   */
  private DaoUtil daoUtil = new DaoUtil();


  /**
   * 値を取得する。
   * 
   * @return Object[]　検索条件の値。
   */
  public Object[] getValues() {
    return values;
  }

  /**
   * setter.
   * 
   * @param values Object[] 検索条件の値。
   */
  public void setValues(Object[] values) {
    this.values = values;
  }

  /**
   * getter.
   * 
   * @return String[] 検索対象フィールドの文字列。
   */
  public String[] getFields() {
    return fields;
  }

  /** getter. */
  public QueryConditionRelationEnum getQueryConditionRelation() {
    return queryConditionRelation;
  }

  /** getter. */
  public boolean isIgnoreWhenNullOrEmptyString() {
    return ignoreWhenNullOrEmptyString;
  }

  /** getter. */
  public StrSearchPtnEnum getStrSearchPtn() {
    return strSearchPtn;
  }

  /**
   * 検索条件を設定する。（等号判定）
   * 
   * @param field String　クエリフィールド文字列。
   * @param value Object クエリ値。
   */
  public QueryCondition(String field, Object value) {
    // The single field and value are wrapped into one-element arrays; the relation becomes EQUAL
    // and null or empty values are not ignored.
    this(new String[] {field}, new Object[] {value});
  }

  /** コンストラクタ。等号判定版。 */
  public QueryCondition(Class<?> entityClass, String field, Object value) {
    this(new String[] {field}, new Object[] {value});
    // Assigned after delegation because none of the delegated constructors sets entityClass.
    this.entityClass = entityClass;
  }

  /**
   * コンストラクタ。等号判定版。
   * 
   * @param fields String[] クエリフィールド文字列の配列。
   * @param values Object[] クエリ値の配列。
   */
  public QueryCondition(String[] fields, Object[] values) {
    this(fields, values, QueryConditionRelationEnum.EQUAL, false);
  }

  /** コンストラクタ。 */
  public QueryCondition(String field, Object value, QueryConditionRelationEnum relation,
      boolean ignoreWhenNullOrEmptyString) {

    this(new String[] {field}, new Object[] {value}, relation, ignoreWhenNullOrEmptyString);
  }

  /**
   * コンストラクタ。（文字列パターン検索などの条件を指定可能）
   * 
   * @param fields string[] クエリフィールド文字列の配列。
   * @param values Object[] クエリ値の配列。
   * @param relation QueryConditionRelationEnum　フィールドと値のあいだの条件
   *        (=, &lt;=,&lt;,&gt;,&gt;=, LIKE, IN)。
   * @param ignoreWhenNullOrEmptyString boolean   値が空文字もしくはnullの場合に条件を無視するか。trueの場合、空文字もnullも無視する。
   */
  public QueryCondition(String[] fields, Object[] values, QueryConditionRelationEnum relation,
      boolean ignoreWhenNullOrEmptyString) {
    this(fields, values, relation, ignoreWhenNullOrEmptyString, null);
  }

  /** コンストラクタ。LIKE検索のオプションを指定する場合に使用。 */
  public QueryCondition(String field, Object value, QueryConditionRelationEnum relation,
      boolean ignoreWhenNullOrEmptyString, Object[] queryConditionOptions) {

    this(new String[] {field}, new Object[] {value}, relation, ignoreWhenNullOrEmptyString,
        queryConditionOptions);
  }

  /** コンストラクタ。LIKE検索のオプションを指定する場合に使用。 */
  public QueryCondition(String[] fields, Object[] values, QueryConditionRelationEnum relation,
      boolean ignoreWhenNullOrEmptyString, Object[] queryConditionOptions) {
    // The arrays are stored as given rather than copied, so later changes by the caller show
    // through.
    this.fields = fields;
    this.values = values;
    this.queryConditionRelation = relation;
    this.ignoreWhenNullOrEmptyString = ignoreWhenNullOrEmptyString;

    // A null options array leaves no string search pattern, which only LIKE requires.
    if (queryConditionOptions != null) {
      for (Object o : queryConditionOptions) {
        // Only one StrSearchPtnEnum is accepted. A second one, or any other type such as a
        // QueryConditionOptionEnum value, throws with the full option list in the message.
        if (o instanceof StrSearchPtnEnum && strSearchPtn == null) {
          strSearchPtn = (StrSearchPtnEnum) o;
        } else {
          throw new RuntimeException("QueryConditionの生成処理で、"
              + "queryConditionOptionsの内容が正しくありません。"
              + Arrays.toString(queryConditionOptions));
        }

      }
    }
  }

  /** 条件式を作成する。 */
  public Predicate createCondition(CriteriaBuilder cb, Root r, Path[] fieldPaths) {

    // nullの場合はcontinue。つぎの条件へ
    // Check null case
    Object value = values[0];
    // Only values[0] is checked. An empty string counts as empty, but a string of spaces does not.
    boolean valueIsEmpty = value == null || value instanceof String && ((String) value).equals("");
    if (valueIsEmpty && ignoreWhenNullOrEmptyString) {
      // A null result means this condition yields no predicate. When the flag is off, null and
      // empty values go on to the relation below.
      return null;
    }

    // 接続条件の指定がなかったらイコールを設定
    if (queryConditionRelation == null) {
      // A null relation is set to EQUAL on the instance itself, so later calls and
      // getQueryConditionRelation also see EQUAL.
      queryConditionRelation = QueryConditionRelationEnum.EQUAL;
    }

    // 接続条件に合わせたクエリの作成
    if (queryConditionRelation == QueryConditionRelationEnum.EQUAL) {
      // Only the first field path is used; any further paths are ignored.
      return cb.equal(fieldPaths[0], value);

    } else if (queryConditionRelation == QueryConditionRelationEnum.NOT_EQUAL) {
      return cb.notEqual(fieldPaths[0], value);

    } else if (queryConditionRelation == QueryConditionRelationEnum.IN) {
      // For IN and NOT_IN, the single value must itself be an Object[] holding the candidates, or
      // the cast fails.
      return fieldPaths[0].in((Object[]) value);

    } else if (queryConditionRelation == QueryConditionRelationEnum.NOT_IN) {
      return cb.not(fieldPaths[0].in((Object[]) value));


    } else if (queryConditionRelation == QueryConditionRelationEnum.GREATER_THAN
        || queryConditionRelation == QueryConditionRelationEnum.GREATER_THAN_OR_EQUAL_TO
        || queryConditionRelation == QueryConditionRelationEnum.LESS_THAN
        || queryConditionRelation == QueryConditionRelationEnum.LESS_THAN_OR_EQUAL_TO) {
      // The field name is used here instead of fieldPaths because getThanCondition builds its own
      // path from the root.
      String fi = getFields()[0];
      // Range comparisons reject a null value with a NullPointerException.
      Objects.requireNonNull(value);
      // The class comes from the root's Java type, and the value must be exactly that type. For
      // example, an Integer field given a Long value fails the cast.
      Class<?> dataType = daoUtil.getFieldClass(r.getJavaType(), fi);

      if (dataType == Integer.class) {
        return getThanCondition(cb, r, fi, (Integer) value);

      } else if (dataType == Long.class) {
        return getThanCondition(cb, r, fi, (Long) value);

      } else if (dataType == Float.class) {
        return getThanCondition(cb, r, fi, (Float) value);

      } else if (dataType == Double.class) {
        return getThanCondition(cb, r, fi, (Double) value);

      } else if (dataType == BigDecimal.class) {
        return getThanCondition(cb, r, fi, (BigDecimal) value);

      } else if (dataType == BigInteger.class) {
        return getThanCondition(cb, r, fi, (BigInteger) value);

      } else if (dataType == Timestamp.class) {
        return getThanCondition(cb, r, fi, (Timestamp) value);

      } else if (dataType == String.class) {
        return getThanCondition(cb, r, fi, (String) value);

      } else {
        // Any field class other than the eight listed above is rejected.
        throw new RuntimeException("未実装");
      }


    } else if (queryConditionRelation == QueryConditionRelationEnum.LIKE) {
      // LIKE needs its pattern chosen through the constructor's options; without it the condition
      // cannot be built.
      if (strSearchPtn == null) {
        throw new RuntimeException("like条件を使用する場合は、"
            + "検索の条件（部分一致、前方一致など）の確定のため、"
            + "StrSearchPtnEnumをコンストラクタのqueryConditionOptionsにて渡す必要があります。");
      }

      String strVal = (String) value;
      // Wildcards are added around the value. For "ab", a prefix search gives ab%, a postfix
      // search %ab and a partial search %ab%. Any other pattern leaves the value unchanged.
      if (strSearchPtn == StrSearchPtnEnum.PREFIX_SEARCH) {
        strVal += "%";
      } else if (strSearchPtn == StrSearchPtnEnum.POSTFIX_SEARCH) {
        strVal = "%" + strVal;
      } else if (strSearchPtn == StrSearchPtnEnum.PARTIAL_SEARCH) {
        strVal = "%" + strVal + "%";
      }

      return cb.like(fieldPaths[0], strVal);

    } else {
      throw new RuntimeException("未実装です！！！");
    }

  }

  /**
   * Generic over the value's Comparable type, so one body serves every numeric, Timestamp and
   * String case chosen by createCondition.
   */
  private <Y extends Comparable<? super Y>> Predicate getThanCondition(CriteriaBuilder cb, Root<?> r,
      String fieldName, Y value) {
    // The path is built again from the root by field name and typed to match the value.
    Expression<? extends Y> exp = r.get(fieldName);

    // Called only for the four range relations, so the final else is never reached from
    // createCondition.
    if (queryConditionRelation == QueryConditionRelationEnum.GREATER_THAN) {
      return cb.greaterThan(exp, value);

    } else if (queryConditionRelation == QueryConditionRelationEnum.GREATER_THAN_OR_EQUAL_TO) {
      return cb.greaterThanOrEqualTo(exp, value);

    } else if (queryConditionRelation == QueryConditionRelationEnum.LESS_THAN) {
      return cb.lessThan(exp, value);

    } else if (queryConditionRelation == QueryConditionRelationEnum.LESS_THAN_OR_EQUAL_TO) {
      return cb.lessThanOrEqualTo(exp, value);

    } else {
      throw new RuntimeException("未実装です！！！");
    }
  }


}
