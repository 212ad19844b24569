package bank;

/**
 * An account of the bank.
 * @example.entity name="Account" cached="true" size="20" kind="remote"
 */
public class Account {

	/**
	 * @example.field column="BALANCE"
	 */
	private long balance;

	/**
	 * Moves money into the account.
	 * @example.method name="deposit" transaction="never"
	 */
	public void deposit(long amount) {
		balance += amount;
	}
}
