/*
 * Builds the JpaQueryUtilInterface implementation by reflection. It loads a concrete class by
 * name, and if that class is missing it logs at info level and falls back to a nested default.
 */
package jp.fenralio.util.jpa.dao;

import jakarta.persistence.Query;

import jp.fenralio.lib.core.logging.DetailLogger;
import jp.fenralio.util.jpa.dao.query.JpaQueryUtilInterface;
import jp.fenralio.util.jpa.dao.query.QueryType;

/**
 * JpaQueryUtilのファクトリークラス。<br>
 *
 */
public class JpaQueryUtilFactory {

  private static DetailLogger dtlLogger = new DetailLogger(JpaQueryUtilFactory.class);

  /** インスタンスの動的生成。 */
  @SuppressWarnings("unchecked")
  public static JpaQueryUtilInterface newInstance() {

    Class<?> cls = null;
    try {
      // A class found here must have a no-argument constructor and implement
      // JpaQueryUtilInterface, or the next step fails.
      cls = Class.forName("jp.fenralio.util.jpa.queryimpl.JpaQueryUtil");
    } catch (ClassNotFoundException ex) {
      dtlLogger.info(
          "JPA実装ごとのライブラリ（ecuacion-framework-common-jpa-xxx）が選択されていないか、その中にjp.ecuacion.util.jpa.queryimpl.JpaQueryUtil が存在しません。default実装を使用します。");
      cls = JpaQueryUtil.class;
    }

    // クラスのインスタンスを生成
    try {
      // Any failure here is rethrown wrapped in an unchecked RuntimeException, including a class
      // of the wrong type or a constructor that throws.
      return (JpaQueryUtilInterface) cls.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The fallback reports true from returnsJpql for every QueryType, and both text getters return
   * an empty string.
   */
  private static class JpaQueryUtil implements JpaQueryUtilInterface {

    @Override
    public boolean returnsJpql(QueryType queryType) {
      return true;
    }

    @Override
    public String getJpql(Query q) {
      return "";
    }

    @Override
    public String getSql(Query q) {
      return "";
    }

  }

}
