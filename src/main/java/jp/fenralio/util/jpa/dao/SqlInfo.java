/*
 * Plain mutable holder for one query's JPQL flag, id, text and parameters.
 */
package jp.fenralio.util.jpa.dao;

/**
 * クエリログ出力用のSQL情報。<br>
 * 
 */

public class SqlInfo {
  public boolean isJpql;
  public String sqlId;
  public String sql;
  public Object[] sqlParams;
}
