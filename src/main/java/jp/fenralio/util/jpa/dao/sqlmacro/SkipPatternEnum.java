package jp.fenralio.util.jpa.dao.sqlmacro;

/**
 * Patterns for skipping.
 *
 */
public enum SkipPatternEnum {
  
  /** When the parameter is Empty List. */
  LIST_NONE,

  /** When all of the elements of the parameter is null. */
  VAL_ALL_NULL,

  /** When all of the elements of the parameter is null or "". */
  VAL_ALL_NULL_OR_EMPTY

}
