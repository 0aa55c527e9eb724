/*
 * Runs the library end to end on the "example" persistence unit: it inserts, updates and logically
 * deletes books in one transaction, printing the live books priced 1000 or more after each step.
 * It then expands a SQL macro and runs the result as a native query.
 */
package example;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.Query;

import jp.fenralio.util.jpa.dao.SqlInfo;
import jp.fenralio.util.jpa.dao.sqlmacro.ControllerOfSqlMacro;

/** Plays the caller of the library on H2 in memory. */
public class Main {

  public static void main(String[] args) throws Exception {
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("example");
    EntityManager em = emf.createEntityManager();
    BookDao dao = new BookDao();

    // One transaction covers every step, so each select sees the earlier writes before the commit.
    em.getTransaction().begin();
    dao.insert(em, new Book(1L, "Kokoro", 800));
    dao.insert(em, new Book(2L, "Botchan", 1200));
    System.out.println("inserted, price >= 1000: " + dao.selectFromPrice(em, 1000));

    // Kokoro's price goes from 800 to 1500, so both books pass the 1000 filter in the next print.
    dao.updateByPk(em, new Book(1L, "Kokoro", 1500));
    System.out.println("updated, price >= 1000: " + dao.selectFromPrice(em, 1000));

    // The flag marks Botchan as deleted, so the last print shows only Kokoro.
    dao.logicalDelete(em, new Book(2L, "Botchan", 1200));
    System.out.println("deleted, price >= 1000: " + dao.selectFromPrice(em, 1000));

    SqlInfo info = new SqlInfo();
    info.sqlId = "booksFromPrice";
    // The "{+ ...}" part holds one "?"; it is given 1000, so the part stays in the SQL.
    info.sql = "select id, title from Book where deleted = false {+ and price >= ?} order by id";
    info.sqlParams = new Object[] {1000};
    info = new ControllerOfSqlMacro().adaptSqlMacro(info, Book.class);
    Query q = em.createNativeQuery(info.sql);
    for (int i = 0; i < info.sqlParams.length; i++) {
      // Native parameters are positional and numbered from 1.
      q.setParameter(i + 1, info.sqlParams[i]);
    }
    System.out.println("macro: " + info.sql);
    for (Object row : q.getResultList()) {
      // Two selected columns give an Object[] per row: id, then title.
      Object[] cols = (Object[]) row;
      System.out.println("  " + cols[0] + ", " + cols[1]);
    }

    em.getTransaction().commit();
    em.close();
    emf.close();
  }
}
