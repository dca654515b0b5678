package cz.tortalin.zw.ips;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.AccountState;
import cz.tortalin.zw.icant.functions.IpsService;
import cz.tortalin.zw.icant.functions.SecurityFunction;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the payment system behind IpsService, which can't be had here. The diner's bank
 * account is kept in its own table, ips_ucet (balance and blocked amount). The canteen side is
 * real: money moved in or out is a payment row of the logged-in diner, and the direct-debit
 * settings are stored with the diner.
 */
public class BankIpsService extends JdbcDaoSupport implements IpsService {

    /** tdruhplatby rows for money from and back to the payment system. */
    public static final int MONEY_TYPE_IPS_IN = 12;
    public static final int MONEY_TYPE_IPS_OUT = 13;

    @Autowired
    private SecurityFunction securityFunction;

    @Autowired
    private UserDao userDao;

    @Override
    @Transactional
    public boolean transferMoney(double amount) {
        CanteenUser user = securityFunction.getUser();
        AccountState state = getAccountState();
        if (amount <= 0 || state.getZustatekDisponibilni().doubleValue() < amount) {
            return false;
        }
        getJdbcTemplate().update("UPDATE ips_ucet SET zustatek = zustatek - ? WHERE stravnik_id = ?", amount, user.getId());
        return userDao.addMoneyToUser(user.getId(), BigDecimal.valueOf(amount), MONEY_TYPE_IPS_IN, 1);
    }

    @Override
    @Transactional
    public boolean clearAccount(BigDecimal amount) {
        CanteenUser user = securityFunction.getUser();
        if (amount.signum() <= 0) {
            return false;
        }
        getJdbcTemplate().update("INSERT INTO ips_ucet (stravnik_id, zustatek) VALUES (?, ?) ON DUPLICATE KEY UPDATE zustatek = zustatek + ?",
                user.getId(), amount, amount);
        return userDao.addMoneyToUser(user.getId(), amount.negate(), MONEY_TYPE_IPS_OUT, 1);
    }

    @Override
    public AccountState getAccountState() {
        return getJdbcTemplate().query("SELECT zustatek, zustatek - blokovano AS disponibilni FROM ips_ucet WHERE stravnik_id = ?",
                rs -> rs.next() ? new AccountState(rs.getBigDecimal("zustatek"), rs.getBigDecimal("disponibilni"))
                        : new AccountState(BigDecimal.ZERO, BigDecimal.ZERO),
                securityFunction.getUser().getId());
    }

    @Override
    public void saveInkaso() {
        CanteenUser user = securityFunction.getUser();
        getJdbcTemplate().update("UPDATE tstravnicistat SET Inkaso = ?, InkasoMin = ?, InkasoMax = ? WHERE Stravnik_Id = ?",
                user.isInkaso(), user.getInkasoMin(), user.getInkasoMax(), user.getId());
    }
}
