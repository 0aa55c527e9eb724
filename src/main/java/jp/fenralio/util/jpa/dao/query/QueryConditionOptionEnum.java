package jp.fenralio.util.jpa.dao.query;

/**
 * クエリ条件のオプションを指定するためのEnum。
 * 
 */
public enum QueryConditionOptionEnum {

  /** 等号。 */
  EQUAL,

  /** より大きい（左>右）。 */
  GREATER,

  /** 以上（左>=右). */
  GREATER_OR_EQUAL,

  /** 小なり（左<右）。 */
  LESS,

  /** 以下（左<=右）。 */
  LESS_OR_EQUAL,

  /** LIKE検索。 */
  LIKE,

}
