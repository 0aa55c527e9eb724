package jp.fenralio.util.jpa.dao;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/** Each test runs in one transaction on H2, rolled back at its end. */
public abstract class DbTestBase {
  private static final EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
  protected EntityManager em;
  protected ItemDao dao = new ItemDao();

  @BeforeEach
  void begin() {
    em = emf.createEntityManager();
    em.getTransaction().begin();
  }

  @AfterEach
  void rollback() {
    em.getTransaction().rollback();
    em.close();
  }

  /** Inserts items through the DAO, then detaches everything so reads come from the table. */
  protected void insert(Item... items) {
    for (Item item : items) {
      dao.insert(em, item);
    }
    em.flush();
    em.clear();
  }

  /** Ids of all rows, whatever their group or flag, in id order. */
  protected List<Integer> allIds() {
    em.flush();
    return em.createQuery("select i.id from Item i order by i.id", Integer.class).getResultList();
  }

  /** Asserts that the call throws with the message id, on the exception or on its cause. */
  protected static void assertMessage(String messageId, Executable ex) {
    Throwable t = assertThrows(Exception.class, ex);
    Throwable e = t.getCause() == null ? t : t.getCause();
    assertTrue(e.getMessage().startsWith(messageId), e.getMessage());
  }
}
