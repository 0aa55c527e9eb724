// Stand-in for the maker's class of this name, which cannot be had: only the members the project
// calls, written through the JDK's own logging.
package jp.fenralio.lib.core.logging;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

/** A logger named after a class. */
public class DetailLogger {

  private final Logger logger;

  /** Constructs the logger named after the class. */
  public DetailLogger(Class<?> cls) {
    logger = System.getLogger(cls.getName());
  }

  /** Writes at trace level. */
  public void trace(String message) {
    logger.log(Level.TRACE, message);
  }

  /** Writes at info level. */
  public void info(String message) {
    logger.log(Level.INFO, message);
  }
}
