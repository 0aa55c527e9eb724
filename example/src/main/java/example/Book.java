/*
 * Maps a book to a JPA entity with an id key, a required title, a price and a deleted flag that
 * starts false, and tells the base entity class its key and field names.
 */
package example;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;

import jp.fenralio.lib.jpa.entity.AbstractEntity;

/** A book, with a logical-delete flag. */
@Entity
public class Book extends AbstractEntity {
  @Id Long id;
  @NotNull String title;
  Integer price;
  Boolean deleted = false;

  public Book() {}

  Book(Long id, String title, Integer price) {
    this.id = id;
    this.title = title;
    this.price = price;
  }

  @Override
  public String getPkFieldName() {
    return "id";
  }

  @Override
  public String[] getFieldNameArr() {
    // Field names in the order the base class and the SQL macros read them; the insertAll macro
    // makes one "?" per name, in this order.
    return new String[] {"id", "title", "price", "deleted"};
  }

  @Override
  public Set<List<String>> getSetOfUniqueConstraintFieldList() {
    // Books declare no unique key, so the set is empty.
    return Set.of();
  }

  @Override
  public String toString() {
    return "Book(" + id + ", " + title + ", " + price + (deleted ? ", deleted)" : ")");
  }
}
