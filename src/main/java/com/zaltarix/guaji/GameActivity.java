/*
 * Passes the engine's login, logout, payment and role-data requests on to ChannelSdk, and returns
 * the login and payment results through mNativeInterface's native callbacks.
 */
package com.zaltarix.guaji;

import com.channel.sdk.ChannelSdk;
import com.crystal.geart3d.GTActivity;

public class GameActivity extends GTActivity {

	public void sdkInit() {
		ChannelSdk.login(new ChannelSdk.LoginListener() {
			@Override
			public void onLogin(String accountId, String sessionToken) {
				mNativeInterface.nativeLoginCallback(accountId, sessionToken);
			}
		});
	}

	public void sdkLogout() {
		ChannelSdk.logout();
		// The logout callback is made as soon as ChannelSdk.logout returns, without waiting for
		// any listener.
		mNativeInterface.nativeLogOutCallback();
	}

	public void sdkPay(int roleId, String roleName, int money) {
		ChannelSdk.pay(roleId, roleName, money, new ChannelSdk.PayListener() {
			@Override
			public void onPayResult(String order, int result) {
				mNativeInterface.nativePayCallback(order, result);
			}
		});
	}

	public void ucSdkSubmitExtendData(String json) {
		ChannelSdk.submitExtendData(json);
	}
}
