package com.evrenex.hj_story.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's in-app billing helper. It talks to the store's billing service (BillingStore),
 * queries off the main thread and calls every listener on the main thread, since the listeners
 * touch views. No listener is called after dispose.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/** Response code of failures found by the helper itself. */
	public static final int IABHELPER_ERROR = -1000;

	Context mContext;
	// Kept as given; purchases are not signature-checked.
	String mSignatureBase64;
	BillingStore mStore = new BillingStore();
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	volatile boolean mDisposed = false;

	// The purchase flow waiting for its activity result
	int mRequestCode;
	String mPurchasingSku;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Asks the store whether billing is supported. The listener is called later on the main
	 * thread, as a real helper calls it once its service connection comes up.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		final int response = mStore.isBillingSupported(mContext.getPackageName());
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
						? new IabResult(response, "Setup successful.")
						: new IabResult(response, "Billing is not supported."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Fetches the owned purchases and, when querySkuDetails is true, the details of the given
	 * SKUs on a worker thread. On failure the inventory passed is null.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					for (String data : mStore.getPurchases()) {
						Purchase p = new Purchase(new JSONObject(data).getString("productId"));
						inv.mPurchaseMap.put(p.getSku(), p);
					}
					if (querySkuDetails && skus != null) {
						for (String data : mStore.getSkuDetails(skus)) {
							JSONObject o = new JSONObject(data);
							SkuDetails d = new SkuDetails(o.getString("productId"), o.getString("price"));
							inv.mSkuMap.put(d.getSku(), d);
						}
					}
				} catch (JSONException e) {
					inv = null;
					result = new IabResult(IABHELPER_ERROR, "Bad response from store: " + e.getMessage());
				}
				final Inventory finalInv = inv;
				final IabResult finalResult = result;
				post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the store's purchase screen for the SKU. The outcome arrives through the activity's
	 * onActivityResult, which must pass it to handleActivityResult. extraData is not used.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(mStore.getBuyIntent(mContext.getPackageName(), sku), requestCode);
	}

	/**
	 * Returns false when no purchase flow waits for this request code. Otherwise tells the
	 * purchase listener the outcome: success with a Purchase when the store reports the SKU bought,
	 * else failure with a null purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null || requestCode != mRequestCode)
			return false;
		String sku = mPurchasingSku;
		mPurchaseListener = null;
		mPurchasingSku = null;

		String bought = null;
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getIntExtra(BillingStore.RESPONSE_CODE, IABHELPER_ERROR) == BILLING_RESPONSE_RESULT_OK
				&& data.getStringExtra(BillingStore.INAPP_PURCHASE_DATA) != null) {
			try {
				bought = new JSONObject(data.getStringExtra(BillingStore.INAPP_PURCHASE_DATA)).getString("productId");
			} catch (JSONException e) {
			}
		}
		if (sku.equals(bought))
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		else
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Purchase failed or canceled."), null);
		return true;
	}

	/** Drops the pending purchase listener; no listener is called after this. */
	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
		mPurchasingSku = null;
	}

	// Runs r on the main thread unless the helper has been disposed by then.
	void post(final Runnable r) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					r.run();
			}
		});
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
