package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.Map;

/**
 * The class to store the passed-in values in the one line comment 
 * and other parameters to judge.
 *
 */
public class InputOfSqlMacro {
  
  /**
   * Empty for the "{+ " macro.
   */
  private String macroName = null;
  
  private String sqlId = null;

  /*
   * Macro part, ex. "{+ [p_employee.organizationId = ?, p_employee.organizationId &lt; ?]}".
   */
  private String macroPartSql = null;

  /*
   * Contains sql parameters only corresponding to the macro part out of the entire sql.
   */
  private Object[] sqlParams = null;

  /*
   * Map converted from the String contained between "[" and "]" in macroPartSql.
   * Keys and corresponding values are separated by “=”, 
   * and they are separated from each other by “,”.
   * 
   * Ex. [key1=val1,key2=val2,key3=val3]
   */
  Map<String, String> macroParamMap = null;
  
  private Class<?> entityClass;

  /**
   * Constructs an instance.
   */
  public InputOfSqlMacro(String macroName, String sqlId, String macroPartSql, 
      Object[] sqlParams, Class<?> entityClass) {
    this.macroName = macroName;
    this.sqlId = sqlId;
    this.macroPartSql = macroPartSql;
    // The array is stored as given. It holds only the values for the "?" in macroPartSql, in
    // order.
    this.sqlParams = sqlParams;

    this.entityClass = entityClass;
  }

  public String getMacroName() {
    return macroName;
  }
  
  public String getSqlId() {
    return sqlId;
  }

  public String getMacroPartSql() {
    return macroPartSql;
  }

  public Object[] getSqlParams() {
    return sqlParams;
  }

  public Class<?> getEntityClass() {
    return entityClass;
  }
  
}
