package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.ArrayList;
import java.util.List;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;
import jp.fenralio.lib.core.util.StringUtil;
import jp.fenralio.util.jpa.dao.SqlInfo;

/**
 * Execute macro process on SQL statement. 
 */
public class ControllerOfSqlMacro {

  /**
   * Return SQL with adaptation.
   * 
   * @param info the sql for adaptation
   * @return adapted sql
   * @throws BizLogicAppException when sql values and sql parameters do not match or other problems.
   */
  public SqlInfo adaptSqlMacro(SqlInfo info, Class<?> entityClass) throws BizLogicAppException {
    if (info == null) {
      throw new BizLogicAppException("MSG_ERR_SQL_MACRO_SQL_INFO_IS_NULL");
    }
    
    // An empty SQL string is rejected like a null one.
    if (info.sql == null || info.sql.equals("")) {
      throw new BizLogicAppException("MSG_ERR_SQL_MACRO_SQL_IS_NULL");
    }
    
    String sql = info.sql;
    StringBuffer macroAdaptedSql = new StringBuffer();
    Object[] params = info.sqlParams;
    List<Object> macroAdaptedParamList = new ArrayList<>();

    // Flow in SQL execution
    // 1. The string before the first macro is never included in the macro and is directly added
    // to the answer together with its parameters.
    // 2. Execute the macro, and put its output SQL and parameters back at the beginning of 
    // the remaining SQL and parameters.
    // 3. Repeat until no macro remains, then add the rest of the SQL to the answer.

    String macroPart = null;
    int numOfQuestionMarksInPart = 0;

    // Checks the whole SQL, macro parts included, against the parameter count, so the positional
    // params[i] reads below line up.
    checkConsistency(info.sqlId, info.sql, info.sqlParams);

    while (true) {
      OutputOfSqlMacro output = null;

      // A macro starts at "{+" and ends at the first "}" after it, so macros cannot nest.
      int indexOfBraceStart =  sql.indexOf("{+");

      if (indexOfBraceStart == -1) {
        // No interventions of macro anymore.
        macroAdaptedSql.append(sql);
        
        // Whatever parameters remain belong to the final "?"s, in order.
        numOfQuestionMarksInPart = AbstractSqlMacro.countQuestionMarks(sql);
        for (int i = 0; i < numOfQuestionMarksInPart; i++) {
          macroAdaptedParamList.add(params[i]);
        }

        SqlInfo rtnInfo = new SqlInfo();
        rtnInfo.sqlId = info.sqlId;
        // JPQL numbering runs only on the fully expanded SQL, so the numbers follow the final
        // order of "?".
        rtnInfo.sql = info.isJpql ? jqplParameterize(macroAdaptedSql.toString()) 
            : macroAdaptedSql.toString();
        rtnInfo.sqlParams = macroAdaptedParamList.toArray();
        
        return rtnInfo;

      } else {
        // When the macro comes before the SQL end
        String noMacroPart = sql.substring(0, indexOfBraceStart);
        sql = sql.substring(indexOfBraceStart);
        macroAdaptedSql.append(noMacroPart);

        // Move the parameters of the non-macro part to the answer
        numOfQuestionMarksInPart = AbstractSqlMacro.countQuestionMarks(noMacroPart);
        for (int i = 0; i < numOfQuestionMarksInPart; i++) {
          macroAdaptedParamList.add(params[i]);
        }
        // Parameters are consumed from the front, so the remaining array always starts with the
        // next unplaced "?".
        params = removeElementsFromArray(params, numOfQuestionMarksInPart);

        // Receive the macro part
        int indexOfBraceEnd = sql.indexOf("}");
        if (indexOfBraceEnd == -1) {
          throw new BizLogicAppException("MSG_ERR_SQL_MACRO_NO_MACRO_END_BRACE",
              new String[] {info.sqlId, sql});
        }

        macroPart = sql.substring(0, indexOfBraceEnd + 1);
        sql = sql.substring(indexOfBraceEnd + 1);

        InputOfSqlMacro input = null;
        AbstractSqlMacro macro = null;

        // Parameters to be passed to the macro
        int numOfQues = AbstractSqlMacro.countQuestionMarks(macroPart);
        // The macro receives the next parameters, one for each "?" inside its braces.
        Object[] paramsForMacro = new Object[numOfQues];

        for (int i = 0; i < numOfQues; i++) {
          paramsForMacro[i] = params[i];
        }

        // Delete params used by the macro
        params = removeElementsFromArray(params, numOfQues);

        // Calling macro classes
        // 1. "Empty comment" special handle
        if (macroPart.startsWith("{+ ")) {
          // The empty macro name matches the "{+" prefix that
          // removeOutsideMacroStrFromMacroPartSql strips.
          input = new InputOfSqlMacro("", info.sqlId, macroPart, paramsForMacro, entityClass);
          macro = new SqlMacroEmpty();

          // 2. "(in) comment" special handle
        } else if (macroPart.startsWith("{+(in) ")) {
          input = new InputOfSqlMacro("(in)", info.sqlId, macroPart, paramsForMacro, entityClass);
          macro = new SqlMacroInCols();

          // 3. "insertAll comment" special handle
        } else if (macroPart.startsWith("{+insertAll ")) {
          input = new InputOfSqlMacro("insertAll", info.sqlId, macroPart, paramsForMacro, entityClass);
          macro = new SqlMacroInsertAll();
          
          // 4. Ordinary comment handle
        } else {

          // Fetch macro name
          String macroName = getMacroNameFromMacroPartSql(info.sqlId, macroPart);
          
          input = new InputOfSqlMacro(macroName, info.sqlId, macroPart,
              paramsForMacro, entityClass);

          // Instantiate macro class
          Class<AbstractSqlMacro> macroClass = null;
          try {
            // The class must be in this package, be named "SqlMacro" plus the converted name, and
            // have a no-argument constructor. Any failure here is reported as a missing macro.
            macroClass = (Class<AbstractSqlMacro>) Class
                .forName("jp.fenralio.util.jpa.dao.sqlmacro.SqlMacro"
                    + new StringUtil().getUpperCamelFromSnakeOrNullIfInputIsNull(macroName));
            macro = macroClass.getDeclaredConstructor().newInstance();

          } catch (Exception ex) {
            throw new BizLogicAppException("MSG_ERR_SQL_MACRO_MACRO_NOT_EXIST",
                new String[] {input.getSqlId(), macroName});
          }
        }

        // Intervene the SQL by executing a macro class sending in commands, SQL and parameter array.
        // output class constructor parameters: modified SQL, modified parameter array
        try {
          output = macro.execute(input);

          // Output is prepended to the rest, so the next iteration scans it again and expands any
          // "{+" it contains.
          sql = output.getMacroAdaptedSql() + sql;
          // Output parameters go in front, matching the prepended SQL.
          params = addElementsToArray(params, output.getMacroAdaptedParamList());

        } catch (Exception e) {
          // A BizLogicAppException from a macro leaves unchecked, wrapped in a RuntimeException.
          // Any other exception, including a RuntimeException, becomes the grammatical error with
          // no arguments.
          if (e instanceof BizLogicAppException) {
            throw new RuntimeException(e);
          }

          throw new BizLogicAppException("MSG_ERR_SQL_MACRO_GRAMATICAL_ERROR",
              new String[] {});
        }
      }
    }
  }

