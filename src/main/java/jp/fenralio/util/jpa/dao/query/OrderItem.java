/*
 * Holds one sort key: a field name and whether it sorts descending. The one-argument constructor
 * sorts ascending.
 */
package jp.fenralio.util.jpa.dao.query;

/**
 * クエリの並び順を指定するためのクラス。<br>
 * 
 */
public class OrderItem {

  /** 並び順のフィールド文字列。 */
  private String fieldName;

  /** 降順の場合true。 */
  private boolean isDesc;

  /** コンストラクタ。昇順。 */
  public OrderItem(String fieldName) {
    this(fieldName, false);
  }

  /** コンストラクタ。isDescがtrueの場合は降順。 */
  public OrderItem(String fieldName, boolean isDesc) {
    this.fieldName = fieldName;
    this.isDesc = isDesc;
  }

  /** getter. */
  public String getFieldName() {
    return fieldName;
  }

  /** getter. */
  public boolean isDesc() {
    return isDesc;
  }
}
