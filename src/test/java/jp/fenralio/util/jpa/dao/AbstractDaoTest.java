/*
 * Tests the generic DAO on ItemDao, which is confined to group g1 and uses the "removed" flag.
 * Each test seeds rows through DbTestBase.insert, calls one DAO method and checks what lands in
 * the table. The tests check group and flag filtering, validation, error message ids, conditional
 * deletes and the SQL log. Each test runs in its own rolled-back transaction, so rows never leak
 * between tests.
 */
package jp.fenralio.util.jpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.validation.ConstraintViolationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jp.fenralio.util.jpa.dao.query.OrderItem;
import jp.fenralio.util.jpa.dao.query.QueryCondition;
import jp.fenralio.util.jpa.dao.query.QueryOptionEnum;

import org.junit.jupiter.api.Test;

class AbstractDaoTest extends DbTestBase {
  /**
   * Option arrays let a query reach rows that are logically deleted or in another group.
   */
  private static final QueryOptionEnum[] REMOVED = {QueryOptionEnum.SEARCH_REMOVED};
  private static final QueryOptionEnum[] OTHER_GROUP = {QueryOptionEnum.SEARCH_OTHER_GROUP};

  private List<Integer> ids(List<Item> items) {
    List<Integer> ids = new ArrayList<>();
    items.forEach(i -> ids.add(i.id));
    return ids;
  }

  /**
   * Runs a map-condition query with no sort order and returns the ids.
   */
  private List<Integer> select(Map<String, Object> map, QueryOptionEnum... options) {
    return ids(dao.selectEntityListByConditions(em, "q", map, null, options));
  }

  /**
   * Sets the flag on the object itself, since logicalDeleteByPk is passed the entity with its flag
   * already true.
   */
  private Item removed(Item item) {
    item.removed = true;
    return item;
  }