  /**
   * Only for JPQL statement, replace "?" to "?1", "?2" ....
   *
   * @param jpql JPQL statement
   * @return replaced JPQL statement
   */
  public String jqplParameterize(String jpql) {
    String rtnJpql = "";
    String workJpql = jpql;
    int serial = 0;
    int positionOfQ = 0;

    while (true) {
      // Numbering starts at 1. Example: "a=? and b=?" becomes "a=?1 and b=?2".
      ++serial;

      positionOfQ = workJpql.indexOf("?");
      if (positionOfQ < 0) {
        rtnJpql += workJpql;
        break;
      }

      // Keeps the text up to and including "?" and appends its number.
      rtnJpql += workJpql.substring(0, positionOfQ + 1) + Integer.toString(serial);

      workJpql = workJpql.substring(positionOfQ + 1);
    }

    return rtnJpql;
  }

  private void checkConsistency(
      String sqlId, String sql, Object[] params) throws BizLogicAppException {

    int numOfQuestionMarksInSql = AbstractSqlMacro.countQuestionMarks(sql);
    // Null params count as none, so a SQL with no "?" passes.
    Object[] tmpParams = (params == null) ? new Object[]{} : params;

    if (numOfQuestionMarksInSql != tmpParams.length) {
      StringBuilder paramString = new StringBuilder();

      boolean isFirst = true;
      for (Object param : tmpParams) {
        if (isFirst) {
          isFirst = false;
        } else {
          paramString.append(", ");
        }
        // The message lists the given parameters joined with ", ".
        paramString.append(String.valueOf(param));
      }

      throw new BizLogicAppException("MSG_ERR_SQL_AND_PARAM_NOT_CONSISTENT",
          new String[] {sqlId, paramString.toString()});
    }
  }

