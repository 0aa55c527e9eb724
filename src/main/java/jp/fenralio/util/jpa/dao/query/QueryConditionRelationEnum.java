package jp.fenralio.util.jpa.dao.query;

/**
 * クエリーの条件指定のリレーション（left right方式）の指定.
 *
 */
public enum QueryConditionRelationEnum {


  /** 等号. */
  EQUAL,

  /** 不等号. */
  NOT_EQUAL,

  /** より大きい（左>右）. */
  GREATER_THAN,

  /** 以上（左>=右). */
  GREATER_THAN_OR_EQUAL_TO,

  /** 小なり（左<右）. */
  LESS_THAN,

  /** 以下（左<=右）. */
  LESS_THAN_OR_EQUAL_TO,

  /** LIKE検索（DBごとのワイルドカード指定に注意）. */
  LIKE,

  /** IN. */
  IN,

  /** NOT IN. */
  NOT_IN;
}
