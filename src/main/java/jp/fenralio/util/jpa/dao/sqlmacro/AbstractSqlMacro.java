package jp.fenralio.util.jpa.dao.sqlmacro;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fenralio.lib.core.exception.checked.BizLogicAppException;

/**
 * Abstract class of all of the macro classes.
 *
 */
public abstract class AbstractSqlMacro {

  /**
   * Adapts the macro part of the SQL to the passed input.
   *
   * @param input input of the macro
   * @return macro-adapted SQL and its parameters
   */
  protected abstract OutputOfSqlMacro adaptSqlMacro(InputOfSqlMacro input) 
      throws BizLogicAppException;

  /**
   * Defined parameters of the macro. The key is the parameter name 
   * and the value tells whether the parameter is required. 
   * If null is returned, the macro is treated as having no parameters.
   */
  protected abstract Map<String, Boolean> getDefinedMacroParamMap();

  /**
   * Execute and receive result.
   */
  public OutputOfSqlMacro execute(InputOfSqlMacro input) throws BizLogicAppException {
    // Parameters are parsed before adaptSqlMacro runs, so subclasses can read macroParamMap and
    // malformed lists fail before any rewriting. The map stays null when the macro has no "[...]"
    // part.
    input.macroParamMap = getMacroParamMap(input.getMacroName(), input.getSqlId(), 
        input.getMacroPartSql());
    return adaptSqlMacro(input);
  }

  /**
   * Receive parameters passed to the macro from a String. 
   */
  Map<String, String> getMacroParamMap(String macroName, String sqlId, String macroPartSql)
      throws BizLogicAppException {

    // A null definition counts as an empty map, so any key passed to such a macro is rejected
    // below.
    Map<String, Boolean> definedMacroParamMap = 
        getDefinedMacroParamMap() == null ? new HashMap<>() : getDefinedMacroParamMap();

    // Strips the "{+name" prefix, e.g. "{+foo[a=1] x = ?}" becomes "[a=1] x = ?}".
    String partOfSqlMacro = macroPartSql.replace("{+" + macroName, "");

    // A macro without a "[...]" part is checked as an empty list, and null is returned for it.
    boolean hasNoParamPart = partOfSqlMacro.startsWith(" ");
    if (hasNoParamPart) {
      // No parameter part: a space follows "{+macroName", and then macro details
      partOfSqlMacro = "[]";
    } else if (partOfSqlMacro.indexOf("]") == -1) {
      // Anything other than a space after the name must open a list that is closed by "]".
      throw new BizLogicAppException("MSG_ERR_SQL_MACRO_NOT_CORRECT", 
          new String[] {sqlId, macroPartSql});
    }

    // Parameter list [] under the macro name xxxx
    partOfSqlMacro = partOfSqlMacro.indexOf("]") == 1 ? "" 
        : partOfSqlMacro.substring(1, partOfSqlMacro.indexOf("]"));

    // Receive parameters passed to the macro from a String
    HashMap<String, String> rtnMap = new HashMap<>();
    // Values cannot contain ",", because "," separates entries.
    for (String param : partOfSqlMacro.split(",")) {
      if (param.equals("")) {
        // "[]" yields one empty string from split, so the loop ends with no parameters.
        break;
      }
      
      if (param.indexOf("=") == -1) {
        throw new BizLogicAppException("MSG_ERR_SQL_MACRO_PARAMETER_WITHOUT_EQUAL", 
            new String[] {sqlId, macroPartSql});
        
      } else if (param.startsWith("=")) {
        throw new BizLogicAppException("MSG_ERR_SQL_MACRO_PARAMETER_WITHOUT_KEY", 
            new String[] {sqlId, macroPartSql});
        
      } else if (param.endsWith("=")) {
        throw new BizLogicAppException("MSG_ERR_SQL_MACRO_PARAMETER_WITHOUT_VAL", 
            new String[] {sqlId, macroPartSql});
        
      }

      // Key is the text before the first "="; "k=v" gives key "k" and value "v".
      String key = param.split("=")[0];

      // Only keys declared by getDefinedMacroParamMap are accepted.
      if (!definedMacroParamMap.keySet().contains(key)) {
        throw new BizLogicAppException("MSG_ERR_SQL_MACRO_PARAM_KEY_NOT_EXIST_IN_PARAM_MAP",
            new String[] {sqlId, macroPartSql, key});
      }

      // A repeated key keeps its last value.
      rtnMap.put(key, param.split("=")[1]);
    }

    // Required parameter check
    for (Map.Entry<String, Boolean> entry : definedMacroParamMap.entrySet()) {
      if (entry.getValue() && !rtnMap.containsKey(entry.getKey())) {
        throw new BizLogicAppException("MSG_ERR_SQL_MACRO_REQUIRED_PARAM_NOT_SET",
            new String[] {sqlId, macroPartSql, entry.getKey()});
      }
    }

    return hasNoParamPart ? null : rtnMap;
  }

