// Stand-in for the maker's class of this name, which cannot be had: only the members the project
// calls.
package jp.fenralio.lib.core.util;

/** String utilities. */
public class StringUtil {

  /** Converts snake case to upper camel case: "insert_all" gives "InsertAll"; null gives null. */
  public String getUpperCamelFromSnakeOrNullIfInputIsNull(String snake) {
    if (snake == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    for (String word : snake.split("_")) {
      if (!word.isEmpty()) {
        sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
    }

    return sb.toString();
  }
}
