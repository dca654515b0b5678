/*
 * Backs the payments form with one amount, which is zero until the form sets it.
 */
package cz.tortalin.zw.icant.db;

/**
 * The payments form: the amount to move.
 */
public class PaymentModel {

    private double amount;

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
}
