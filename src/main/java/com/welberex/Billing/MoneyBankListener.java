/*
 * Bridges native game code to PaymentFacade for store billing. Each request method stores a
 * JNICallback and starts a PaymentFacade call. The facade later answers through the listener
 * methods here, which pack the outcome into a Bundle under PARAM_0 to PARAM_2, invoke the stored
 * callback and clear it. LoadProducts must run first, because it sets the init flag that purchase,
 * restore and consume requests check. A request made while its callback slot is full is dropped,
 * and its callback is never invoked.
 */
package com.welberex.Billing;

import android.os.Bundle;
import android.util.Log;

import com.welberex.GameActivity;
import com.welberex.JNICallback;
import com.welberex.biglib.payments.Payment;
import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.payments.PaymentListener;
import com.welberex.biglib.payments.ProductInfo;

import java.util.ArrayList;

public class MoneyBankListener implements PaymentListener
{
	private static final String TAG = MoneyBankListener.class.getSimpleName();
	private GameActivity gameActivity = null;
	
	/**
	 * A non-null slot means a request of that type awaits its answer; further requests of that
	 * type are ignored until the answer clears it.
	 */
	private JNICallback purchaseCallback = null;
	private JNICallback restoreCallback = null;
	private JNICallback loadCallback = null;
	
	/**
	 * SKU of the pending purchase, matched in onPurchased and reset to "" once the purchase
	 * callback is answered.
	 */
	private String purchaseId = "";
	
	/**
	 * Set right after the facade is started, not when init succeeds, so later requests pass this
	 * check even if init fails.
	 */
	private Boolean isInited = false;
	
