/*
 * Kinds of query passed to JpaQueryUtilInterface.returnsJpql.
 */
package jp.fenralio.util.jpa.dao.query;

/** JpaQueryUtilInterfaceにおいて、returnsJpqlメソッドで返す値となるEnum型。 */
public enum QueryType {
  Sql, Jpql, CriteriaQuery;
}
