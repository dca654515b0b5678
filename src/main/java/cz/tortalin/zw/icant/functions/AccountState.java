/*
 * Holds an immutable pair of balances read from the payment system, zustatekAktualni and
 * zustatekDisponibilni, each set once by the constructor and exposed through a getter.
 */
package cz.tortalin.zw.icant.functions;

import java.math.BigDecimal;

/**
 * Balance of the diner's account in the payment system.
 */
public class AccountState {

    private final BigDecimal zustatekAktualni;
    private final BigDecimal zustatekDisponibilni;

    public AccountState(BigDecimal zustatekAktualni, BigDecimal zustatekDisponibilni) {
        this.zustatekAktualni = zustatekAktualni;
        this.zustatekDisponibilni = zustatekDisponibilni;
    }

    public BigDecimal getZustatekAktualni() {
        return zustatekAktualni;
    }

    public BigDecimal getZustatekDisponibilni() {
        return zustatekDisponibilni;
    }
}
