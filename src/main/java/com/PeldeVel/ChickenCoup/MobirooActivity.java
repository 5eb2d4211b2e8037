package com.PeldeVel.ChickenCoup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MobirooActivity extends UnityPlayerActivity
{
	//Error Handling Attributes
	private final String ERROR_NoConnection		= "Could not connect to remote location, please check your connection and try again later.";
	private final String ERROR_FileWriteError	= "Could not save required data to device.";
	private String error_msg					= "";

	//Android Attributes
	private MobirooActivity instance;
	private static final Class<UnityPlayerActivity> MAIN_ACTIVITY = UnityPlayerActivity.class;

	private static final String LOG_TAG = "MobirooActivity";

	//Library Attributes
	private static Class LIB_CLASS;
	private final String LIB_PACKAGE	= "com.mobiroo.Mobiroo";
	private final String LIB_PREFTAG	= "MobiLibHash";
	private final String LIB_NAME		= "MobirooLibraries.apk";
	private final String LIB_URL		= "http://mobile.vendor.example/appLibrary.aspx?";
	private final long LIB_CHECK_PERIOD	= DateUtils.WEEK_IN_MILLIS;

	//Progress Statuses
	private static final int LIBRARY_CONNECTION		= 0;
	private static final int LIBRARY_WRITEERROR		= 1;
	private static final int LIBRARY_COMPLETE		= 2;

	private static final byte BANNER_TYPE			= 2;

	//Activity Status Attributes
	private boolean launchingApp;
	private boolean periodicCheck;

	//Progress Dialog Attributes
	private static final int PROGRESS_DIALOG	= 0;
	private ProgressDialog progressDialog;
	private ProgressThread progressThread;

  	@Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PROGRESS_DIALOG:
        	progressDialog = new ProgressDialog(instance);
        	progressDialog.setMessage("Loading...");
            return progressDialog;
        default:
            return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case PROGRESS_DIALOG:
        	progressDialog.setProgress(0);
            progressThread = new ProgressThread(handler);
            progressThread.start();
    }
    }

  	private class ProgressThread extends Thread {

	    // Handler of the main thread
	    Handler mHandler;


	    // Constructor with an argument that specifies Handler on main thread
	    // to which messages will be sent by this thread.
	    ProgressThread(Handler h) {
	        mHandler = h;
	    }

	    @Override
	    public void run() {
	        Message msg = mHandler.obtainMessage();
	        byte[] fileData = null;
	        HttpURLConnection httpCon = null;
	        File libFile = new File(instance.getFilesDir().toString() + "/" + LIB_NAME);

	        StringBuilder urlString = new StringBuilder(LIB_URL);
	        try{
	        	urlString.append("md5=");
	        	if (libFile.exists()){
	        		FileInputStream fis = new FileInputStream(libFile);
	        		byte[] md5Data = new byte[fis.available()];
	        		fis.read(md5Data);
	        		fis.close();
	        		urlString.append(md5(md5Data));
	        	}else{
	        		urlString.append(0);
	        	}
        		urlString.append("&p=");
        		urlString.append(instance.getPackageName());

	        	URL url = new URL(urlString.toString());
	        	httpCon = (HttpURLConnection)url.openConnection();
	        	InputStream is = httpCon.getInputStream();

	        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	        	// The response starts with a 4 character status code
	        	byte[] code = new byte[4];
	        	new DataInputStream(is).readFully(code);
	        	String successCode	= new String(code) ;
	        	if (successCode.compareTo("0001")==0){
	        		Log.e(LOG_TAG, "Writing to file");

	        		int nRead;
	        		byte[] data = new byte[2048];

	        		while ((nRead = is.read(data, 0, data.length)) != -1) {
	        			buffer.write(data, 0, nRead);
	        		}
	        		buffer.flush();
	        		fileData = buffer.toByteArray();
	        		is.close();
	        		buffer.close();
	        	}


	        	if (successCode.compareTo("0002")==0){
		            msg.arg1 = LIBRARY_COMPLETE;
		            mHandler.sendMessage(msg);
	        		return;
	        	}
	        	if (successCode.compareTo("0001")!=0)
	        		throw new IOException("Unknown status code " + successCode);
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	error_msg = e.getMessage();
	            msg.arg1 = LIBRARY_CONNECTION;
	            mHandler.sendMessage(msg);
	        	return;
	        }finally{
	        	if (httpCon != null)
	        		httpCon.disconnect();
	        }

	        try{

	        	if (libFile.exists())
	        		libFile.delete();
	        	libFile.createNewFile();
				FileOutputStream f = new FileOutputStream(libFile);
	        	try{
	        		f.write(fileData);
	        		f.flush();
	        	}finally{
	        		f.close();
	        	}

	        	// The stored hash is taken over the data with its first byte replaced by the download time
	        	long time = System.currentTimeMillis();
	        	fileData[0] = (byte)(0xff & time);
	        	String md5Hash = md5(fileData);
	        	SharedPreferences prefs = getSharedPreferences(LIB_PREFTAG, MODE_PRIVATE);
	        	prefs.edit().putString(LIB_PREFTAG, md5Hash).commit();
	        	prefs.edit().putLong(LIB_PREFTAG+"Time", time).commit();

	        }catch (Exception e) {
	        	error_msg = e.getMessage();
	            msg.arg1 = LIBRARY_WRITEERROR;
	            mHandler.sendMessage(msg);
	        	e.printStackTrace();
	        	return;
	        }
            msg.arg1 = LIBRARY_COMPLETE;
            mHandler.sendMessage(msg);
	    }
	}



	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int status = msg.arg1;
			progressDialog.setProgress(status);
			if (status == LIBRARY_COMPLETE){
				dismissDialog(PROGRESS_DIALOG);
				loadLib();
			}
			if (status == LIBRARY_CONNECTION){
				Log.e(LOG_TAG, "Library Connection Error");
				dismissDialog(PROGRESS_DIALOG);
				if (periodicCheck)
					loadLib();
				else
					onLibraryFailure(ERROR_NoConnection, error_msg);
				}
			if (status == LIBRARY_WRITEERROR){
				Log.e(LOG_TAG, "Library Write Error");
				dismissDialog(PROGRESS_DIALOG);
				onLibraryFailure(ERROR_FileWriteError, error_msg);
			}
		}
	};


	private void getOnlineLib(){
		LinearLayout splashPage = new LinearLayout(instance);
		splashPage.setOrientation(LinearLayout.VERTICAL);
		splashPage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		splashPage.setBackgroundColor(Color.WHITE);
		Button button = new Button(instance);
		button.setText("Exit");
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { instance.finish(); }});
		splashPage.addView(button);
		setContentView(splashPage);
		showDialog(PROGRESS_DIALOG);
	}

	private boolean verifyLibrary(){
		File libFile = new File(instance.getFilesDir().toString() + "/" + LIB_NAME);
		if (libFile.exists() == false || libFile.length() == 0)
			return false;
		String tagValue;
		SharedPreferences prefs = getSharedPreferences(LIB_PREFTAG, MODE_PRIVATE);
		tagValue = prefs.getString(LIB_PREFTAG, "None");

		if (tagValue == "None")
			return false;
		try {
			FileInputStream fis = new FileInputStream(libFile);
			byte[] fileData = new byte[fis.available()];
			fis.read(fileData);
			fis.close();
        	long time = prefs.getLong(LIB_PREFTAG+"Time", System.currentTimeMillis());
			fileData[0] = (byte)(0xff & time);
			String md5Hash = md5(fileData);
			if (md5Hash.compareTo(tagValue) != 0)
				return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

    private static final String md5(byte[] in) {
      MessageDigest digest;
      try {
          digest = MessageDigest.getInstance("MD5");
          digest.update(in);
          byte[] messageDigest = digest.digest();
          StringBuffer hexString = new StringBuffer();
          for (int i=0; i<messageDigest.length; i++) {
            String h = Integer.toHexString(0xFF & messageDigest[i]);
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
          }
          return hexString.toString();
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      }
      return "";
  }

	private void loadLib(){
		try{
			LIB_CLASS = new DexClassLoader(instance.getFilesDir().toString() + "/" + LIB_NAME, instance.getFilesDir().toString(), null, ClassLoader.getSystemClassLoader()).loadClass(LIB_PACKAGE);
		}catch (Exception ex){
			Log.e(LOG_TAG, "Error reading MobirooLibraries File");
			onLibraryFailure(ERROR_FileWriteError, ex.getMessage());
			return;
		}
		View[] mobirooView;
		try{
			Method getMobirooSplash = LIB_CLASS.getMethod("getMobirooSplash", Context.class);
			mobirooView = (View[])getMobirooSplash.invoke(null, instance);
		}catch (Exception ex){
			Log.e(LOG_TAG, "Error Reading MobirooLibraries");
			return;
		}
		Button goToApp = (Button)mobirooView[1];
		goToApp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				launchingApp = true;
				if (instance.getIntent().getAction() != null && instance.getIntent().getAction().equals(Intent.ACTION_MAIN))
					instance.startActivity(new Intent(instance, MAIN_ACTIVITY));
				else
					instance.finish();
			}
		});
		setContentView(mobirooView[0]);
		MobirooOnOpen(this);
	}
	
	public static View getBanner(Activity a, View adView){
		if (LIB_CLASS == null)
			return adView;
		adView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		try{
			Method getBanner = LIB_CLASS.getMethod("getMobirooBanner", Context.class, View.class, int.class);
			adView = (View)getBanner.invoke(null, a, adView, BANNER_TYPE);
		}catch (Exception ex){
			Log.e(LOG_TAG, "Error reading MobirooLibraries");
			ex.printStackTrace();
		}
		return adView;
	}

	public static void MobirooOnOpen(Activity activity){
		if (LIB_CLASS != null){
			Log.d(LOG_TAG, "Starting application...");
			try{
				Method onOpen	= LIB_CLASS.getMethod("MobirooOnOpen", Context.class);
				onOpen.invoke(null, activity);
			}catch (Exception ex){
				Log.e(LOG_TAG, "Error reading MobirooLibraries");
				ex.printStackTrace();
			}
		}
	}

	public static void MobirooOnClose(Activity activity){
		if (LIB_CLASS != null){
			Log.d(LOG_TAG, "Leaving application...");
			try{
				Method onClose	= LIB_CLASS.getMethod("MobirooOnClose", Context.class);
				onClose.invoke(null, activity);
			}catch (Exception ex){
				Log.e(LOG_TAG, "Error reading MobirooLibraries");
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		launchingApp = false;
		instance = this;

		LinearLayout splashPage = new LinearLayout(instance);
		splashPage.setOrientation(LinearLayout.VERTICAL);
		splashPage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		splashPage.setBackgroundColor(Color.WHITE);
		Button button = new Button(instance);
		button.setText("Exit");
		button.setGravity(Gravity.CENTER);
		
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { instance.setResult(RESULT_CANCELED); instance.finish();}
			});
		splashPage.addView(button);
		setContentView(splashPage);

		if (verifyLibrary()){
			long currentTime = System.currentTimeMillis();
        	SharedPreferences prefs = getSharedPreferences(LIB_PREFTAG, MODE_PRIVATE);
        	long lastDownloadTime = prefs.getLong(LIB_PREFTAG+"Time", System.currentTimeMillis());
        	Log.e(LOG_TAG, "TimeDifference = " + (currentTime - lastDownloadTime));
			if ((currentTime - lastDownloadTime) > LIB_CHECK_PERIOD){
				Log.e(LOG_TAG, "Doing periodic check");
				periodicCheck = true;
				getOnlineLib();
			}else{
				Log.w(LOG_TAG, "All checks passed sucessfully");
				loadLib();
			}
		}else{
			Log.w(LOG_TAG, "Verification Failed, Forced Download");
			getOnlineLib();
			}

		}

		@Override
	protected void onRestart() {
		super.onRestart();
		if (launchingApp)
			finish();
		else
			MobirooOnOpen(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!launchingApp)                    //if closing properly
			MobirooOnClose(this);
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (!launchingApp)                    //if closing properly
			MobirooOnClose(this);
	}

	private void onLibraryFailure(final String visibleResponse, final String privateResponse){
		LinearLayout md = new LinearLayout(instance);
		md.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		md.setVerticalGravity(Gravity.TOP);
		md.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView (this);
		title.setText("Initialization Error");
		title.setTextScaleX(1.25f);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(10, 20, 10, 10);

		TextView tv = new TextView (this);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(visibleResponse);
		tv.setPadding(10, 10, 10, 40);

		Button dlg_sendEmail	= new Button(this);
		dlg_sendEmail.setText(" Send Error Details ");
		dlg_sendEmail.setLayoutParams (new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dlg_sendEmail.measure (0,0);


		Button dlg_OK 			= new Button (this);
		dlg_OK.setText("Exit");
		dlg_OK.setLayoutParams (new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dlg_OK.setWidth (dlg_sendEmail.getMeasuredWidth());

		dlg_OK.setOnClickListener(new OnClickListener() { public void onClick(View v) {instance.finish(); }});
		dlg_sendEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Intent emailError = new Intent(android.content.Intent.ACTION_SEND);
				emailError.setType("plain/text");
				emailError.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"apperror@vendor.example"});
				emailError.putExtra(android.content.Intent.EXTRA_SUBJECT, "Initialization Error");
				emailError.putExtra(android.content.Intent.EXTRA_TEXT, visibleResponse + "\n" + privateResponse);
				instance.startActivity(android.content.Intent.createChooser(emailError, "Send error details..."));            	}
			});

		md.addView(title);
		md.addView(tv);
		md.addView(dlg_sendEmail);
		md.addView(dlg_OK);
		setContentView(md);
	}

};
