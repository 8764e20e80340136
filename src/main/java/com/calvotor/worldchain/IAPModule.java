/*
 * Bridges a Unity game to the Android in-app billing service, always passing API version 3. The
 * constructor binds the service, and once it connects, the items the user already owns are loaded
 * into a local list of pending purchases. BuyProduct launches the store's buy flow; the host
 * activity must forward its result to onActivityResult, which records the purchase and tells
 * Unity. The game then reads receipts and signatures by order id and calls FinishTransaction,
 * which consumes the purchase on a worker thread and drops it from the list. Product details are
 * fetched in the background and polled, and every failure lands in a lock-guarded error record
 * that Unity reads and clears.
 */
package com.calvotor.worldchain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three monitors split the state: the instance monitor (synchronized methods) guards
 * mPurchaseItemList and mCurrentPurchaseItem, mIAPItemList guards itself, and mErrorLockObj guards
 * the error fields. Worker threads and the Unity caller touch all three, so new code must take the
 * matching monitor.
 */
public class IAPModule {
	/**
	 * Response codes as the billing service returns them in RESPONSE_CODE or from consumePurchase;
	 * code 2 has no constant here and falls into the generic error branches.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;			//success 
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;	//user pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;	//this billing API version is not supported for the type requested 
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;		//requested product is not available for purchase 
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;			//fatal error during the API action 
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;		//failure to purchase since item is already owned 
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;		    //failure to consume since item is not owned 

	/**
	 * An error code is IAP_ERROR_BASE plus an exception kind plus a function id plus a response
	 * type. For example, a RemoteException in BuyProduct stores 100000 + 20000 + 100 = 120100, and
	 * a failed consume stores 100000 + 400 + 1 = 100401.
	 */
	private final static int IAP_ERROR_BASE                = 100000;
	private final static int IAP_ERROR_REMOTE_EXCEPTION    = 20000;
	private final static int IAP_ERROR_JSON_EXCEPTION      = 10000;

	/**
	 * Function ids step by 100, so they never collide with the response types (1 to 6) or the
	 * exception kinds (10000, 20000) they are added to.
	 */
	private final static int IAP_ERROR_FUNC_BuyProduct                    = 100;
	private final static int IAP_ERROR_FUNC_onActivityResult              = 200;
	private final static int IAP_ERROR_FUNC_GetPurchasesGoogle            = 300;
	private final static int IAP_ERROR_FUNC_ConsumePurchaseGoogle         = 400;
	private final static int IAP_ERROR_FUNC_ExecTransactionCommit         = 500;
	private final static int IAP_ERROR_FUNC_RemovePurchaseItem            = 600;
	private final static int IAP_ERROR_FUNC_GetTransactionReceipt         = 700;
	private final static int IAP_ERROR_FUNC_GetTransactionSignature       = 800;
	private final static int IAP_ERROR_FUNC_FinishTransaction             = 900;	
	private final static int IAP_ERROR_FUNC_RequestProductsInfo           = 1000;
	private final static int IAP_ERROR_FUNC_GetProductInfoPrice           = 1100;
	private final static int IAP_ERROR_FUNC_GetProductInfoTitle           = 1200;
	private final static int IAP_ERROR_FUNC_GetProductInfoContent          = 1300;
	private final static int IAP_ERROR_FUNC_GetPurchasedTransaction       = 1400;
	private final static int IAP_ERROR_FUNC_GetProductIdentifier           = 1500;
	private final static int IAP_ERROR_FUNC_AddPurchaseItemGoogle         = 1600;
	private final static int IAP_ERROR_FUNC_onProductDataResponse          = 1700;
	private final static int IAP_ERROR_FUNC_onPurchaseResponse             = 1800;
	private final static int IAP_ERROR_FUNC_onPurchaseUpdatesResponse      = 1900;

	/**
	 * Says which kind of value setIAPError stored as the response: a billing response code, an
	 * activity result code, and so on.
	 */
	private final static int IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT   = 1;
	private final static int IAP_ERROR_RESPONSE_TYPE_ActivityResult_resultCode = 2;
	private final static int IAP_ERROR_RESPONSE_TYPE_RequestProductsInfo_Result = 3;
	private final static int IAP_ERROR_RESPONSE_TYPE_PurchaseUpdatesResponse_RequestStatus = 4;
	private final static int IAP_ERROR_RESPONSE_TYPE_PurchaseResponse_RequestStatus = 5;
	private final static int IAP_ERROR_RESPONSE_TYPE_ProductDataResponse_RequestStatus = 6;

