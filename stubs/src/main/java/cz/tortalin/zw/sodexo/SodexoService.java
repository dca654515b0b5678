package cz.tortalin.zw.sodexo;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the Sodexo cafeteria system, which can't be had here. The cafeteria side only
 * accepts what it is sent; the canteen side is real: the amount leaves the diner's credit as a
 * payment row of its own kind.
 */
public class SodexoService {

    /** tdruhplatby row "Převod do Cafeterie". */
    public static final int MONEY_TYPE_CAFETERIA = 11;

    @Autowired
    private UserDao userDao;

    public boolean putMoneyToSodexo(CanteenUser user, BigDecimal amount) {
        if (!userDao.isUserInCafeteria(user.getName())) {
            return false;
        }
        return userDao.addMoneyToUser(user.getId(), amount.negate(), MONEY_TYPE_CAFETERIA, 1);
    }
}
