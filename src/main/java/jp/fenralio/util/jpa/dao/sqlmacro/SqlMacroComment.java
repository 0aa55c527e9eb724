package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;

/**
 * Comment macro.
 * Do nothing in any case.
 *
 */
public class SqlMacroComment extends AbstractSqlMacro {

  @Override
  protected OutputOfSqlMacro adaptSqlMacro(InputOfSqlMacro input) throws BizLogicAppException {
    // No SQL ("?" to be sent) will be added
    String macroAdaptedSql = "";
    List<Object> macroAdaptedParamList = new ArrayList<>();

    // Count validation when returning macro SQL
    checkNumberOfQuestionMarks(input.getSqlId(), input.getMacroPartSql(), 0);

    return new OutputOfSqlMacro(macroAdaptedSql, macroAdaptedParamList.toArray());
  }

  @Override
  protected Map<String, Boolean> getDefinedMacroParamMap() {
    // Null means no parameters, so any key in a "[...]" list is rejected.
    return null;
  }

}