	/**
	 * Only setIAPError, the add…Message methods, the getters and clearIAPError lock this, so the
	 * error fields change together and are read as one set.
	 */
	private Object mErrorLockObj = new Object();
	// Error state
	private volatile boolean mbErrorMessage = false;
	private volatile String mstrErrorMessage = "";			// Error Message
	private volatile int mIAPLastError = BILLING_RESPONSE_RESULT_OK;
	private volatile int mIAPLastResponse = BILLING_RESPONSE_RESULT_OK;
	private volatile int mErrorTotal = 0;
	
	/**
	 * Starts true and stays true while a GetPurchases worker runs; each of that worker's exit
	 * paths sets it back to false, so Unity polls IsInitialize to learn when owned items are
	 * loaded.
	 */
	volatile boolean mInitialize = true;
	
	// Billing
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	
	/**
	 * Status of the product-details request: Ready before the first request, NowRequest while a
	 * worker runs, then Success or Invalid.
	 */
	volatile eRequestStatus mRequestStatus = eRequestStatus.Ready;
	/**
	 * Lowercased product ids sent as ITEM_ID_LIST on the next RequestProductsInfo; appended by
	 * AddProductsIdentifier and emptied by ClearProductsIdentifier.
	 */
	ArrayList <String> mSkuList = new ArrayList<String>();
	/**
	 * Parsed SKU detail objects from the last successful request; lookups match their "productId"
	 * against the lowercased id.
	 */
	ArrayList <JSONObject> mIAPItemList = new ArrayList <JSONObject>();
	
	Activity mActivity;
	
	/**
	 * One purchase as held in memory: the raw purchase JSON and its signature, plus fields pulled
	 * from that JSON. mUserID is always set to an empty string here.
	 */
	public class PurchaseItem
	{
		public String mPurchase;
		public String mSignature;
		
		public String mTransactionId;
		public String mProductId;
		public String mPurchaseToken;
		public String mUserID;
		
		PurchaseItem(){
		}
		
		PurchaseItem(String _purchase, String _signature){
			mPurchase = _purchase;
			mSignature = _signature;
		}
	}
	
	/**
	 * Purchases not yet consumed. Items are added after a buy or an owned-items query and removed
	 * when consumption succeeds or the service reports the item is not owned.
	 */
	ArrayList <PurchaseItem> mPurchaseItemList = new ArrayList<PurchaseItem>();
	
	/**
	 * The most recently added purchase; GetPurchasedTransaction reads its order id. It is not
	 * cleared when that purchase is consumed.
	 */
	PurchaseItem mCurrentPurchaseItem = null;
	
	/**
	 * Ready is only the initial value; once a request has run, the status never returns to Ready.
	 */
	enum eRequestStatus
	{
		Ready,
		NowRequest,
		Success,
		Invalid,
	}
	
	
	/**
	 * mService is null until the asynchronous bind completes, so calls that use it must wait for
	 * onServiceConnected.
	 */
	public IAPModule(Activity activity)
	{
		mActivity = activity;
		mService = null;
		setup();
	}
	
