package jp.fenralio.util.jpa.enums;

import java.util.Locale;

import jp.fenralio.lib.core.exception.unchecked.RuntimeExceptionWithMessageId;
import jp.fenralio.lib.core.util.PropertyFileUtil;

/**
 * Defines string search patterns.
 */
public enum StrSearchPtnEnum {
  PREFIX_SEARCH("1"), POSTFIX_SEARCH("2"), PARTIAL_SEARCH("3"), COMPLETE_SEARCH("4");

  private String code;

  private StrSearchPtnEnum(String code) {
    this.code = code;
  }

  /**
   * Gets the code.
   * 
   * @return the code
   */
  public String getCode() {
    return this.code;
  }

  /**
   * Looks up the enum from resource bundle and gets a name.
   */
  public String getLabel(Locale locale) {
    // The resource key is the simple class name plus the constant name, e.g.
    // StrSearchPtnEnum.PREFIX_SEARCH.
    return PropertyFileUtil.getEnumName(locale,
        this.getClass().getSimpleName() + "." + toString());
  }

  /**
   * Looks up the enum from resource bundle and gets a name using default locale.
   */
  public String getLabel() {
    return PropertyFileUtil.getEnumName(Locale.getDefault(),
        this.getClass().getSimpleName() + "." + this.toString());
  }

  /**
   * Gets the enum from code.
   * 
   * @param code code
   * @return instance of this enumeration
   */
  public static StrSearchPtnEnum getEnumFromCode(String code) {
    // A null or empty code returns null instead of throwing, so blank input is not an error.
    if (code == null || code.equals("")) {
      return null;
    }

    for (StrSearchPtnEnum e : StrSearchPtnEnum.values()) {
      if (e.code.equals(code)) {
        return e;
      }
    }


    // Matching is exact, so any other code, including one with surrounding spaces, ends here.
    throw new RuntimeExceptionWithMessageId("MSG_ERR_ENUM_EXISTS_CHECK",
        new String[] {StrSearchPtnEnum.class.getSimpleName(), code});
  }
}
