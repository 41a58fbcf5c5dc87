/*
 * Asks a remote validation server whether a Google Play purchase, given as its purchase data and
 * signature, is genuine, and reports the outcome to a delegate. Each public entry point stores its
 * delegate in one static field, builds a JSON POST request with the app's package name, sends it
 * and parses the reply. Every later notification reads that static field, so the delegate that
 * gets a result is whichever one the most recent call set. validatePurchase moves the work off the
 * main thread when called from it, while validatePurchaseSyncronously blocks the caller. A failure
 * to send, an unparseable reply, or an ERROR or unknown status all end in
 * onPurchaseValidationError.
 */
package com.welberex.biglib.payments.googleplay;

import android.content.Context;
import android.os.Looper;

import com.welberex.f2p.common.BackgroundExecutor;
import com.welberex.f2p.data.RequestData;
import com.welberex.f2p.network.JsonResponseProcessor;
import com.welberex.f2p.network.LibException;
import com.welberex.f2p.network.RequestProcessor;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseValidator {
	//--------------------------------------------------------//
    //------------------ CONSTANTS & ENUMS -------------------//
    //--------------------------------------------------------//
	private static final String TAG = PurchaseValidator.class.getSimpleName();
	
	// Validation server stuff
	private static final String SERVER_API_URL						= "https://in-app-validator.example/hello.php";

	/**
	 * Keys of the request body: platform is Android, package is the app's package name,
	 * responseData is the purchase data and signature is its signature.
	 */
	private static final String SERVER_REQUEST_TAG_PLATFORM 		= "platform";
	private static final String SERVER_REQUEST_PLATFORM_ANDROID		= "Android";
	private static final String SERVER_REQUEST_TAG_PACKAGE			= "package";
	private static final String SERVER_REQUEST_TAG_RESPONSE_DATA	= "responseData";
	private static final String SERVER_REQUEST_TAG_SIGNATURE		= "signature";

	/**
	 * Keys and status values expected in the server's JSON reply; status and message must always
	 * be present, and isValid must also be present when the status is OK.
	 */
	private static final String SERVER_RESPONSE_TAG_STATUS			= "status";
	private static final String SERVER_RESPONSE_STATUS_OK			= "OK";
	private static final String SERVER_RESPONSE_STATUS_ERROR		= "ERROR";
	private static final String SERVER_RESPONSE_TAG_MESSAGE			= "message";
	private static final String SERVER_RESPONSE_TAG_IS_VALID		= "isValid";
	
	//--------------------------------------------------------//
    //---------------------- NESTED TYPES --------------------//
    //--------------------------------------------------------//
	/*
	 * PurchaseValidatorDelegate
	 */
    public interface PurchaseValidatorDelegate {
		/**
		 * Called with the original data and signature when the server answers OK with isValid
		 * true; onPurchaseInvalidated gets the server message when isValid is false.
		 */
		public void onPurchaseValidated(String inAppPurchaseData, String inAppDataSignature);
		public void onPurchaseInvalidated(String inAppPurchaseData, String inAppDataSignature, String message);
		/**
		 * Receives each failure, from building or sending the request to a reply that is
		 * unreadable or not OK.
		 */
		public void onPurchaseValidationError(String message, Exception e);
	}
	
	/*
	 * PurchaseValidatorRequestData
	 */
	private static class PurchaseValidatorRequestData extends RequestData<JSONObject, JSONObject>{
	    /**
	     * putOpt skips null values, so a null package, data or signature leaves that key out of
	     * the body instead of failing.
	     */
	    private PurchaseValidatorRequestData(String urlString, String packageName, String inAppData, String inAppDataSignature) {
	    	JSONObject requestJSON = new JSONObject();
			try {
				requestJSON.putOpt(SERVER_REQUEST_TAG_PLATFORM, SERVER_REQUEST_PLATFORM_ANDROID);
				requestJSON.putOpt(SERVER_REQUEST_TAG_PACKAGE, packageName);
				requestJSON.putOpt(SERVER_REQUEST_TAG_RESPONSE_DATA, inAppData);
				requestJSON.putOpt(SERVER_REQUEST_TAG_SIGNATURE, inAppDataSignature);
				
				setData(new URL(urlString), requestJSON.toString(), RequestData.Method.POST, new JsonResponseProcessor(), true);
			} catch (JSONException e) {
				// very very unexpected exception
				// notify error delegate
				notifyDelegateWithError("Could not start validation request", e);
			} catch (MalformedURLException e) {
				// very very unexpected exception
				// notify error delegate
				notifyDelegateWithError("Could not start validation request", e);
			}
	    }
	    
	    @Override
	    public JSONObject getResult(JSONObject response) throws LibException {
	        // Passes the parsed reply through unchanged; all interpretation happens in
	        // processResponse.
	        return response;
	    }
	}


    //--------------------------------------------------------//
    //------------------ VARIABLES & OBJECTS -----------------//
    //--------------------------------------------------------//
	private static PurchaseValidatorDelegate pvDelegate = null;
	
	
	
	//--------------------------------------------------------//
    //----------------- PUBLIC INTERFACE ---------------------//
    //--------------------------------------------------------//
	public static void validatePurchase(final Context context, final String inAppPurchaseData, final String inAppDataSignature, PurchaseValidatorDelegate purchaseValidatorDelegate){
		// Set before any work starts, so errors raised while the request is being built already
		// reach this delegate.
		PurchaseValidator.pvDelegate = purchaseValidatorDelegate;

		// we can't process network requests on the main thread
		runOnBackgroundThread(new Runnable(){
			@Override
			public void run() {
				// This runs either on a BackgroundExecutor thread or on the calling thread, so
				// delegate callbacks may arrive off the main thread.
				String packageName = context.getApplicationContext().getPackageName();
				PurchaseValidatorRequestData requestData = new PurchaseValidatorRequestData(SERVER_API_URL, packageName, inAppPurchaseData, inAppDataSignature);

				// process response
				try{
					JSONObject response = RequestProcessor.sendRequest(context, requestData);
					processResponse(inAppPurchaseData, inAppDataSignature, response);
				}catch(LibException e){
					// notify error delegate
					notifyDelegateWithError("Could not send validation request", e);
				}
			}
		});
    }
	
	/**
	 * Does the same work as validatePurchase but on the caller's thread, so it must not be called
	 * on the main thread, where Android refuses network requests.
	 */
	public static void validatePurchaseSyncronously(Context context, String inAppPurchaseData, String inAppDataSignature, PurchaseValidatorDelegate purchaseValidatorDelegate){
		PurchaseValidator.pvDelegate = purchaseValidatorDelegate;

		// process network requests on the same thread
		String packageName = context.getApplicationContext().getPackageName(); 
		PurchaseValidatorRequestData requestData = new PurchaseValidatorRequestData(SERVER_API_URL, packageName, inAppPurchaseData, inAppDataSignature);

		// process response
		try{
			JSONObject response = RequestProcessor.sendRequest(context, requestData);
			processResponse(inAppPurchaseData, inAppDataSignature, response);
		}catch(LibException e){
			// notify error delegate
			notifyDelegateWithError("Could not send validation request", e);
		}
	}


	
	//--------------------------------------------------------//
    //---------------------- INTERNALS  ----------------------//
    //--------------------------------------------------------//
	private static void processResponse(String inAppPurchaseData, String inAppDataSignature, JSONObject response){
		// With no delegate the reply is ignored entirely, since no one can be told the result.
		if(pvDelegate != null){
			/*
			 * parse response.
			 * if STATUS of response is OK call delegate with the validation result
			 * if STATUS of reponse is ERROR call delegate with ERROR
			 * if STATUS is unknown notify delegate with error
			 */
			try {
				// Example: status OK, message done and isValid false reach onPurchaseInvalidated
				// with done. Status ERROR with message busy reaches onPurchaseValidationError with
				// busy and an Exception carrying busy. An OK reply without isValid throws a
				// JSONException.
				String responseStatus = response.getString(SERVER_RESPONSE_TAG_STATUS);
				// Read before the status check, so a reply without a message fails as a
				// JSONException even when the status is OK.
				String message = response.getString(SERVER_RESPONSE_TAG_MESSAGE);
				
				// OK
				if(responseStatus.equals(SERVER_RESPONSE_STATUS_OK)){
					// with approved|invalidated state
					notifyDelegateWithResult(inAppPurchaseData, inAppDataSignature, response.getBoolean(SERVER_RESPONSE_TAG_IS_VALID), response.getString(SERVER_RESPONSE_TAG_MESSAGE));
				}
				// ERROR
				if(responseStatus.equals(SERVER_RESPONSE_STATUS_ERROR)){
					// with error
					notifyDelegateWithError(message, new Exception(message));
				}
				// neither OK nor ERROR
				if(!responseStatus.equals(SERVER_RESPONSE_STATUS_ERROR) && !responseStatus.equals(SERVER_RESPONSE_STATUS_OK)){
					// Example: status PENDING with message wait produces an error whose text names
					// both values.
					String errorMessage = "Uknown status received from server. Status: "+responseStatus + ", message: " + message; 
					notifyDelegateWithError(errorMessage, new Exception(errorMessage));
				}
			} catch (JSONException e) {
				// notify error delegate
				notifyDelegateWithError("Could not process server response", e);
			}
		}
	}
	
	// notify purchaseValidatorDelegate with result
	private static void notifyDelegateWithResult(String inAppPurchaseData, String inAppDataSignature, boolean isValidPurchase, String message){
		if(pvDelegate != null){
			// isValid picks between the two success callbacks; the server message is passed on
			// only in the invalidated case.
			if(isValidPurchase){
				pvDelegate.onPurchaseValidated(inAppPurchaseData, inAppDataSignature);
			}else{
				pvDelegate.onPurchaseInvalidated(inAppPurchaseData, inAppDataSignature, message);
			}
		}
	}
	
	private static void notifyDelegateWithError(String errorMessage, Exception e){
		if(pvDelegate != null){
			pvDelegate.onPurchaseValidationError(errorMessage, e);
		}
	}

	private static void runOnBackgroundThread(Runnable runnable){
		// Compares the current thread with the main looper's thread. From the main thread the work
		// is queued on BackgroundExecutor and this returns at once; otherwise it runs inline and
		// returns only after the delegate has been notified.
		if(Thread.currentThread() == Looper.getMainLooper().getThread()){
			// on main thread. have to offload to background thread
			BackgroundExecutor.execute(runnable);
		}else{
			// already within background thread. run here
			runnable.run();
		}
	}
}
