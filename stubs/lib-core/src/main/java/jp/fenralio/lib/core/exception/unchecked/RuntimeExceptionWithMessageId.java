// Stand-in for the maker's class of this name, which cannot be had: only the members the project
// calls.
package jp.fenralio.lib.core.exception.unchecked;

import java.util.Arrays;

/** An unchecked exception that carries a message id and its message parameters. */
public class RuntimeExceptionWithMessageId extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Constructs with a message id. */
  public RuntimeExceptionWithMessageId(String messageId) {
    super(messageId);
  }

  /** Constructs with a message id and its parameters; the message reads "id [p1, p2]". */
  public RuntimeExceptionWithMessageId(String messageId, String[] messageParams) {
    super(messageId + " " + Arrays.toString(messageParams));
  }
}
