// Stand-in for the maker's class of this name, which cannot be had: only the members the project
// calls.
package jp.fenralio.lib.jpa.entity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/** The parent of the entities that the DAOs handle. */
public abstract class AbstractEntity {

  /** Returns the field name of the primary key. */
  public abstract String getPkFieldName();

  /** Returns the field names of the entity. */
  public abstract String[] getFieldNameArr();

  /** Returns the field names of each unique constraint. */
  public abstract Set<List<String>> getSetOfUniqueConstraintFieldList();

  /** Called before insert; an entity may override it. */
  public void preInsert() {}

  /** Called before update; an entity may override it. */
  public void preUpdate() {}

  /** Returns the value of the field, declared on the entity's class or one of its parents. */
  public Object getValue(String fieldName) {
    for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass()) {
      try {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(this);

      } catch (NoSuchFieldException ex) {
        // Looks in the parent class next.
      } catch (IllegalAccessException ex) {
        throw new RuntimeException(ex);
      }
    }

    throw new RuntimeException("No field: " + fieldName);
  }
}
