/*
 * Stand-in for the channel's sign-in and payment SDK, which is not rebuilt. It holds only the calls
 * the game makes: sign-in answers with a guest account and a fresh session token, sign-out ends the
 * session, payment always answers unpaid, and role data is kept and logged.
 */
package com.channel.sdk;

import java.util.UUID;

public final class ChannelSdk {

	public static final String GUEST_ACCOUNT = "guest";
	public static final int PAY_UNPAID = -1;

	public interface LoginListener {
		void onLogin(String accountId, String sessionToken);
	}

	public interface PayListener {
		void onPayResult(String order, int result);
	}

	private static String sSessionToken;
	private static String sRoleData;
	private static int sOrderCount;

	private ChannelSdk() {
	}

	public static synchronized void login(LoginListener listener) {
		sSessionToken = UUID.randomUUID().toString();
		listener.onLogin(GUEST_ACCOUNT, sSessionToken);
	}

	public static synchronized void logout() {
		sSessionToken = null;
	}

	/** The order names the role and the amount; the stand-in never takes a payment. */
	public static synchronized void pay(int roleId, String roleName, int money, PayListener listener) {
		String order = "order" + (++sOrderCount) + "|" + roleId + "|" + roleName + "|" + money;
		listener.onPayResult(order, PAY_UNPAID);
	}

	public static synchronized void submitExtendData(String json) {
		sRoleData = json;
		System.out.println("ChannelSdk role data: " + json);
	}

	public static synchronized String getRoleData() {
		return sRoleData;
	}
}
