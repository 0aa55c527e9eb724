package jp.fenralio.util.jpa.entity;

/**
 * Holds a single SQL parameter operand in SQL syntax.
 */
public class SqlParam {

  private Object var;

  public SqlParam(Object var) {
    // Stored as given; a null is accepted and returned unchanged.
    this.var = var;
  }

  public Object getVar() {
    return var;
  }

}
