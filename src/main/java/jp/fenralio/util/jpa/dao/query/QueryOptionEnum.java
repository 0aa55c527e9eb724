package jp.fenralio.util.jpa.dao.query;

/**
 * クエリーにオプション指定を行うためのEnum.
 *
 */
public enum QueryOptionEnum {

  /** 削除済みを対象にする。. */
  SEARCH_REMOVED,

  /** 他グループを対象にする。. */
  SEARCH_OTHER_GROUP,

  /** SELECT FOR UPDATEを行う。. */
  SELECT_FOR_UPDATE,

  /** 最大抽出件数。 */
  MAX_RESULTS;

  /**
   * Private and never assigned here, so getValues returns null for every constant.
   */
  private Object[] objs;

  /** objs. */
  public Object[] getValues() {
    return objs;
  }

}
