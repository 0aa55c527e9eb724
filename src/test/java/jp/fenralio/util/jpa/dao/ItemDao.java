/*
 * Sets up the test DAO for Item: every group hook is on with groupId as the field, and "removed"
 * is the logical-delete flag, so base queries see only live g1 rows by default.
 */
package jp.fenralio.util.jpa.dao;

/** Test DAO: confined to the group in {@code group}, with the logical-delete flag "removed". */
public class ItemDao extends AbstractDao<Item> {
  /**
   * Returned by getGroupFieldValue, so queries are confined to rows whose groupId equals this
   * value, g1 unless changed.
   */
  String group = "g1";

  @Override
  protected boolean isGroupDefined() {
    return true;
  }

  @Override
  protected boolean confinesQueryToGroup() {
    return true;
  }

  @Override
  protected String getGroupFieldName() {
    return "groupId";
  }

  @Override
  protected boolean hasGroupFieldInTable() {
    return true;
  }

  @Override
  protected Object getGroupFieldValue() {
    return group;
  }

  @Override
  protected boolean isLogicalDeleteFlagDefined() {
    return true;
  }

  @Override
  protected String getLogicalDeleteFlagFieldInfo() {
    return "removed";
  }

  @Override
  protected boolean hasLogicalDeleteFlagFieldInTable() {
    return true;
  }
}
