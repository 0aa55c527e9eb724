package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;
import jp.fenralio.lib.jpa.entity.AbstractEntity;
import jp.fenralio.util.jpa.util.DaoUtil;

/**
 * Class for {@code {+insertAll ...}}.<br>
 * The single "?" becomes one "(?, ?, ...)" group per entity, one "?" for each field name of the
 * entity class. The parameter is a List of entities of that class.
 *
 */
public class SqlMacroInsertAll extends AbstractSqlMacro {

  @Override
  protected OutputOfSqlMacro adaptSqlMacro(InputOfSqlMacro input) throws BizLogicAppException {

    String macroAdaptedSql = "";
    List<Object> macroAdaptedParamList = new ArrayList<>();

    checkNumberOfQuestionMarks(input.getSqlId(), input.getMacroPartSql(), 1);

    Object param = input.getSqlParams()[0];
    if (doesSqlParamHaveListWithEffectiveValues(param, input.getSqlId(), input.getMacroPartSql(),
        new SkipPatternEnum[] {SkipPatternEnum.LIST_NONE})) {
      String[] fieldNames =
          new DaoUtil().getEntityInstance(input.getEntityClass()).getFieldNameArr();

      List<Integer> groupSizes = new ArrayList<>();
      for (Object entity : (List<?>) param) {
        groupSizes.add(fieldNames.length);
        for (String fieldName : fieldNames) {
          macroAdaptedParamList.add(((AbstractEntity) entity).getValue(fieldName));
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
