/*
 * Runs the embedded web runtime inside a host activity's root layout. onCoreReady initialises the
 * SDK and requests all features, and onCoreInitEnd starts the web app at /apps/PanGu with this
 * object as the splash provider. The splash view is added on top of rootView, and the app's main
 * view is inserted hidden at index 0 beneath it. That main view is shown once the app reports
 * ready and is removed from rootView when the app stops.
 */
package com.beltador.webapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

class WebappModeListener implements ICore.ICoreStatusListener, IOnCreateSplashView {
	View splashView = null;
	Activity activity;
	ViewGroup rootView;
	IApp app = null;
	ProgressDialog pd = null;

	public WebappModeListener(Activity activity,ViewGroup rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}

	@Override
	public void onCoreInitEnd(ICore coreHandler) {
		System.out.println("=================================onCoreInitEnd..");
		String appBasePath = "/apps/PanGu";
		String args = "{}";
		app = SDK.startWebApp(activity, appBasePath, args,
				new IWebviewStateListener() {

					@Override
					public Object onCallBack(int pType, Object pArgs) {
						switch (pType) {
						case -1:
							// 先隐藏主视图并放到根布局底层
							View view = ((IWebview) pArgs).obtainApp()
									.obtainWebAppRootView().obtainMainView();
							view.setVisibility(View.INVISIBLE);
							// A view can have only one parent, so it is detached first; addView
							// would otherwise throw.
							if (view.getParent() != null) {
								((ViewGroup) view.getParent()).removeView(view);
							}
							
							// Index 0 places it beneath the splash view added in onCreateSplash.
							rootView.addView(view, 0);

							break;

						case 1:
							// 应用就绪后显示主视图
							if (pd != null) {
								pd = null;
							}
							
						  // Uses the app field returned by startWebApp, not pArgs as case -1 does.
						  app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
						  break;
						default:
							break;
						}
						return null;
					}
				}, this);
		
		
		
		app.setIAppStatusListener(new IApp.IAppStatusListener(){

			@Override
			public void onStart() {
				
			}

			@Override
			public void onPause(IApp pPrevious, IApp pNext) {
				
			}

			@Override
			public boolean onStop() {
				// Takes the main view out of rootView so a stopped app leaves no view behind.
				rootView.removeView(app.obtainWebAppRootView().obtainMainView());
				return false;
			}

			@Override
			public String onStoped(boolean pForced, String pReason) {
				return null;
			}});

	}

	@Override
	public void onCoreReady(ICore coreHandler) {
		SDK.initSDK(coreHandler);
		SDK.requestAllFeature();

	}

	@Override
	public boolean onCoreStop() {
		return false;
	}

	@Override
	public Object onCreateSplash(Context pContextWrapper) {
		System.out.println("=================================onCreateSplash..");
		this.splashView = new FrameLayout(activity);
		// addView appends the splash after existing children, so it covers them until
		// onCloseSplash removes it.
		this.splashView.setBackgroundResource(R.drawable.bg);
		this.rootView.addView(splashView);
		return null;
	}

	@Override
	public void onCloseSplash() {
		System.out.println("=================================onCloseSplash..");
		this.rootView.removeView(splashView);
	}

}
