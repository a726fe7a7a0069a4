/*
 * Stand-in for the online payment (billing) service, which is not rebuilt here: it answers that
 * the order is unpaid. Only a test's own call to setPaidForTest may make it answer paid.
 */
package billing;

public class PaymentService {
	private static boolean paid = false;

	public static boolean pay(String orderId, String amount) {
		return paid;
	}

	public static void setPaidForTest(boolean value) {
		paid = value;
	}
}
