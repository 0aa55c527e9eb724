/** Stand-in for the maker's core library, which cannot be had: only the members the project calls. */
module jp.fenralio.lib.core {
  exports jp.fenralio.lib.core.exception.checked;
  exports jp.fenralio.lib.core.exception.unchecked;
  exports jp.fenralio.lib.core.logging;
  exports jp.fenralio.lib.core.util;
}
