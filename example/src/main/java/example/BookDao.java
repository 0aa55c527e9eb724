/*
 * Binds the generic DAO to Book, turns off every group hook and names "deleted" as the
 * logical-delete flag, so base queries see only live books; it adds a price query and a logical
 * delete.
 */
package example;

import jakarta.persistence.EntityManager;

import java.util.List;

import jp.fenralio.util.jpa.dao.AbstractDao;
import jp.fenralio.util.jpa.dao.query.OrderItem;
import jp.fenralio.util.jpa.dao.query.QueryCondition;
import jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum;

/** The DAO of Book: no group, and the logical-delete flag "deleted". */
public class BookDao extends AbstractDao<Book> {

  /** Live books that cost at least the price, in id order. */
  public List<Book> selectFromPrice(EntityManager em, int price) {
    // One condition, price at least the given value, plus an ascending sort on id;
    // "selectFromPrice" is the query name passed on with them.
    return selectEntityListByConditions(em, "selectFromPrice", new QueryCondition[] {
        new QueryCondition("price", price,
            QueryConditionRelationEnum.GREATER_THAN_OR_EQUAL_TO, false)},
        new OrderItem[] {new OrderItem("id")});
  }

  /** Marks the book as deleted. */
  public void logicalDelete(EntityManager em, Book book) {
    // The flag is set on the given object before the base call, as the tests also do with
    // logicalDeleteByPk.
    book.deleted = true;
    logicalDeleteByPk(em, book);
  }

  @Override
  protected boolean isGroupDefined() {
    // With no group defined, the other group hooks answer false or null.
    return false;
  }

  @Override
  protected boolean confinesQueryToGroup() {
    return false;
  }

  @Override
  protected String getGroupFieldName() {
    return null;
  }

  @Override
  protected boolean hasGroupFieldInTable() {
    return false;
  }

  @Override
  protected Object getGroupFieldValue() {
    return null;
  }

  @Override
  protected boolean isLogicalDeleteFlagDefined() {
    // The flag hooks all agree: the flag is defined, it is the field "deleted", and the table has
    // that column.
    return true;
  }

  @Override
  protected String getLogicalDeleteFlagFieldInfo() {
    return "deleted";
  }

  @Override
  protected boolean hasLogicalDeleteFlagFieldInTable() {
    return true;
  }
}
