/*
 * Hands the application object to Model.init in Application.onCreate, which runs once per process.
 */
package com.velviren.application;

import android.app.Application;

import com.velviren.model.Model;

/*
 * Makes the Model on the main thread (its Handlers) before any activity, service or receiver runs
 */
public class AYCEApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Model.getInstance().init(this);
	}
}
