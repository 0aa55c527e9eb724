// Stand-in for the maker's class of this name, which cannot be had: only the members the project
// calls.
package jp.fenralio.lib.core.util;

import java.util.Locale;
import java.util.ResourceBundle;

/** Reads labels from resource bundles. */
public class PropertyFileUtil {

  /** The base name of the bundle that holds the labels of enum constants. */
  private static final String ENUM_NAME_BUNDLE = "enum_names";

  /** Returns the label for the key from the enum name bundle, for the locale. */
  public static String getEnumName(Locale locale, String key) {
    return ResourceBundle.getBundle(ENUM_NAME_BUNDLE, locale).getString(key);
  }
}
