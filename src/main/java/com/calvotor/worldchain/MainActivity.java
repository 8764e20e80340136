/*
 * Hosts the Unity player and adds push, local notification, purchase and native hooks to its
 * lifecycle. onCreate publishes the activity in the static instance, registers for Google Cloud
 * Messaging, loads the native library and records whether the launch came from a notification. The
 * static notification helpers depend on that instance and delegate to GCMIntentService. Purchase
 * calls are forwarded to an IAPModule that exists only between InstallPurchase and
 * UninstallPurchase. Lifecycle callbacks keep the mActive flag and call the native start and
 * cancel hooks.
 */
package com.calvotor.worldchain;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so the static helpers below work only while an
	 * activity exists.
	 */
	public static MainActivity instance = null;	

	IAPModule mIAP = null;

	String mGCMRegistrationId = "";

	private static final String PROPERTY_REG_ID = "worcha_gcm_registration_id";
	private static final String PROPERTY_APP_VERSION = "worcha_app_version";

    String mid = null;
	String mUuid = null;

    private boolean mActive = false;
    private boolean mLaunchFromPN = false;

	/**
	 * The delay is relative milliseconds added to the wall clock, so a delay of 60000 becomes a
	 * target time one minute from now.
	 */
	public static int localPushNotification(String title, String content, String action, long delay, int id){
		return localPushNotificationUTC(title, content, action, System.currentTimeMillis() + delay, id);
	}

	/**
	 * datetime_ms is an absolute epoch time in milliseconds. Both icons are resolved by drawable
	 * name in this package, and the return value is passed through unchanged from
	 * GCMIntentService.
	 */
	public static int localPushNotificationUTC(String title, String content, String action, long datetime_ms, int id){
		Context ctx = instance.getApplicationContext();
		Resources res = instance.getResources();
		return GCMIntentService.localPushNotification_delay(
				ctx, id,
				title, content, 
				Notification.FLAG_AUTO_CANCEL, -2, // flag
				res.getIdentifier("ic_small", "drawable", instance.getPackageName()),
				res.getIdentifier("app_icon", "drawable", instance.getPackageName()),
				"pushsound00", action, datetime_ms);
	}
	
	/**
	 * Cancels both a notification already shown and one still scheduled under the same id. Only
	 * the first call's result is returned.
	 */
	public static int cancelLocalPushNotification(int id){

		Context ctx = instance.getApplicationContext();
		int ret = GCMIntentService.cancelPushNotification(ctx, id);
		GCMIntentService.localPushNotification_cancel(ctx, id);
		
		return ret;
	}

	/**
	 * Uses versionCode to tie a stored registration to one build. A missing package becomes an
	 * unchecked exception.
	 */
	private int getAppVersion(Context m_ctx) {
		try{
			PackageInfo packageinfo = m_ctx.getPackageManager().getPackageInfo(m_ctx.getPackageName(),0);
			return packageinfo.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			throw new RuntimeException("package not found : " + e);
		}
	}

    /**
     * The preference file is named after the package name.
     */
    private SharedPreferences getGCMPreferences(Context m_ctx){
		return getSharedPreferences(
				m_ctx.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns an empty string when no version was saved, because the Integer.MIN_VALUE default
	 * never matches, or when the app version has changed since saving. Either case makes InitGCM
	 * register again.
	 */
	private String getRegistrationId(Context m_ctx) {
		SharedPreferences prefs = getGCMPreferences(m_ctx);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		
		if ( registeredVersion !=  getAppVersion (m_ctx) ) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * The id and the current version are saved together, so getRegistrationId accepts the id only
	 * for this build.
	 */
	private void storeRegistrationId(Context m_ctx, String registrationstr) {
		SharedPreferences prefs = getGCMPreferences(m_ctx);
		int appVersion = getAppVersion(m_ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, registrationstr);
		editor.putInt (PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Holds the running registration task and is reset to null when it finishes.
	 */
	private AsyncTask<Void, Void, String> gcm_registtask = null;
	/**
	 * Reads instance, so it must run after onCreate has set it. A freshly obtained id goes only to
	 * preferences, and only a cached id is copied into mGCMRegistrationId.
	 */
	public void InitGCM(){
		// Google Play Services の利用可否を判定
		if ( checkPlayServices() ) {
			
			final Context ctx = instance.getApplicationContext();
			
			
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			String regid = getRegistrationId( ctx );
			
			if ( regid.equals("") ) {
				
				gcm_registtask = new AsyncTask<Void, Void, String> () {
					@Override
					protected String doInBackground(Void... params){
						String regid =  "";
						try {
							// If register throws, regid stays empty and that empty value is stored
							// with the current version.
							regid = gcm.register(GCMIntentService.GCM_SENDER_ID);
						}catch(IOException e){
							e.printStackTrace();	
						}
						storeRegistrationId(ctx, regid);
						return null;
					}
					@Override
					protected void onPostExecute(String msg) {
						gcm_registtask = null;
					}
				};
				gcm_registtask.execute(null, null, null);
				
				
			}else{
				mGCMRegistrationId = regid;
			}
		}
	}

	@Override 
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before InitGCM, which reads instance.
		instance = this;
		
		InitGCM();

		// The library has to be loaded before init(), the first native call.
		System.loadLibrary("WorchaNUtils");
		init();
		
		Intent intent = getIntent();
        
        if(intent != null){
            // The extra defaults to false when it is absent.
            mLaunchFromPN = intent.getBooleanExtra("notification", false);
        }
	}
	

	/**
	 * Returns false both when a recoverable error dialog is shown and when the activity is
	 * finished for an unrecoverable error.
	 */
	private boolean checkPlayServices() {
		  int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		  if (resultCode != ConnectionResult.SUCCESS) {
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		      GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.this, 0).show();
		    } else {
		      finish();
		    }
		    return false;
		  }
		  return true;
	}
	
	/**
	 * Creates the module lazily, so repeated calls keep the existing module.
	 */
	public void InstallPurchase(){

		if(mIAP==null){
			mIAP = new IAPModule(this);
		}
	}
	
	@SuppressWarnings("unused")
	public void UninstallPurchase(){
		
		if(mIAP!=null){
			mIAP.dispose();
			mIAP = null;
		}
	}
	
	/**
	 * This and the forwarding methods below dereference mIAP directly. They require
	 * InstallPurchase first and throw NullPointerException otherwise.
	 */
	@SuppressWarnings("unused")
	public void AddProductsIdentifier(String productid){
		mIAP.AddProductsIdentifier(productid);
	}

	@SuppressWarnings("unused")
	public void ClearProductsIdentifier(){
		mIAP.ClearProductsIdentifier();
	}

	@SuppressWarnings("unused")
	public void RequestProductsInfo()
	{
		mIAP.RequestProductsInfo();
	}

	@SuppressWarnings("unused")
	public int ExecTransactionCommit()
	{
		return mIAP.ExecTransactionCommit();
	}
	
	@SuppressWarnings("unused")
	public String GetProductInfoPrice(String productid)
	{
		return mIAP.GetProductInfoPrice( productid );
	}

	@SuppressWarnings("unused")
	public String GetProductInfoTitle(String productid)
	{
		return mIAP.GetProductInfoTitle( productid );
	}

	@SuppressWarnings("unused")
	public String GetProductInfoContent(String productid){
			return mIAP.GetProductInfoContent( productid );
	}
	
	@SuppressWarnings("unused")
	public void BuyProduct(String productid)
	{
		mIAP.BuyProduct( productid );
	}
	
	@SuppressWarnings("unused")
	public boolean IsProductsRequestCompleted()
	{
		return mIAP.IsProductsRequestCompleted();
	}
	
	@SuppressWarnings("unused")
	public boolean IsProductsRequestInvalid()
	{
		return mIAP.IsProductsRequestInvalid();
	}

	@SuppressWarnings("unused")
	public String GetProductIdentifier(String productid)
	{
		return	mIAP.GetProductIdentifier( productid );
	}

	@SuppressWarnings("unused")
	public boolean isIAPError(){
		return mIAP.isIAPError();
	}

	@SuppressWarnings("unused")
	public int getIAPErrorCodeResponse(){
		return mIAP.getIAPErrorCodeResponse();
	}

	@SuppressWarnings("unused")
	public int getIAPErrorCode(){
		return mIAP.getIAPErrorCode();
	}

	@SuppressWarnings("unused")
	public String getIAPErrorMessage(){
		return mIAP.getIAPErrorMessage();
	}

	@SuppressWarnings("unused")
	public void clearIAPError(){
		mIAP.clearIAPError();
	}

	@SuppressWarnings("unused")
	public int getIAPErrorTotal(){
		return mIAP.getIAPErrorTotal();
	}
	
	@SuppressWarnings("unused")
	public boolean IsInitialize()
	{
		return	mIAP.IsInitialize();
	}
	
	@SuppressWarnings("unused")
	public int GetPurchaseItemNum()
	{
		return	mIAP.GetPurchaseItemNum();
	}

	@SuppressWarnings("unused")
	public String GetPurchasedTransaction()
	{
		return	mIAP.GetPurchasedTransaction();
	}

	@SuppressWarnings("unused")
	public String GetTransactionReceipt(String transaction)
	{
		return	mIAP.GetTransactionReceipt( transaction );
	}

	@SuppressWarnings("unused")
	public String GetTransactionSignature(String transaction)
	{
		return	mIAP.GetTransactionSignature( transaction );
	}
	
	@SuppressWarnings("unused")
	public void FinishTransaction(String transaction)
	{
		mIAP.FinishTransaction( transaction );
	}

    @Override
    public void onRestart(){
        super.onRestart();
        // onStart runs right after onRestart and sets the flag back to true.
        mActive = false;
    }
	
	@Override
	public void onStart(){
		super.onStart();

		mActive = true;
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mActive = true;
		// Starts the native side on each resume. onPause stops it with cancel().
		start();
	}

    @Override
    public void onNewIntent(Intent intent) {
		// Action, data and extras from the new intent are copied onto the stored launch intent, so
		// SendMessageCounter later reads the updated values.
		Intent mintent = getIntent();
		mintent.setAction(intent.getAction());
		if (intent.getData() != null) {
			mintent.setData(intent.getData());
		}
		mintent.replaceExtras(intent);
		
        super.onNewIntent(intent);

        retrieveIntent( intent );
    }
	
    /**
     * A message counter is sent only when the intent carries a "mid" extra and mGCMRegistrationId
     * is not null. mUuid is null until SetUuid is called.
     */
    private void retrieveIntent(Intent intent){
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			bundle.getString("launch");
			// This local variable shadows the mid field, which stays null.
			String mid = bundle.getString("mid");
			
			if ( mid != null && mGCMRegistrationId != null) {
				PnoteUtil.sendMessageCounter( 
							 getApplicationContext(), 
							 mid, mUuid );
			}
		}
	}

	
	@Override
	public void onPause(){
		super.onPause();

		cancel();
		DebugUtil.Log.d("Unity", "===========onPause :");
		mActive = false;
	}
	
	@Override
	public void onStop(){
		super.onStop();

		mActive = false;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mActive = false;
		
		// Releases the purchase module before the static reference is cleared.
		UninstallPurchase();

		
		instance = null;
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ){
		
		// The purchase module handles the result first. When it returns true, the superclass never
		// sees the result.
		if ( mIAP !=null ){
			if( mIAP.onActivityResult( requestCode, resultCode, data ) ) {
				return;
			} 
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		String str = savedInstanceState.toString();
		DebugUtil.Log.d("Unity", "===========onRestoreInstanceState :" + str + ":");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		
		super.onSaveInstanceState(outState);

		outState.putString("hoge", "test string.");

		String str = outState.toString();
		DebugUtil.Log.d("Unity", "===========onSaveInstanceState :" + str + ":");
	}

	public void SetGCMRegistrationId( String id ){
		mGCMRegistrationId = id;
	}

	public String GetGCMRegistrationId(){
		return mGCMRegistrationId;
	}

	public void SetUuid( String uuid ){
		mUuid = uuid;
	}

	public String GetUuid(){
		return mUuid;
	}

	/**
	 * Works on getIntent(), which onNewIntent keeps up to date, so the current notification extras
	 * are counted.
	 */
	@SuppressWarnings("unused")
	public void SendMessageCounter(){

		// intentを処理
		Intent intent = getIntent();

		retrieveIntent( intent );
	}

	public boolean isLaunchFromPushNotification(){
		return mLaunchFromPN;
	}

	public boolean isActive(){
		return mActive;
	}

	/**
	 * These native methods are resolved from the library loaded in onCreate, so any call made
	 * before that load fails.
	 */
	public native void cancel();
	public native void start();
	public native void init();
}