	/**
	 * Binds the billing service. The connection callback stores the service proxy and immediately
	 * reloads owned items, so every reconnect rebuilds the purchase list from the store.
	 */
	void setup()
	{
		mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
			   mService = null;
			   DebugUtil.Log.d("Unity", "=========NoahUnityActivity:onServiceDisconnected");
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       // Owned items are queried on connection because mService is only usable from this
		       // point.
		       mService = IInAppBillingService.Stub.asInterface(service);
		       DebugUtil.Log.d("Unity", "=========NoahUnityActivity:onServiceConnected");
		       GetPurchases();
		   }
		};

		// setPackage makes the bind an explicit intent aimed at the store package, which newer
		// Android versions require for service binds. A false result is only logged, and mService
		// then stays null.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		boolean result = mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		if(!result )
		{
			DebugUtil.Log.d("Unity", "=========bindService error");
		}
	}
	
	/**
	 * Unbinds the connection created in setup; the host should call it when its activity is
	 * destroyed.
	 */
	public void dispose()
	{
		if (mServiceConn != null) {
			mActivity.unbindService(mServiceConn);
		}
		
	}
	
	/**
	 * Every product id passes through here before it is stored, requested or compared, so
	 * "Gem_Pack" and "gem_pack" name the same SKU.
	 */
	private String ConvertProductName(String txt)
	{
		return txt.toLowerCase(Locale.getDefault());
	}
	
	/**
	 * Keeps only the latest code and response, but counts every call. For example, three failures
	 * leave mErrorTotal at 3 with the third code stored.
	 */
	private void setIAPError(int error, int iErrorResponse )
	{
		synchronized (mErrorLockObj) {
			mbErrorMessage = true;
			mIAPLastError = IAP_ERROR_BASE + error;
			mIAPLastResponse = iErrorResponse;
			++mErrorTotal;
		}

	}
	
	/**
	 * Appends an IAPLog line to the message buffer. Unlike the error variants, it does not set the
	 * error flag.
	 */
	private void addIAPLogMessage(String func, String item, String message)
	{
		synchronized (mErrorLockObj) {
			mstrErrorMessage += "<IAPLog func=\"" + func +"\" " + "item=\""+ item+ "\" message=\""+  message + "\" />\n";
		}
	}
	
	private void addIAPLogMessage(String func, String message)
	{
		synchronized (mErrorLockObj) {
			mstrErrorMessage += "<IAPLog func=\"" + func + "\" message=\"" + message + "\" />\n";
		}

	}
	
	/**
	 * Sets the error flag and appends text but leaves the numeric code and the total unchanged.
	 */
	private void addIAPErrorMessage(String func, String item, String message)
	{
		synchronized (mErrorLockObj) {
			mbErrorMessage = true;
			mstrErrorMessage += "<IAPError func=\"" + func + "\" "+ "item=\"" + item + "\" message=\"" + message + "\" />\n";
		}

	}

	private void addIAPErrorMessage(String func,  String message)
	{
		synchronized (mErrorLockObj) {
			mbErrorMessage = true;
			mstrErrorMessage += "<IAPError "+ "func=\"" + func + "\" message=\"" + message + "\" />\n";
		}
	}

	public int getIAPErrorCode()
	{
		synchronized (mErrorLockObj) {
			return mIAPLastError;
		}
	}

	public int getIAPErrorCodeResponse()
	{
		synchronized (mErrorLockObj) {
			return mIAPLastResponse;
		}
	}

	public String getIAPErrorMessage()
	{
		synchronized (mErrorLockObj) {
			return mstrErrorMessage;
		}
	}

	public boolean isIAPError()
	{
		synchronized (mErrorLockObj) {
			return mbErrorMessage;
		}
	}

	public int getIAPErrorTotal()
	{
		synchronized (mErrorLockObj) {
			return mErrorTotal;
		}
	}
	
	
	/**
	 * Resets every error field at once; until the game calls this, codes, counts and messages keep
	 * building up.
	 */
	public void clearIAPError()
	{
		synchronized (mErrorLockObj) {
			mbErrorMessage = false;
			mstrErrorMessage = "";
			mIAPLastError = BILLING_RESPONSE_RESULT_OK;
			mIAPLastResponse = BILLING_RESPONSE_RESULT_OK;
			mErrorTotal = 0;
		}

	}
	
	/**
	 * Parses the purchase JSON, which must contain orderId, productId and purchaseToken. If any is
	 * missing, a JSON error (110000 + 1600) is recorded and nothing is added. A new item also
	 * becomes mCurrentPurchaseItem.
	 */
	private synchronized void AddPurchaseItem(String purchase, String signature)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(purchase);
			
			mCurrentPurchaseItem = new PurchaseItem();
			mCurrentPurchaseItem.mPurchase = purchase;
			mCurrentPurchaseItem.mSignature = signature;
			mCurrentPurchaseItem.mTransactionId = jsonObject.getString("orderId");
			mCurrentPurchaseItem.mProductId = jsonObject.getString("productId");
			mCurrentPurchaseItem.mPurchaseToken= jsonObject.getString("purchaseToken");
			mCurrentPurchaseItem.mUserID = "";
			
			mPurchaseItemList.add( mCurrentPurchaseItem );
			
			DebugUtil.Log.d("Unity", "===================AddPurchaseItem: Signature:" + signature);
		}catch (JSONException e) {
			setIAPError(IAP_ERROR_JSON_EXCEPTION + IAP_ERROR_FUNC_AddPurchaseItemGoogle, 0);
		}
	}

	/**
	 * Removes the first item whose purchase token matches; tokens are unique per purchase, so at
	 * most one entry is expected.
	 */
	private synchronized void RemovePurchaseItem(String ConsumeToken)
	{
		for( int i =0; i< mPurchaseItemList.size(); ++i )
		{
			PurchaseItem tempPurchaseItem = mPurchaseItemList.get(i);
			if( ConsumeToken.equals(tempPurchaseItem.mPurchaseToken) )
			{
				mPurchaseItemList.remove( i );
				break;
			}
		}
	}
	
	private synchronized void ResetPurchaseItem()
	{
		mPurchaseItemList.clear();
	}
	
	/**
	 * Consumes one purchase on a new thread, given the raw purchase JSON and the attempt number.
	 * Unity receives purchaseFinishCommit with the order id on success, on ITEM_NOT_OWNED, and
	 * after the last failed retry. No message is sent on a RemoteException, a JSONException or
	 * USER_CANCELED.
	 */
	private void ConsumePurchase(final String purchase_data,  final int retry)
	{
		
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		        	JSONObject responseJsonPurchaseData = new JSONObject(purchase_data);
					DebugUtil.Log.d("Unity", "===================FinishPurchase: Start: " +responseJsonPurchaseData.getString("productId") + ", retry:" + retry);

		        	String consumeToken = responseJsonPurchaseData.getString("purchaseToken");
		        	// A blocking call to the remote service; that is why this runs off the
		        	// caller's thread.
		        	int response = mService.consumePurchase(3, mActivity.getPackageName(), consumeToken);
		        	
		            if (response == BILLING_RESPONSE_RESULT_OK) 
		            {
						DebugUtil.Log.d("Unity", "===================FinishPurchase: Success");
		            	RemovePurchaseItem(consumeToken);
		            	UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", responseJsonPurchaseData.getString("orderId")); 
		            } else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED)
		            {
		            } else if (response == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED)
		        	{
						DebugUtil.Log.d("Unity", "===================FinishPurchase: Error:" + response + " BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
		            	RemovePurchaseItem(consumeToken);
		            	UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", responseJsonPurchaseData.getString("orderId")); 
		        	}else {
	        			DebugUtil.Log.d("Unity", "===================FinishPurchase: Error:" +response);
	        			// Each retry runs on a fresh thread with retry+1, so attempts 0 to 3 give
	        			// four tries. Only the fourth failure records 100401 with the service
	        			// response and still notifies Unity so the game can move on.
	        			if (retry < 3)
	        				ConsumePurchase(purchase_data, retry+1);
	        			else
	        			{
		        			setIAPError(IAP_ERROR_FUNC_ConsumePurchaseGoogle + IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT, response);
		            		UnityPlayer.UnitySendMessage("GlobalObject", "purchaseFinishCommit", responseJsonPurchaseData.getString("orderId")); 
	        			}
		            }
		            
		        } catch (RemoteException e1) 
		        {
		        	DebugUtil.Log.d("Unity", "===================FinishPurchase: RemoteException.");
		        	setIAPError(IAP_ERROR_FUNC_ConsumePurchaseGoogle + IAP_ERROR_REMOTE_EXCEPTION, 0);
		        } catch (JSONException e) 
		        {
		        	DebugUtil.Log.d("Unity", "===================FinishPurchase: JSONException.");
		        	setIAPError(IAP_ERROR_FUNC_ConsumePurchaseGoogle + IAP_ERROR_JSON_EXCEPTION, 0);
		        }
		    }
		});
		thread.start(); 
	}
	
	/**
	 * Handles only request code 1001, the code BuyProduct uses. It returns true only when a
	 * purchase was recorded, so the caller can tell whether the result was consumed.
	 */
	public  boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugUtil.Log.d("Unity", "=====================onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
		
		boolean bCompletedPurchase = false;
		
		switch( requestCode )
		{
		// Must match the request code passed to startIntentSenderForResult in BuyProduct.
		case 1001:
		{
			// A purchase is recorded only when the activity reports RESULT_OK and both the
			// purchase data and signature extras are present; a missing RESPONSE_CODE reads as 0,
			// which is treated as OK.
			if (resultCode == Activity.RESULT_OK && data.hasExtra("INAPP_PURCHASE_DATA") && data.hasExtra("INAPP_DATA_SIGNATURE")) { 
		       
		        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		        
		        if (responseCode == BILLING_RESPONSE_RESULT_OK) 
		        {
		        	String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
					String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					AddPurchaseItem( purchase , signature );
					UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionPurchased");
					
					DebugUtil.Log.d("Unity", "=====================onActivityResult Bought.");
					
					bCompletedPurchase = true;
		        } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) 
		        {
		        	FailedPurchase();
		        } else
		        {
		        	DebugUtil.Log.d("Unity", "=====================onActivityResult response error.");
					setIAPError(IAP_ERROR_FUNC_onActivityResult + IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT, responseCode);
					FailedPurchase();
		            bCompletedPurchase = false;
		        }
			}else
			{
				// A plain cancel records no error. Any other failure stores the activity result
				// code with response type 2 (for example 100202) and logs which extras were
				// absent.
				if (resultCode == Activity.RESULT_CANCELED) 
				{
				}else
				{
					setIAPError(IAP_ERROR_FUNC_onActivityResult + IAP_ERROR_RESPONSE_TYPE_ActivityResult_resultCode, resultCode);
					DebugUtil.Log.d("Unity", "=====================onActivityResult result error:" + resultCode);
			        if (data == null) 
					{
						DebugUtil.Log.d("Unity", "=====================data is null.");
			        }else 
					{
			        	if (!data.hasExtra("INAPP_PURCHASE_DATA"))
			        	{
							DebugUtil.Log.d("Unity", "=====================INAPP_PURCHASE_DATA is not found");
			        	}
			        	
			        	if (!data.hasExtra("INAPP_DATA_SIGNATURE"))
			        	{
							DebugUtil.Log.d("Unity", "=====================INAPP_DATA_SIGNATURE is not found");
			        	}
			        }
				}
				// Every path outside the complete RESULT_OK case ends here with
				// TransactionCancelled, so Unity always gets some outcome for the buy flow.
				UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionCancelled");
			}
					
			break;
		}
		}
		
		// Stays false for request codes other than 1001, for cancellations and for error
		// responses.
		return bCompletedPurchase;
	}
	
	
	/**
	 * Loads already-owned "inapp" items into the purchase list on a worker thread. It does not
	 * clear the list first, so BuyProduct calls ResetPurchaseItem before it.
	 */
	public void GetPurchases()
	{
		mInitialize = true;
		DebugUtil.Log.d("Unity", "===================GetPurchases:Start");
		
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		        	// Query the in-app items the user already owns
		            Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
		            
		            Set<String> keySet = ownedItems.keySet();
		            for (String _key : keySet)
		                DebugUtil.Log.d("Unity", "=================key:" + _key);
		            
		            // Keys are logged first so the bundle's content shows up in the log even when
		            // the response is an error.
		            int response = ownedItems.getInt("RESPONSE_CODE");
		            if (response == BILLING_RESPONSE_RESULT_OK) 
		            {
		               ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		               ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		               ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		               String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		               
		               if( ownedSkus != null ) DebugUtil.Log.d("Unity", "ownedSkus:" + ownedSkus.size());
		               if( purchaseDataList != null ) DebugUtil.Log.d("Unity", "purchaseDataList:" + purchaseDataList.size());
		               if( signatureList != null ) DebugUtil.Log.d("Unity", "signatureList:" + signatureList.size());
		               if( continuationToken != null ) DebugUtil.Log.d("Unity", "continuationToken:" + continuationToken);
		               
		               for (int i = 0; i < ownedSkus.size(); ++i) 
		               {
		                   String purchase_data = purchaseDataList.get(i);
		                   // A missing signature list becomes the literal "none" for each item, so
		                   // GetTransactionSignature then returns "none".
		                   String signature = (signatureList == null) ? "none" : signatureList.get(i);
		                   
		                   // Each owned item goes through AddPurchaseItem, so mCurrentPurchaseItem
		                   // ends up as the last owned item in the list.
		                   AddPurchaseItem( purchase_data , signature );
		                   
		                   try
		                   {
		                	   JSONObject responseJsonPurchaseData = new JSONObject(purchaseDataList.get(i));
		                   }catch( JSONException e1 )
		                   {
		                	   DebugUtil.Log.d("Unity", "===================GetPurchases: JSONException.");
		            		   setIAPError(IAP_ERROR_FUNC_GetPurchasesGoogle  + IAP_ERROR_JSON_EXCEPTION, 0);
		                   }
		                   
		               }
		               DebugUtil.Log.d("Unity", "===================GetPurchases: response end.");
		               // Every exit path clears mInitialize, so pollers never wait forever once
		               // the worker finishes.
		               mInitialize = false;
		            } else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) 
		            {
		            	mInitialize = false;
		            } else
		            {
		            	DebugUtil.Log.d("Unity", "===================GetPurchases: response error:" + response);
		            	setIAPError(IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT  + IAP_ERROR_FUNC_GetPurchasesGoogle, response);
		            	mInitialize = false;
		            }
		        } catch (RemoteException e1) 
				{
		        	DebugUtil.Log.d("Unity", "===================GetPurchases: RemoteException.");
		        	setIAPError( IAP_ERROR_FUNC_GetPurchasesGoogle + IAP_ERROR_REMOTE_EXCEPTION, 0);
		            mInitialize = false;
				}
		    }
		});
		thread.start(); 
	}
	
	/**
	 * Returns the raw purchase JSON for an order id, or null if no pending purchase has that id.
	 */
	public synchronized String GetTransactionReceipt(String transactionIdentifier)
	{
		String retText = null;
		for( int i =0; i< mPurchaseItemList.size(); ++i )
		{
			PurchaseItem tempPurchaseItem = mPurchaseItemList.get(i);
			if( transactionIdentifier.equals(tempPurchaseItem.mTransactionId) )
			{
				retText = tempPurchaseItem.mPurchase;
				break;
			}
		}
		
		return retText;
	}

	/**
	 * Returns an empty string, not null, when no item matches, unlike the receipt and product-id
	 * lookups.
	 */
	public synchronized String GetTransactionSignature( String transactionIdentifier )
	{
		String retText = "";
		for( int i =0; i< mPurchaseItemList.size(); ++i )
		{
			PurchaseItem tempPurchaseItem = mPurchaseItemList.get(i);
			if( transactionIdentifier.equals(tempPurchaseItem.mTransactionId) )
			{
				retText = tempPurchaseItem.mSignature;
				break;
			}
		}
		
		return retText;
	}
	
	
	/**
	 * Starts consumption for the matching purchase and returns at once; the item stays in the list
	 * until the worker removes it, and an unknown id does nothing.
	 */
	public synchronized void FinishTransaction(String transactionIdentifier)
	{
		for( int i =0; i< mPurchaseItemList.size(); ++i )
		{
			PurchaseItem tempPurchaseItem = mPurchaseItemList.get(i);
			if( transactionIdentifier.equals(tempPurchaseItem.mTransactionId) )
			{
				ConsumePurchase( tempPurchaseItem.mPurchase, 0 );
				break;
			}
		}
	}
	
	/**
	 * Returns null when the order id is not among the pending purchases.
	 */
	public synchronized String GetProductIdentifier(String transactionIdentifier)
	{
		String retText = null;
		for( int i =0; i< mPurchaseItemList.size(); ++i )
		{
			PurchaseItem tempPurchaseItem = mPurchaseItemList.get(i);
			if( transactionIdentifier.equals(tempPurchaseItem.mTransactionId) )
			{
				retText = tempPurchaseItem.mProductId;
				break;
			}
		}
		
		return retText;
	}
	
	public synchronized int GetPurchaseItemNum()
	{
		return mPurchaseItemList.size();
	}
	
	
	/**
	 * Gives the order id of the last purchase added by a buy or an owned-items load, or null
	 * before any was added.
	 */
	public synchronized String GetPurchasedTransaction()
	{
		String retText = null;
		
		if( mCurrentPurchaseItem != null )
		{
			retText = mCurrentPurchaseItem.mTransactionId;
		}
		
		return retText;
	}
	
	private void FailedPurchase()
	{
		UnityPlayer.UnitySendMessage("GlobalObject", "purchaseUpdatedTransactions", "TransactionCancelled");
	}
	
	
	/**
	 * Lowercases the id and requests a buy intent. Every outcome other than a launched buy flow
	 * sends TransactionCancelled to Unity.
	 */
	public void BuyProduct(String strProductId)
	{
		String productId = ConvertProductName(strProductId);
		
		DebugUtil.Log.d("Unity", "=====================BuyProduct :" + productId );
		
		try 
		{
			// The empty final argument is the developer payload, so purchases carry no extra
			// payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mActivity.getPackageName(), productId, "inapp", "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
	        if (response == BILLING_RESPONSE_RESULT_OK) {
	        	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	        	// The result comes back later through the activity's onActivityResult with request
	        	// code 1001, which the host must forward to this class.
	        	mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
	        	           1001, new Intent(), 0, 0, 0);
	        }else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED)
	        {
	        	FailedPurchase();
	        } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
        	{
        		DebugUtil.Log.d("Unity", "=====================BuyProduct response error:" +response );
				setIAPError(IAP_ERROR_FUNC_BuyProduct + IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT, response);
				FailedPurchase();
				// ITEM_ALREADY_OWNED means an earlier purchase was never consumed. The list is
				// rebuilt from the store so the game can find and finish that purchase.
				ResetPurchaseItem();
        		GetPurchases();    		
        	}else 
        	{
        		DebugUtil.Log.d("Unity", "=====================BuyProduct response error:" +response );
        		setIAPError(IAP_ERROR_FUNC_BuyProduct + IAP_ERROR_RESPONSE_TYPE_BILLING_RESPONSE_RESULT, response);
        		FailedPurchase();
			}
		}catch (RemoteException e1) {
			DebugUtil.Log.d("Unity", "=====================BuyProduct RemoteException." );
			setIAPError(IAP_ERROR_REMOTE_EXCEPTION + IAP_ERROR_FUNC_BuyProduct, 0);
        	FailedPurchase();
		}catch (IntentSender.SendIntentException e) {
			DebugUtil.Log.d("Unity", "=====================BuyProduct SendIntentException." );
			setIAPError(IAP_ERROR_JSON_EXCEPTION + IAP_ERROR_FUNC_BuyProduct, 0);
        	FailedPurchase();
		}
	}
	
	/**
	 * Sends purchaseCommitTransaction to Unity once per pending purchase and returns how many were
	 * sent, e.g. 2 pending items give 2 messages and a return of 2. Items are not removed here.
	 */
	public synchronized int ExecTransactionCommit()
	{
		int countCommitTransaction = 0;
		for( int i =0; i< mPurchaseItemList.size(); ++i )
		{
			PurchaseItem tempPurchaseItem = mPurchaseItemList.get(i);
			UnityPlayer.UnitySendMessage("GlobalObject", "purchaseCommitTransaction", tempPurchaseItem.mTransactionId);
			
			++countCommitTransaction;
		}
		
		return countCommitTransaction;
	}
	
	
	/**
	 * Ids are lowercased before storage; duplicates are kept as given.
	 */
	public void AddProductsIdentifier(String productId)
	{
		mSkuList.add( ConvertProductName(productId) );
		DebugUtil.Log.d("Unity", "=====================AddProductsIdentifier:" + ConvertProductName(productId) );
	}
	 
	 
	/**
	 * Starts a background getSkuDetails query for mSkuList unless one is already running. A null
	 * service sets Invalid at once instead of waiting for the bind.
	 */
	public void RequestProductsInfo()
	{
		if (mRequestStatus != eRequestStatus.NowRequest)
		{
			if (mService == null)
			{
				DebugUtil.Log.d("Unity", "=====================getSkuDetails service is null" );
				mRequestStatus = eRequestStatus.Invalid;
			}else
			{
				mRequestStatus = eRequestStatus.NowRequest;
				
				Thread thread = new Thread(new Runnable(){
				    @Override
				    public void run() {
						Bundle querySkus = new Bundle();
						// The list object itself is put into the bundle, so it should not change
						// while the query runs.
						querySkus.putStringArrayList("ITEM_ID_LIST", mSkuList);
						Bundle skuDetails;
						try {
							skuDetails = mService.getSkuDetails(3, mActivity.getPackageName(), "inapp", querySkus);
							int response = skuDetails.getInt("RESPONSE_CODE");
							if (response == BILLING_RESPONSE_RESULT_OK)
							{
								ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
								
								// New details are appended to earlier results. A repeated request
								// without ClearProductsIdentifier can leave duplicates, and
								// lookups return the first match.
								synchronized (mIAPItemList)
								{
									for( String thisResponse : responseList)
									{
										DebugUtil.Log.d("Unity", "Response:" + thisResponse);
				
										try
										{
											JSONObject responseJsonObject = new JSONObject(thisResponse);
											mIAPItemList.add( responseJsonObject );
										}catch (JSONException e) {
											setIAPError(IAP_ERROR_JSON_EXCEPTION + IAP_ERROR_FUNC_RequestProductsInfo, 0);
										}
									}
								}
								
								// Success is set after all entries are added, so a poller that
								// sees Success can read every product.
								mRequestStatus = eRequestStatus.Success;
								
								DebugUtil.Log.d("Unity", "=====================getSkuDetails End" );
								
							}else
							{
								DebugUtil.Log.d("Unity", "=====================getSkuDetails response error:" + response );
								setIAPError(IAP_ERROR_RESPONSE_TYPE_RequestProductsInfo_Result + IAP_ERROR_FUNC_RequestProductsInfo, response);
								mRequestStatus = eRequestStatus.Invalid;
							}
						
						} catch (RemoteException e) {
							DebugUtil.Log.d("Unity", "=====================getSkuDetails RemoteException." );
							setIAPError(IAP_ERROR_REMOTE_EXCEPTION + IAP_ERROR_FUNC_RequestProductsInfo, 0);
							mRequestStatus = eRequestStatus.Invalid;
						}
					}
				});
				thread.start();
			}
		}
	}
	
	/**
	 * Returns true only after a request finished with an OK response; stays false while running or
	 * after a failure.
	 */
	public boolean IsProductsRequestCompleted()
	{
		if (mRequestStatus == eRequestStatus.Success)
			return true;
		else
			return false;
	}
	
	/**
	 * True after a null service, a non-OK response or a RemoteException; the request can be
	 * retried because only NowRequest blocks a new one.
	 */
	public boolean IsProductsRequestInvalid()
	{
		if (mRequestStatus == eRequestStatus.Invalid)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the formatted price string of the first matching product, or null if none matches. A
	 * product missing a field records a JSON error and the scan goes on.
	 */
	public String GetProductInfoPrice(String strProductId)
	{
		String retText = null;
		
		String productId = ConvertProductName(strProductId);

		synchronized (mIAPItemList)
		{
		    for( JSONObject thisJSONObject : mIAPItemList)
		    {
		    	try {
					String product_id = thisJSONObject.getString("productId");
					if( productId.equals( product_id ) ) 
					{
						retText = thisJSONObject.getString("price");
						break;
					}
				}catch (JSONException e) {
					setIAPError(IAP_ERROR_JSON_EXCEPTION + IAP_ERROR_FUNC_GetProductInfoPrice, 0);
				}
		    }
		}
		
		return retText;
	}

	/**
	 * Returns the title of the first matching product, with anything from the first '(' onward cut
	 * off.
	 */
	public String GetProductInfoTitle(String strProductId)
	{
		String retText = null;
		
		String productId = ConvertProductName(strProductId);
		
		synchronized (mIAPItemList)
		{
			for( JSONObject thisJSONObject : mIAPItemList)
			{
				try {
					String product_id = thisJSONObject.getString("productId");
					if( productId.equals( product_id ) ) 
					{
						retText = thisJSONObject.getString("title");
						
						// Strip the trailing "(app name)" from the title
						int pos = retText.indexOf('(');
						// pos > 0 keeps a title that starts with '(' whole. For "Gems (My Game)",
						// pos is 5 and the result is "Gems " with its trailing space.
						if( pos > 0)
							retText = retText.substring(0, pos);
							
						break;
					}
				}catch (JSONException e) {
					setIAPError(IAP_ERROR_JSON_EXCEPTION + IAP_ERROR_FUNC_GetProductInfoTitle, 0);
				}
			}
		}
		return retText;
	}

	public String GetProductInfoContent(String strProductId)
	{
		String retText = null;
		
		String productId = ConvertProductName(strProductId);
		
		synchronized (mIAPItemList)
		{
			for( JSONObject thisJSONObject : mIAPItemList)
			{
				try {
					String product_id = thisJSONObject.getString("productId");
					if( productId.equals( product_id ) ) 
					{
						retText = thisJSONObject.getString("description");
						break;
					}
				}catch (JSONException e) {
					setIAPError(IAP_ERROR_JSON_EXCEPTION + IAP_ERROR_FUNC_GetProductInfoContent, 0);
				}
			}
		}
		return retText;
	}

	
	
	/**
	 * Clears both the requested ids and the fetched details; the request status is not reset, so
	 * IsProductsRequestCompleted can still report true.
	 */
	public void ClearProductsIdentifier()
	{
		DebugUtil.Log.d("Unity", "=====================ClearProductsIdentifier.");
		mSkuList.clear();
		synchronized (mIAPItemList)
		{
			mIAPItemList.clear();
		}
	}
	
	/**
	 * True while the owned-items worker from GetPurchases is still running.
	 */
	public synchronized boolean IsInitialize()
	{
		return mInitialize;
	}
}