  /**
   * Delete numOfRemoval elts from Object[] and return.
   */
  public Object[] removeElementsFromArray(Object[] objs, int numOfRemoval) 
      throws BizLogicAppException {

    if (objs == null) {
      objs = new Object[]{};
    }

    if (numOfRemoval < 0) {
      throw new BizLogicAppException(
          "MSG_ERR_VAL_MUST_GREATER_THAN_OR_EQUAL_TO_0", new String[] { "numOfRemoval" });
    }

    // Removing more elements than exist is an error; removing 0 returns a copy.
    if (objs.length < numOfRemoval) {
      throw new BizLogicAppException("MSG_ERR_SOMETHING_WRONG");
    }

    // Keeps the tail: [A, B, C] with numOfRemoval 2 gives [C].
    Object[] rtnObjs = new Object[objs.length - numOfRemoval];
    for (int i = 0; i < rtnObjs.length; i++) {
      rtnObjs[i] = objs[i + numOfRemoval];
    }

    return rtnObjs;
  }

  /**
   * Add objsToAdd to the beginning of elts of objs.<br>
   * ex. If objs contains A, B and objToAdd contains C, D, the return array will be C, D, A, B
   */
  public Object[] addElementsToArray(Object[] objs, Object[] objsToAdd) {
    if (objs == null) {
      objs = new Object[]{};
    }

    // Null on either side is treated as empty.
    if (objsToAdd == null) {
      objsToAdd = new Object[]{};
    }

    Object[] rtnObjs = new Object[objs.length + objsToAdd.length];
    for (int i = 0; i < objsToAdd.length; i++) {
      rtnObjs[i] = objsToAdd[i];
    }

    for (int i = objsToAdd.length; i < objs.length + objsToAdd.length; i++) {
      rtnObjs[i] = objs[i - objsToAdd.length];
    }

    return rtnObjs;
  }

  /**
   * Method to fetch macro name from line comment part of macro.
   *
   * @param sqlId SQL ID for error output
   * @param macroPartSql SQL content for error output
   * @return fetched macro name
   * @exception BizLogicAppException when an error occured: macro name cannot be detected
   */
  public String getMacroNameFromMacroPartSql(String sqlId, String macroPartSql) throws BizLogicAppException {
    // Get the first space or the first brackets
    int commentNameEndPosition = 0;
    int spacePosition = macroPartSql.indexOf(" ");
    int paramStartPosition = macroPartSql.indexOf("[");

    // The name must end at a space or "[", whichever comes first.
    if (spacePosition == -1 && paramStartPosition == -1) {
      throw new BizLogicAppException("MSG_ERR_SQL_MACRO_GRAMATICAL_ERROR_MACRO_NAME_NOT_FOUND", new String[] { sqlId, macroPartSql });
    } else if (spacePosition == -1 || paramStartPosition == -1) {
      commentNameEndPosition = spacePosition == -1 ? paramStartPosition : spacePosition;
    } else {
      commentNameEndPosition = spacePosition < paramStartPosition ? spacePosition : paramStartPosition;
    }

    // Index 2 skips "{+"; "{+comment[a=1] x}" gives "comment".
    return macroPartSql.substring(2, commentNameEndPosition);
  }

}
