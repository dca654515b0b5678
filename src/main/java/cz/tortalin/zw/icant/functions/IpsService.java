/*
 * Defines the calls to the payment system for the logged-in diner: moving money in either
 * direction, reading the balance and saving direct-debit settings.
 */
package cz.tortalin.zw.icant.functions;

import java.math.BigDecimal;

/**
 * The payment system, for the logged-in diner.
 */
public interface IpsService {

    /** Moves the amount from the payment system to the diner's credit. */
    boolean transferMoney(double amount);

    /** Sends the amount of the diner's credit back to the payment system. */
    boolean clearAccount(BigDecimal amount);

    AccountState getAccountState();

    /** Keeps the diner's direct-debit settings. */
    void saveInkaso();
}