	public MoneyBankListener(GameActivity activity)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener init");
		gameActivity = activity;
	}
	
	public String GetBillingId()
	{
		return PaymentFacade.getBillingId(gameActivity);
	}
	
	public void SetEnableValidator(boolean enable)
	{
		PaymentFacade.setEnableValidator(enable);
	}
	
	/**
	 * Runs at most once, because isInited stays true afterwards. Expects keys "0" to size-1, so
	 * {"0":"coins","1":"gems"} becomes ["coins","gems"]. The answer arrives in
	 * onPaymentFacadeInitFinished or onPaymentFacadeInitFailed.
	 */
	public void LoadProducts(Bundle productIds, JNICallback loaded)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener LoadProducts");
		if(!isInited && loadCallback == null)
		{
			loadCallback = loaded;

			String[] ids = new String[productIds.size()];
	        
	        for (int i = 0; i < productIds.size(); i++) 
	        {
	        	ids[i] = productIds.getString(Integer.toString(i));
	        }
			
			PaymentFacade.setProducts(gameActivity, ids);
			PaymentFacade.init(gameActivity, this);
			PaymentFacade.enableDebugLogging();
			
			isInited = true;
		}
	}
	
	/**
	 * The answer comes in onPurchased or onCanceled.
	 */
	public void TakeCreditFor(String id, JNICallback bought)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener TakeCreditFor");
		if(isInited && purchaseCallback == null)
		{
			purchaseCallback = bought;
			purchaseId = id;
			PaymentFacade.makePayment(id);
		}
	}
	
	public void SyncWithAccount(JNICallback restored)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener SyncWithAccount");
		if(isInited && restoreCallback == null)
		{
			restoreCallback = restored;
			PaymentFacade.restorePurchases();
		}
	}
	
	public void ConsumeProduct(String id)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener ConsumeProduct");
		if(isInited)
		{
			PaymentFacade.consumePurchase(id);
		}
	}

	@Override
	public void onRefunded(Payment paymentResponse)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onRefunded");
	}
	
	@Override
	public void onPurchased(Payment paymentResponse)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onPurchased");
		if(purchaseCallback != null)
		{
			// A purchase event for another SKU is ignored and leaves the callback pending.
			if(purchaseId.equals(paymentResponse.getSku()))
			{
				gameActivity.SendPurchaseInfo(paymentResponse.getgPlayIAPPurchaseData(), paymentResponse.getgPlayIAPPurchaseDataSignature());
				
				Bundle results = new Bundle();
				
				results.putBoolean("PARAM_0", true);
				results.putInt("PARAM_1", PaymentFacade.RESULT_OK);
				results.putBundle("PARAM_2", PaymentFacade.getPurchaseBundle(paymentResponse));
				
				purchaseCallback.InvokeMe(results);
				// Frees the slot so TakeCreditFor accepts the next purchase.
				purchaseCallback = null;
				purchaseId = "";
			}
		}
	}

	@Override
	public void onPaymentFacadeInitFinished() 
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onPaymentFacadeInitFinished");
		if(gameActivity != null)
		{
			gameActivity.setBillingSupported(true);
			if(loadCallback != null)
			{
				Bundle list_products = new Bundle();
				Bundle list_prices = new Bundle();
				
				// The keys come from counter rather than i, so they stay dense when a product is
				// skipped: for A, B and C where B has no price, A gets key "0" and C gets "1".
				int counter = 0;
				ArrayList<ProductInfo> products = PaymentFacade.getProducts();
				
				for(int i=0; i < products.size(); i++)
				{
					String id = products.get(i).getName();
					Payment info = PaymentFacade.getProductInfo(id);
					
					String price = info.getPrice();
					String name = id;
					
					if(price == null || name == null)
					{
						continue;
					}
					
					String key = Integer.toString(counter);  
					list_products.putString(key, name);
					list_prices.putString(key, price);
					
					counter++;
				}
				
				Bundle results = new Bundle();
				
				results.putBoolean("PARAM_0", true);
				results.putBundle("PARAM_1", list_products);
				results.putBundle("PARAM_2", list_prices);
				
				loadCallback.InvokeMe(results);
				loadCallback = null;
			}
		}
	}

	@Override
	public void onPaymentFacadeInitFailed(int errorCode) 
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onPaymentFacadeInitFailed");
		Log.e(TAG, "PaymentFacade init failed, error code:"+String.valueOf(errorCode));
		if(gameActivity != null)
		{
			gameActivity.setBillingSupported(false);
			if(loadCallback != null)
			{
				// Same keys as the success result, with PARAM_0 false and empty product and price
				// bundles.
				Bundle results = new Bundle();
				
				results.putBoolean("PARAM_0", false);
				results.putBundle("PARAM_1", new Bundle());
				results.putBundle("PARAM_2", new Bundle());
				
				loadCallback.InvokeMe(results);
				loadCallback = null;
			}
		}
	}

	@Override
	public void onConsume(Payment paymentResponse) 
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onConsume");
	}

	@Override
	public void onCanceled(Payment paymentResponse, int errorCode) 
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onCanceled cancelType = "+errorCode);
		Log.d(TAG, "PaymentFacade MoneyBankListener onCanceled purchaseId = "+purchaseId + " paymentResponse.getSku() = "+(paymentResponse == null ? null : paymentResponse.getSku()));
		
		// Unlike onPurchased, there is no SKU check here: any cancel answers the pending purchase,
		// with PARAM_1 holding the facade's error code.
		if(purchaseCallback != null)
		{
			Bundle results = new Bundle();
			
			results.putBoolean("PARAM_0", false);
			results.putInt("PARAM_1", errorCode);
			
			// No payment (a screen left without data) or a null SKU gets an empty bundle instead of a purchase bundle.
			if(paymentResponse == null || paymentResponse.getSku() == null)
			{
				results.putBundle("PARAM_2", new Bundle());
			}
			else
			{
				results.putBundle("PARAM_2", PaymentFacade.getPurchaseBundle(paymentResponse));
			}
			purchaseCallback.InvokeMe(results);
			purchaseCallback = null;
			purchaseId = "";
		}
	}

	@Override
	public void onRestored(ArrayList<Payment> paymentsArray)
	{
		Log.d(TAG, "PaymentFacade MoneyBankListener onRestored");
		if(restoreCallback != null)
		{
			Bundle results = new Bundle();
			
			results.putBoolean("PARAM_0", true);
			
			Bundle list_restored = new Bundle();
			
			// Each payment goes under its index as a string key; an empty list yields an empty
			// PARAM_1 bundle.
			for(int i=0; i < paymentsArray.size(); i++)
			{
				list_restored.putBundle(Integer.toString(i), PaymentFacade.getPurchaseBundle(paymentsArray.get(i)));
			}
			
			results.putBundle("PARAM_1", list_restored);
			
			restoreCallback.InvokeMe(results);
			restoreCallback = null;
		}
	}

}
