package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.Map;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;

/**
 * Class for {@code {+ ...}}.<br>
 * The macro part is output only when its single parameter is neither null nor "".
 *
 */
public class SqlMacroEmpty extends AbstractSqlMacro {

  @Override
  protected OutputOfSqlMacro adaptSqlMacro(InputOfSqlMacro input) throws BizLogicAppException {

    String macroAdaptedSql = null;
    Object[] macroAdaptedParams = null;

    // Exactly one "?" is required; only that single parameter is read below.
    checkNumberOfQuestionMarks(input.getSqlId(), input.getMacroPartSql(), 1);

    // Only a String can equal "", so other empty-looking objects still output the text.
    if (input.getSqlParams()[0] == null || input.getSqlParams()[0].equals("")) {
      // When the value is missing, both the text and its parameter are dropped, so the "?" count
      // stays consistent.
      macroAdaptedSql = "";
      macroAdaptedParams = new Object[] {};
    } else {
      macroAdaptedSql = removeOutsideMacroStrFromMacroPartSql(
          input.getMacroPartSql(), 
          input.getMacroName());
      // The single parameter is passed on together with the kept text.
      macroAdaptedParams = input.getSqlParams();
    }

    return new OutputOfSqlMacro(
        macroAdaptedSql, 
        macroAdaptedParams);
  }

  @Override
  protected Map<String, Boolean> getDefinedMacroParamMap() {
    return null;
  }

}
