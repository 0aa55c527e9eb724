/*
 * Tests each QueryCondition relation on three g1 items priced 100, 200 and 300 with titles abc,
 * bcd and cab. Each call runs one condition through selectEntityListByConditions sorted by id, so
 * the expected id lists can be compared in order.
 */
package jp.fenralio.util.jpa.dao;

import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.GREATER_THAN;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.GREATER_THAN_OR_EQUAL_TO;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.IN;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.LESS_THAN;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.LESS_THAN_OR_EQUAL_TO;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.LIKE;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.NOT_EQUAL;
import static jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum.NOT_IN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.fenralio.util.jpa.dao.query.OrderItem;
import jp.fenralio.util.jpa.dao.query.QueryCondition;
import jp.fenralio.util.jpa.dao.query.QueryConditionRelationEnum;
import jp.fenralio.util.jpa.enums.StrSearchPtnEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueryConditionTest extends DbTestBase {

  /**
   * Runs before each test; the rows are rolled back after it.
   */
  @BeforeEach
  void rows() {
    insert(new Item(1, "g1", "abc", 100, "A"), new Item(2, "g1", "bcd", 200, "B"),
        new Item(3, "g1", "cab", 300, "C"));
  }

  private List<Integer> select(QueryCondition condition) {
    List<Integer> ids = new ArrayList<>();
    // The id sort makes the result order fixed for assertEquals.
    dao.selectEntityListByConditions(em, "q", new QueryCondition[] {condition},
        new OrderItem[] {new OrderItem("id")}).forEach(i -> ids.add(i.id));
    return ids;
  }

  private List<Integer> select(String field, Object value, QueryConditionRelationEnum relation) {
    return select(new QueryCondition(field, value, relation, false));
  }

  @Test
  void rangeOnNumericField() {
    // With 200 as the bound, strict and inclusive comparisons differ only on item 2.
    assertEquals(List.of(3), select("price", 200, GREATER_THAN));
    assertEquals(List.of(2, 3), select("price", 200, GREATER_THAN_OR_EQUAL_TO));
    assertEquals(List.of(1), select("price", 200, LESS_THAN));
    assertEquals(List.of(1, 2), select("price", 200, LESS_THAN_OR_EQUAL_TO));
  }

  @Test
  void rangeOnTimestampField() {
    // createdAt of each item is its price in days after the epoch.
    assertEquals(List.of(3), select("createdAt", new Timestamp(200 * 86_400_000L), GREATER_THAN));
  }

  @Test
  void otherRelations() {
    assertEquals(List.of(1, 3), select("title", "bcd", NOT_EQUAL));
    // IN and NOT_IN take their values as an Object[].
    assertEquals(List.of(1, 3), select("price", new Object[] {100, 300}, IN));
    assertEquals(List.of(2), select("price", new Object[] {100, 300}, NOT_IN));
    // With the last argument true and an empty value, all three rows come back, so this condition
    // does not filter.
    assertEquals(List.of(1, 2, 3), select(new QueryCondition("title", "", NOT_EQUAL, true)));
  }

  @Test
  void likeWithEachSearchPattern() {
    // "ab" starts only "abc", ends only "cab" and appears in both; a complete search matches "bcd"
    // exactly.
    assertEquals(List.of(1), like("ab", StrSearchPtnEnum.PREFIX_SEARCH));
    assertEquals(List.of(3), like("ab", StrSearchPtnEnum.POSTFIX_SEARCH));
    assertEquals(List.of(1, 3), like("ab", StrSearchPtnEnum.PARTIAL_SEARCH));
    assertEquals(List.of(2), like("bcd", StrSearchPtnEnum.COMPLETE_SEARCH));
    // LIKE with no search pattern throws.
    assertThrows(RuntimeException.class, () -> select("title", "ab", LIKE));
  }

  private List<Integer> like(String value, StrSearchPtnEnum pattern) {
    // The search pattern is passed as the one element of the extra Object[].
    return select(new QueryCondition("title", value, LIKE, false, new Object[] {pattern}));
  }
}
