// Stand-in for the maker's class of this name, which cannot be had: only the members the project
// calls.
package jp.fenralio.lib.core.exception.checked;

import java.util.Arrays;

/** A checked exception that carries a message id and its message parameters. */
public class BizLogicAppException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Constructs with a message id. */
  public BizLogicAppException(String messageId) {
    super(messageId);
  }

  /** Constructs with a message id and its parameters; the message reads "id [p1, p2]". */
  public BizLogicAppException(String messageId, String[] messageParams) {
    super(messageId + " " + Arrays.toString(messageParams));
  }
}
