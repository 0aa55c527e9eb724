/*
 * Tests SQL macro expansion: each case builds a SqlInfo, expands it against Item and checks the
 * rewritten SQL and flattened parameters. Native cases also run the result on H2, and bad input is
 * checked by message id.
 */
package jp.fenralio.util.jpa.dao.sqlmacro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.Query;

import java.util.List;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;
import jp.fenralio.util.jpa.dao.DbTestBase;
import jp.fenralio.util.jpa.dao.Item;
import jp.fenralio.util.jpa.dao.SqlInfo;

import org.junit.jupiter.api.Test;

class ControllerOfSqlMacroTest extends DbTestBase {

  /**
   * Item.class is given as the entity class; the insertAll macro takes its field names from it.
   */
  private SqlInfo adapt(boolean isJpql, String sql, Object... params) throws BizLogicAppException {
    SqlInfo info = new SqlInfo();
    info.isJpql = isJpql;
    info.sqlId = "sqlId";
    info.sql = sql;
    info.sqlParams = params;
    return new ControllerOfSqlMacro().adaptSqlMacro(info, Item.class);
  }

  private Query query(SqlInfo info) {
    // Binds the flattened parameters to positions 1, 2 and so on, in the order the macro wrote
    // them.
    Query q = em.createNativeQuery(info.sql);
    for (int i = 0; i < info.sqlParams.length; i++) {
      q.setParameter(i + 1, info.sqlParams[i]);
    }
    return q;
  }

  @Test
  void inColsMacroOnH2() throws Exception {
    insert(new Item(1, "g1", "a", 100, "A"), new Item(2, "g1", "b", 200, "B"),
        new Item(3, "g1", "c", 300, "C"));
    String sql = "select id from Item where 1 = 1 {+(in) and (id, title) in (?)} order by id";

    // Three tuples give three "(?, ?)" groups and six parameters; (2, "x") matches no row, so only
    // ids 1 and 3 return.
    SqlInfo info = adapt(false, sql, List.of(new Object[] {1, "a"}, new Object[] {3, "c"},
        new Object[] {2, "x"}));
    assertEquals("select id from Item where 1 = 1 and (id, title) in ((?, ?), (?, ?), (?, ?))"
        + " order by id", info.sql);
    assertEquals(List.of(1, 3), query(info).getResultList());

    // No effective value: the condition and its parameter are dropped.
    SqlInfo none = adapt(false, sql, List.<Object[]>of(new Object[] {null, ""}));
    assertEquals("select id from Item where 1 = 1  order by id", none.sql);
    assertEquals(List.of(1, 2, 3), query(none).getResultList());
    // A null list also drops the text and leaves no parameters.
    assertEquals(0, adapt(false, sql, (Object) null).sqlParams.length);
  }

  @Test
  void insertAllMacroOnH2() throws Exception {
    Item item = new Item(2, "g1", "b", 200, "B");
    // Item has seven field names, so two entities give two groups of seven "?".
    SqlInfo info = adapt(false, "insert into Item (id, groupId, title, price, code, createdAt,"
        + " removed) {+insertAll values ?}", List.of(new Item(1, "g1", "a", 100, "A"), item));

    assertTrue(info.sql.endsWith(" removed) values (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)"));
    // Parameters 7 to 13 are the second entity's values in getFieldNameArr order, with the flag
    // false.
    assertArrayEquals(new Object[] {2, "g1", "b", 200, "B", item.getValue("createdAt"), false},
        List.of(info.sqlParams).subList(7, 14).toArray());
    assertEquals(2, query(info).executeUpdate());
    assertEquals("b", em.find(Item.class, 2).getValue("title"));

    // An empty list removes the whole macro part.
    assertEquals("insert into Item ", adapt(false, "insert into Item {+insertAll values ?}",
        List.of()).sql);
    assertMessage("MSG_ERR_SQL_MACRO_PARAM_TYPE_INCORRECT",
        () -> adapt(false, "insert into Item {+insertAll values ?}", "not a list"));
  }

  @Test
  void controllerPaths() throws Exception {
    // In JPQL the null parameter drops its macro part, the comment macro disappears, and the
    // remaining "?" are numbered ?1 to ?3.
    SqlInfo info = adapt(true, "select i from Item i where i.price > ? {+ and i.title = ?}"
        + "{+comment anything}{+ and i.code = ?} and i.id < ?", 1, "a", null, 9);
    assertEquals("select i from Item i where i.price > ?1 and i.title = ?2 and i.id < ?3",
        info.sql);
    assertArrayEquals(new Object[] {1, "a", 9}, info.sqlParams);

    // Two "?" against one parameter is reported as inconsistent.
    assertMessage("MSG_ERR_SQL_AND_PARAM_NOT_CONSISTENT", () -> adapt(false, "a = ? {+ b = ?}", 1));
    assertMessage("MSG_ERR_SQL_MACRO_MACRO_NOT_EXIST", () -> adapt(false, "a {+unknown b}"));
    // A macro opened with "{+" and never closed is rejected.
    assertMessage("MSG_ERR_SQL_MACRO_NO_MACRO_END_BRACE", () -> adapt(false, "a {+ b = ?", 1));
  }
}
