package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;

/**
 * Class for {@code {+(in) ...}}.<br>
 * The single "?" becomes one "(?, ?, ...)" group per tuple, for an IN condition on several
 * columns. The parameter is a {@code List<Object[]>}, one array per tuple.
 *
 */
public class SqlMacroInCols extends AbstractSqlMacro {

  @Override
  protected OutputOfSqlMacro adaptSqlMacro(InputOfSqlMacro input) throws BizLogicAppException {

    String macroAdaptedSql = "";
    List<Object> macroAdaptedParamList = new ArrayList<>();

    checkNumberOfQuestionMarks(input.getSqlId(), input.getMacroPartSql(), 1);

    Object param = input.getSqlParams()[0];
    // As in SqlMacroEmpty, the text and its parameter are dropped when no value is effective.
    if (doesSqlParamhaveObjectArrayWithEffectiveValuesInsideList(param, input.getSqlId(),
        input.getMacroPartSql(), new SkipPatternEnum[] {SkipPatternEnum.LIST_NONE,
            SkipPatternEnum.VAL_ALL_NULL_OR_EMPTY}, null)) {
      List<Integer> groupSizes = new ArrayList<>();
      for (Object tuple : (List<?>) param) {
        if (tuple != null) {
          Object[] values = (Object[]) tuple;
          groupSizes.add(values.length);
          Collections.addAll(macroAdaptedParamList, values);
        }
      }

      macroAdaptedSql = replaceQuestionMarkWithGroups(input, groupSizes);
    }

    return new OutputOfSqlMacro(macroAdaptedSql, macroAdaptedParamList.toArray());
  }

  @Override
  protected Map<String, Boolean> getDefinedMacroParamMap() {
    return null;
  }

}
