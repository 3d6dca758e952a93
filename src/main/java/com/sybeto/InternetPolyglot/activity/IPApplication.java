/*
 * Creates one IPDatabase when the process starts, opens it, and shares it with activities through
 * getDb.
 */
package com.sybeto.InternetPolyglot.activity;

import android.app.Application;
import android.util.Log;

import com.sybeto.InternetPolyglot.db.IPDatabase;

public class IPApplication extends Application {
	private IPDatabase mDb;
	@Override
	public void onCreate() {
		super.onCreate(); 
		Log.i("IPApplication", "OnCreate");
		mDb = new IPDatabase(this);
		mDb.Open();
		
	}
	
	public IPDatabase getDb() {
		return mDb;
	}
}
