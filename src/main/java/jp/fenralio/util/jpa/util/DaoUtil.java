package jp.fenralio.util.jpa.util;

import jp.fenralio.lib.jpa.entity.AbstractEntity;

/**
 * Provides with useful method to support DAO.
 */
public class DaoUtil {

  /**
   * Creates an instance according to the class and returns it.
   * 
   * @param entityClass Entity class
   * @return Entity instance
   */
  public AbstractEntity getEntityInstance(Class<?> entityClass) {
    try {
      // The class needs an accessible no-argument constructor. A class that is not an
      // AbstractEntity fails the cast and is wrapped below.
      return (AbstractEntity) entityClass.getDeclaredConstructor().newInstance();

    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Inspects the field data type according to the field name in the method argument and return
   * its.
   * 
   * @param entityClass Entity class
   * @param fieldName   The specified field for checking its data type
   * @return field data type
   */
  public Class<?> getFieldClass(Class<?> entityClass, String fieldName) {
    try {
      // Only fields declared on this class are found. An inherited field raises
      // NoSuchFieldException, which is wrapped below.
      return entityClass.getDeclaredField(fieldName).getType();

    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
