/*
 * Inserts audit rows into ic_audit through the inherited JdbcTemplate, with the time taken from
 * the database's clock by NOW().
 */
package cz.tortalin.zw.icant.functions;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Writes audit rows.
 */
public class AuditFunction extends JdbcDaoSupport {

    /**
     * Each constant maps to the int stored as type_id, which is the value audit expects as its
     * typeId argument.
     */
    public enum AuditType {
        LOGIN_WEB(1), PASSWORD_RECOVERY(2), MESSAGING(3), BURZA(4), DELETE(5), MAKE(6), PLUS(7), MINUS(8), VYDEJNA(9), SETTING(10);

        private final int typeId;

        AuditType(int typeId) {
            this.typeId = typeId;
        }

        public int getTypeId() {
            return typeId;
        }
    }

    public void audit(int userId, int typeId, String text) {
        getJdbcTemplate().update("INSERT INTO ic_audit (stravnik_id, type_id, text, created) VALUES (?, ?, ?, NOW())", userId, typeId, text);
    }
}
