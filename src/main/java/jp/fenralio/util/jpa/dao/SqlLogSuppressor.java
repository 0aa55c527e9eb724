package jp.fenralio.util.jpa.dao;

/**
 * 個別にSQLログを抑止する場合に使用するクラス。<br>
 * 
 *
 */

public class SqlLogSuppressor {
}
