/*
 * Carries one macro's rewritten SQL and its parameters, which the controller puts back in front of
 * the SQL and parameters still to be processed.
 */
package jp.fenralio.util.jpa.dao.sqlmacro;

/**
 * Store the macro text and parameter list.
 *
 */
public class OutputOfSqlMacro {

  private String macroAdaptedSql = null;
  /**
   * One value per "?" in macroAdaptedSql, in order, because the controller pairs values with SQL
   * by counting "?" marks.
   */
  private Object[] macroAdaptedParams = null;

  /**
   * the constructor.
   */
  public OutputOfSqlMacro(String macroAdaptedSql, Object[] macroAdaptedParams) {
    this.macroAdaptedSql = macroAdaptedSql;
    this.macroAdaptedParams = macroAdaptedParams;
  }

  public String getMacroAdaptedSql() {
    return macroAdaptedSql;
  }

  public Object[] getMacroAdaptedParamList() {
    return macroAdaptedParams;
  }

}
