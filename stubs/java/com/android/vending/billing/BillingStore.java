/*
 * Serves billing calls from two in-memory maps: products by id, and owned purchases by token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service: it holds in memory the products it sells and the
 * purchases the user owns. It answers unpaid: the purchase screen comes back cancelled unless a
 * test's own call to {@link #payNextPurchase()} says the next purchase is paid. The host binds it
 * to the billing intent and hands the purchase screen's answer back to the activity.
 */
public class BillingStore extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>(); // token -> sku, data, signature
	private String mScreenSku = null;
	private boolean mPayNext = false;

	public BillingStore(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String productId, String price, String title, String description) {
		try {
			mProducts.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
					.put("price", price).put("title", title).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A test's own call: the next purchase screen comes back paid. */
	public synchronized void payNextPurchase() {
		mPayNext = true;
	}

	private boolean owns(String productId) {
		for (String[] purchase : mOwned.values()) {
			if (purchase[0].equals(productId)) {
				return true;
			}
		}
		return false;
	}

	/** The answer of the purchase screen that the last BUY_INTENT opened. */
	public synchronized Instrumentation.ActivityResult answerPurchaseScreen() {
		Intent data = new Intent();
		if (mScreenSku == null || !mPayNext) {
			mScreenSku = null;
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		String purchase;
		try {
			purchase = new JSONObject().put("orderId", "GPA." + token.substring(0, 18))
					.put("packageName", mContext.getPackageName()).put("productId", mScreenSku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String signature = sign(purchase);
		mOwned.put(token, new String[]{mScreenSku, purchase, signature});
		mScreenSku = null;
		mPayNext = false;
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	/**
	 * A bare SHA-256 digest in Base64. Google Play instead signs purchase data with the
	 * developer's RSA key, so this signature will not verify against an app's public key.
	 */
	private static String sign(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids) {
			if (mProducts.containsKey(id)) {
				details.add(mProducts.get(id).toString());
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mProducts.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (owns(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else {
			mScreenSku = sku;
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
