/**
 * Declares the JPA utility module, exporting its enum, entity, DAO, query and SQL-macro packages
 * and requiring the core, JPA and Jakarta libraries it builds on.
 */
module jp.fenralio.util.jpa {
  exports jp.fenralio.util.jpa.enums;
  exports jp.fenralio.util.jpa.entity;
  exports jp.fenralio.util.jpa.dao;
  exports jp.fenralio.util.jpa.dao.query;
  exports jp.fenralio.util.jpa.dao.sqlmacro;

  // Being transitive, any module that reads this one also reads the core library without declaring
  // it itself.
  requires transitive jp.fenralio.lib.core;
  requires transitive jakarta.persistence; // use the JPA API as "transitive"
  requires jp.fenralio.lib.jpa;

  requires jakarta.annotation;
  requires jakarta.validation;
}
