/*
 * Checks that StrSearchPtnEnum turns string codes into constants and constants into labels,
 * including how empty, null and unmatched codes behave.
 */
package jp.fenralio.util.jpa.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import jp.fenralio.lib.core.exception.unchecked.RuntimeExceptionWithMessageId;

import org.junit.jupiter.api.Test;

class StrSearchPtnEnumTest {

  @Test
  void codeAndLabel() {
    assertEquals(StrSearchPtnEnum.POSTFIX_SEARCH, StrSearchPtnEnum.getEnumFromCode("2"));
    // Empty and null codes give null instead of throwing.
    assertNull(StrSearchPtnEnum.getEnumFromCode(""));
    assertNull(StrSearchPtnEnum.getEnumFromCode(null));
    // A leading space is not trimmed, so " 2" matches nothing and throws, its message starting
    // with the message id.
    assertTrue(assertThrows(RuntimeExceptionWithMessageId.class,
        () -> StrSearchPtnEnum.getEnumFromCode(" 2")).getMessage()
        .startsWith("MSG_ERR_ENUM_EXISTS_CHECK"));

    assertEquals("Prefix search", StrSearchPtnEnum.PREFIX_SEARCH.getLabel(Locale.JAPANESE));
    assertEquals("Complete search", StrSearchPtnEnum.COMPLETE_SEARCH.getLabel());
  }
}
