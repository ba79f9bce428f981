// Stand-in for the AR/AP module's kinds of balance: each kept as objects of its own entity in the host's store.
package kd.fi.arapcommon.balance;

public enum BalanceType {
    /** Balances of the financial payables, kept as "ap_balance" objects. */
    AP_FIN("ap_balance");

    private final String entity;

    BalanceType(String entity) {
        this.entity = entity;
    }

    String getEntity() {
        return entity;
    }
}