  @Test
  void insertRemovesLogicallyDeletedRowsWithTheSamePkOrUniqueKey() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 200, "B"));
    assertEquals(List.of(1, 2), allIds());

    // Both rows stay in the table, flagged as removed.
    dao.logicalDeleteByPk(em, removed(new Item(1, "g1", "a", 100, "A")));
    dao.logicalDeleteByPk(em, removed(new Item(2, "g1", "b", 200, "B")));
    // The same PK with another code, and another PK with the code of row 2.
    insert(new Item(1, "g1", "new1", 100, "C"), new Item(3, "g1", "new3", 300, "B"));

    // Row 2 is gone: new row 3 reuses code B, the unique key of removed row 2. Row 1 was replaced
    // by the new row with the same PK.
    assertEquals(List.of(1, 3), allIds());
    assertEquals("new1", em.find(Item.class, 1).title);

    // A DAO without a logical delete flag looks up no removed rows.
    ItemDao noFlagDao = new ItemDao() {
      @Override
      protected boolean isLogicalDeleteFlagDefined() {
        return false;
      }

      @Override
      protected String getLogicalDeleteFlagFieldInfo() {
        return null;
      }
    };
    noFlagDao.insert(em, new Item(4, "g1", "d", 400, "D"));
    assertEquals(List.of(1, 3, 4), allIds());
  }

  @Test
  void insertAndUpdateValidateBeforeAnySql() {
    // A null title breaks @NotNull, and the exception comes before any SQL runs.
    assertThrows(ConstraintViolationException.class,
        () -> dao.insert(em, new Item(1, "g1", null, 100, "A")));
    insert(new Item(1, "g1", "a", 100, "A"));
    assertThrows(ConstraintViolationException.class,
        () -> dao.updateByPk(em, new Item(1, "g1", null, 100, "A")));
    // The failed update left the stored title unchanged.
    assertEquals("a", em.find(Item.class, 1).title);
  }

  @Test
  void updateByPkWritesEveryFieldOfALiveRowInTheGroup() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g2", "b", 200, "B"));
    // A null code is written too, so the update replaces every field, not only the non-null ones.
    Item item = new Item(1, "g1", "changed", 150, null);
    dao.updateByPk(em, item);
    // Clearing the context makes find read the table instead of the cached object.
    em.clear();
    Item read = em.find(Item.class, 1);
    assertEquals("changed", read.title);
    assertEquals(150, read.price);
    assertNull(read.code);

    // A row of another group is left as it is.
    dao.updateByPk(em, new Item(2, "g1", "changed", 200, "B"));
    em.clear();
    assertEquals("b", em.find(Item.class, 2).title);

    assertMessage("MSG_ERR_DATA_NOT_FOUND", () -> dao.updateByPk(em, new Item(9, "g1", "x", 1, "X")));
    dao.logicalDeleteByPk(em, removed(item));
    // The row is now flagged as removed, so an update by its PK is refused with its own message
    // id.
    assertMessage("MSG_ERR_DEL_FLG_OF_DATA_IS_TRUE", () -> dao.updateByPk(em, item));
  }

  @Test
  void deleteByPkDeletesTheRow() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 200, "B"));
    dao.deleteByPk(em, new Item(1, "g1", "a", 100, "A"));
    assertEquals(List.of(2), allIds());
    // Deleting the same PK again finds no row.
    assertMessage("MSG_ERR_DATA_NOT_FOUND", () -> dao.deleteByPk(em, new Item(1, "g1", "a", 1, "A")));
  }

  @Test
  void logicalDeleteByPkHidesTheRow() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 200, "B"));
    dao.logicalDeleteByPk(em, removed(new Item(1, "g1", "a", 100, "A")));
    em.clear();
    // A plain query skips the flagged row; the REMOVED option plus a condition on the flag finds
    // only that row.
    assertEquals(List.of(2), select(null));
    assertEquals(List.of(1), select(Map.of("removed", true), REMOVED));
    // The logical delete kept the row in the table.
    assertEquals(List.of(1, 2), allIds());
  }

  @Test
  void insertOrUpdateByPkUpdatesALiveRowElseInserts() {
    insert(new Item(1, "g1", "a", 100, "A"));
    dao.insertOrUpdateByPk(em, new Item(1, "g1", "updated", 100, "A"));
    dao.insertOrUpdateByPk(em, new Item(2, "g1", "inserted", 200, "B"));
    em.flush();
    em.clear();
    assertEquals("updated", em.find(Item.class, 1).title);
    assertEquals("inserted", em.find(Item.class, 2).title);
  }

  @Test
  void selectByConditionsFiltersByGroupAndFlagAndOrders() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 300, "B"),
        new Item(3, "g1", "c", 200, "C"), new Item(4, "g2", "d", 100, "D"),
        removed(new Item(5, "g1", "e", 100, "E")));

    // Price descending over live g1 rows gives 2 (300), 3 (200), 1 (100); row 4 is in g2 and row 5
    // is flagged.
    List<Item> items = dao.selectEntityListByConditions(em, "q", (Map<String, Object>) null,
        new OrderItem[] {new OrderItem("price", true)}, new QueryOptionEnum[] {
            QueryOptionEnum.SELECT_FOR_UPDATE});
    assertEquals(List.of(2, 3, 1), ids(items));
    assertEquals(List.of(1, 3, 2), ids(dao.selectEntityListByConditions(em, "q",
        new QueryCondition[0], new OrderItem[] {new OrderItem("price")})));

    // With both options, every row priced 100 matches, whatever its group or flag.
    assertEquals(List.of(1, 4, 5), select(Map.of("price", 100), QueryOptionEnum.SEARCH_OTHER_GROUP,
        QueryOptionEnum.SEARCH_REMOVED));
    assertEquals(List.of(4), select(Map.of("groupId", "g2"), OTHER_GROUP));
    // A condition on the group or flag field needs the matching option, or the query is refused.
    assertMessage("MSG_ERR_SEARCH_OTHER_GROUP", () -> select(Map.of("groupId", "g2")));
    assertMessage("MSG_ERR_SEARCH_DELETED", () -> select(Map.of("removed", true)));

    assertEquals(3, dao.selectEntityByConditions(em, "q", Map.of("title", "c")).id);
    assertNull(dao.selectEntityByConditions(em, "q", Map.of("title", "d")));
    // Three rows share price 100 across groups, so a single-entity select fails.
    assertMessage("MSG_BASE_GEN_SELECT_ENTITY_DETECTS_MULTIPLE_RECORDS_RESULT",
        () -> dao.selectEntityByConditions(em, "q", Map.of("price", 100), OTHER_GROUP));
  }

  @Test
  void countAndObjectByConditions() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 100, "B"),
        new Item(3, "g2", "c", 100, "C"));
    // Two of the three rows are in g1; OTHER_GROUP counts row 3 in g2 as well.
    assertEquals(2L, dao.selectCountByConditions(em, "q", Map.of("price", 100)));
    assertEquals(3L, dao.selectCountByConditions(em, "q", Map.of("price", 100), OTHER_GROUP));
    assertEquals(1, ((Item) dao.selectObjectByConditions(em, "q", Map.of("title", "a"))).id);
  }

  @Test
  void deleteByConditions() {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 100, "B"),
        new Item(3, "g2", "c", 100, "C"), new Item(4, "g1", "d", 400, "D"));
    // Only row 4 costs 400, so one row is deleted.
    assertEquals(1, dao.deleteEntityByConditions(em, "q", Map.of("price", 400)));
    assertMessage("MSG_BASE_GEN_SELECT_ENTITY_DETECTS_MULTIPLE_RECORDS_RESULT",
        () -> dao.deleteEntityByConditions(em, "q", Map.of("price", 100)));
    // Only row 3 is left: both g1 rows priced 100 are gone even though the call threw. The delete
    // across groups then removes row 3 alone and returns 1.
    assertEquals(List.of(3), allIds());
    assertEquals(1, dao.deleteEntityListByConditions(em, "q", Map.of("price", 100), OTHER_GROUP));
    assertEquals(List.of(), allIds());
  }

  @Test
  void helpersForGeneratedDaos() {
    insert(new Item(2, "g1", "b", 100, "B"), new Item(1, "g1", "a", 100, "A"),
        new Item(3, "g2", "c", 100, "C"));
    // Row 3 is in g2, so it is not returned for the g1 DAO.
    assertEquals("a", dao.selectEntityByPkForBaseDao(em, "q", "id", 1, true).title);
    assertNull(dao.selectEntityByPkForBaseDao(em, "q", "id", 3, false));
    // The list follows PK order, 1 then 2, although 2 was inserted first, and leaves out row 3 of
    // g2.
    assertEquals(List.of(1, 2), ids(dao.selectEntityListForBaseDao(em, "q", false)));
    assertEquals(2L, dao.selectCountForBaseDao(em, "q", null));
    OrderItem[] order = dao.getPkOrderByList();
    assertEquals("id", order[0].getFieldName());
    assertFalse(order[0].isDesc());
    assertTrue(dao.includesColumn("title"));
    // Column names are matched by exact case.
    assertFalse(dao.includesColumn("TITLE"));
  }

  @Test
  void eachQueryWritesTheSqlLogUnlessSuppressed() {
    List<String> lines = new ArrayList<>();
    // The handler listens on the logger named after ItemDao, the class the DAO's SQL log is
    // created with.
    Logger logger = Logger.getLogger(ItemDao.class.getName());
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord r) {
        lines.add(r.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    };
    // The log line is written at trace level, so the logger must pass all levels.
    logger.setLevel(Level.ALL);
    logger.addHandler(handler);
    try {
      dao.selectCountByConditions(em, "countQuery", Map.of("price", 1));
      // One line per query, starting with the query name; here the query text is empty and the
      // parameters print as "[ ]".
      assertEquals(List.of("countQuery:  params: [ ]"), lines);
      lines.clear();
      // Any non-null suppressor makes writeSqlLog return before logging.
      dao.selectByPk(em, "id", 1, new SqlLogSuppressor());
      assertEquals(List.of(), lines);
    } finally {
      // The handler is removed even when an assertion fails, so later tests log nothing into this
      // list.
      logger.removeHandler(handler);
    }
  }
}
