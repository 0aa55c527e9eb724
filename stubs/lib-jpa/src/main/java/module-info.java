/** Stand-in for the maker's JPA library, which cannot be had: only the members the project calls. */
module jp.fenralio.lib.jpa {
  exports jp.fenralio.lib.jpa.entity;
}
