/*
 * Converts a provider-specific JPA Query to JPQL or SQL text and renders its parameters as one
 * string for logging. The default getParams accepts only null or an Object[].
 */
package jp.fenralio.util.jpa.dao.query;

import jakarta.persistence.Query;

/**
 * JPAの実装ごとのQueryをJPQLまたはSQLの文字列に変換するためのユーティリティである。<br>
 *
 */
public interface JpaQueryUtilInterface {
  boolean returnsJpql(QueryType queryType);

  public String getJpql(Query q);

  public String getSql(Query q);

  /**
   * クエリパラメータを文字列化する。<br>
   *
   * @param q  クエリ
   * @param paramObject  クエリパラメータ。List\<QueryParam>、QueryParam[]、Map型など実装ごとにさまざまな可能性がある。
   * @return  クエリログ出力用に文字列化したもの
   */
  default String getParams(Query q, Object paramObject) {
    // Both null and a zero-length array render as this same text.
    String emptyStr = "[ ]";

    if (paramObject == null) {
      return emptyStr;

    } else if (paramObject instanceof Object[]) {
      Object[] params = (Object[]) paramObject;
      if (params.length == 0) {
        return emptyStr;

      } else {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // A separator goes before every element but the first, so {1, null, "x"} becomes [1, null,
        // x].
        boolean is1stTime = true;
        for (Object param : params) {
          if (is1stTime) {
            is1stTime = false;
          } else {
            sb.append(", ");
          }

          sb.append(param == null ? "null" : param.toString());
        }
        sb.append("]");

        return sb.toString();
      }

    } else {
      // Lists, maps and any other non-array parameter container are rejected here.
      throw new RuntimeException("想定外データ");
    }
  }
}