  /**
   * Count "?" in the presented string. 
   */
  static int countQuestionMarks(String str) throws BizLogicAppException {
    if (str == null) {
      throw new BizLogicAppException("MSG_ERR_NULL", new String[] {"str"});
    }

    // Counts every "?", including ones inside literals. Example: "a=? and b=?" is 11 characters, 9
    // without "?", so the count is 2.
    return str.length() - str.replaceAll("\\?", "").length();
  }

  /**
   * Check that the number of "?" in the macro part equals the expected number. 
   */
  void checkNumberOfQuestionMarks(String sqlId, String macroPartSql, int numOfQuestionMarks)
      throws BizLogicAppException {

    if (countQuestionMarks(macroPartSql) != numOfQuestionMarks) {
      // The mismatch is rethrown unchecked, wrapped in a RuntimeException.
      throw new RuntimeException(new BizLogicAppException(
          "MSG_ERR_SQL_MACRO_NUMBER_OF_PARAMS_NOT_CORRECT", new String[] { sqlId, macroPartSql,
              Integer.toString(numOfQuestionMarks) }));
    }
  }

  /**
   * Delete part of the part which is outside of the SQL of "+macroName []" and "[]" from macro part
   * in the passed SQL.
   */
  protected String removeOutsideMacroStrFromMacroPartSql(String macroPartSql, String macroName) {
    // Example: "{+foo[a=1] x = ?}" becomes "[a=1] x = ?}", then "[a=1] x = ?", and finally "x =
    // ?".
    String rtnStr = macroPartSql.replace("{+" + macroName, "");

    // Drops the closing "}", which is always the last character of the macro part.
    rtnStr = rtnStr.substring(0, rtnStr.length() -1);

    if (rtnStr.startsWith(" ")) {
      rtnStr = rtnStr.substring(1);
      
    } else if (rtnStr.startsWith("[")) {
      // Drops the parameter list together with its "]".
      rtnStr = rtnStr.substring(rtnStr.indexOf("]") + 1);
      
      if (rtnStr.startsWith(" ")) {
        rtnStr = rtnStr.substring(1);
      }
    }

    return rtnStr;
  }

  /**
   * Removes the outside of the macro from the macro part and replaces its single "?" with one
   * "(?, ?, ...)" group for each size, joined with ", ".
   * Example: sizes 2 and 1 give "(?, ?), (?)".
   */
  String replaceQuestionMarkWithGroups(InputOfSqlMacro input, List<Integer> groupSizes) {
    StringBuilder groups = new StringBuilder();
    for (int size : groupSizes) {
      groups.append(groups.length() == 0 ? "" : ", ")
          .append("(" + String.join(", ", Collections.nCopies(size, "?")) + ")");
    }

    return removeOutsideMacroStrFromMacroPartSql(input.getMacroPartSql(), input.getMacroName())
        .replace("?", groups);
  }

  /**
   * Check if the passed parameter is a List with effective values. 
   */
  protected boolean doesSqlParamHaveListWithEffectiveValues(Object paramObj, String sqlId, 
      String macroPartSql, SkipPatternEnum[] skipPtn) throws BizLogicAppException {

    // skipPtn must not be null; the for-each loop dereferences it.
    Set<SkipPatternEnum> skipPtnSet = new HashSet<>();
    for (SkipPatternEnum anEnum : skipPtn) {
      skipPtnSet.add(anEnum);
    }

    // null == Empty List
    if (paramObj == null) {
      // A null parameter counts as an empty list and is skipped only under LIST_NONE.
      return !skipPtnSet.contains(SkipPatternEnum.LIST_NONE);

      // Presented type incorrect
    } else if (!(paramObj instanceof List<?>)) {
      throw new BizLogicAppException(
          "MSG_ERR_SQL_MACRO_PARAM_TYPE_INCORRECT", new String[] {sqlId, macroPartSql, "List<Object>"});

    } else {

      @SuppressWarnings("unchecked")
      List<Object> arr = (List<Object>) paramObj;

      // Without LIST_NONE, an empty list is still skipped under a VAL_ALL_* pattern, because the
      // loop below finds no effective value.
      if (skipPtnSet.contains(SkipPatternEnum.LIST_NONE) && arr.size() == 0) {
        return false;
        
      } else if (skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL)
          || skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL_OR_EMPTY)) {

        // The list is effective as soon as one element is effective.
        boolean hasEffectiveVal = false;
        
        for (Object obj : arr) {
          if (hasEffectiveVal(skipPtnSet, obj)) {
            hasEffectiveVal = true;
            break;
          }
        }

        if (!hasEffectiveVal) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Check if we have an Object List inside a List or not.
   */
  protected boolean doesSqlParamhaveObjectArrayWithEffectiveValuesInsideList(Object paramObj,
      String sqlId, String macroPartSql, SkipPatternEnum[] skipPtn, 
      Integer numOfDataInOneDataPair) throws BizLogicAppException {

    // The list-level rules and the List type check come first.
    if (!doesSqlParamHaveListWithEffectiveValues(paramObj, sqlId, macroPartSql, skipPtn)) {
      return false;
    }

    Set<SkipPatternEnum> skipPtnSet = new HashSet<>();
    for (SkipPatternEnum anEnum : skipPtn) {
      skipPtnSet.add(anEnum);
    }

    @SuppressWarnings("unchecked")
    List<Object> arr = (List<Object>) paramObj;
    
    if (skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL) 
        || skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL_OR_EMPTY)) {

      boolean hasEffectiveVal = false;
      
      // Elements are type- and length-checked only in this branch, and only up to the first
      // effective element.
      for (Object objAsArrElement : arr) {
        if (objAsArrElement == null) {
          // Skip
        } else if (!(objAsArrElement instanceof Object[])) {
          throw new BizLogicAppException(
              "MSG_ERR_SQL_MACRO_PARAM_TYPE_INCORRECT",
              new String[] {sqlId, macroPartSql, "List<Object[]>"});
        } else {
          Object[] objs = (Object[]) objAsArrElement;

          // When a length is given, every non-null element must have exactly that many values.
          if (numOfDataInOneDataPair != null && objs.length != numOfDataInOneDataPair) {
            throw new BizLogicAppException(
                "MSG_ERR_SQL_MACRO_NUMBER_OF_PARAMS_NOT_CORRECT", new String[] {sqlId, macroPartSql});
          }

          for (Object obj : objs) {
            if (hasEffectiveVal(skipPtnSet, obj)) {
              hasEffectiveVal = true;
              break;
            }
          }

          if (hasEffectiveVal) {
            break;
          }
        }

      }

      if (!hasEffectiveVal) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check if the passed String has an effective value considering the outline of predetermined
   * patterns for exceptional values.
   */
  protected boolean hasEffectiveVal(Set<SkipPatternEnum> skipPtnSet, Object obj) {
    if (obj == null) {
      // Null is effective only when neither null pattern is set.
      if (!(skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL))
          && !(skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL_OR_EMPTY))) {
        return true;
      } else {
        return false;
      }
    } else if (obj instanceof String) {
      String str = (String) obj;
      if (str.equals("")) {
        // "" is dropped only under VAL_ALL_NULL_OR_EMPTY. Any non-String object counts as
        // effective.
        if (skipPtnSet.contains(SkipPatternEnum.VAL_ALL_NULL_OR_EMPTY)) {
          return false;
        } else {
          return true;
        }
      } else {
        return true;
      }
    } else {
      return true;
    }
  }
}
