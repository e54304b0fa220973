/*
 * Shows one chapter, picked by a title passed in the intent extra. A title containing
 * "_brief.html" opens as an app asset in a WebView. A title containing "_sloka.html" is fetched as
 * a Firebase Storage download URL and opened in the same WebView. Any other title is opened as a
 * PDF asset. onCreate binds the views and shows the loading indicator; onReadyToStart then loads
 * the content, the banner ad and the navigation-bar check, and saves the last chapter read. The
 * full-screen buttons, onWindowFocusChanged and onConfigurationChanged share the fullScreen,
 * landscape and hasNavigationBar flags to set system UI flags and margins. onCleanup resets that
 * state so the next onReadyToStart loads everything again.
 */
package com.pelvinia.srimadbhagvadgita;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.pdfview.PDFView;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import prefs.PrefsUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

  public class ChapterReadingActivity extends BaseActivity implements View.OnClickListener{
      /**
       * Set in onCreate and fetched again in navigateBack; onCleanup drops the reference.
       */
      private InterstitialAdManager navigator;

      private PDFView pdfView;

  	private WebView webView;
      private RelativeLayout fullScreenButtonLayout,adTabLayout;
  	private String chapterTitle = null;
      private LinearLayout contentContainer = null;
      /**
       * fullScreen is the current mode. fullScreenEnabled turns true the first time full screen is
       * switched on and stays true through later switch-offs until onCleanup. needsLoad lets
       * onReadyToStart load only once per cleanup cycle.
       */
      private boolean fullScreen = false, fullScreenEnabled = false, hasNavigationBar = false,  needsLoad = true;
      /**
       * Computed by applyOrientation: any orientation other than portrait counts as landscape.
       */
      public boolean landscape = false;
      private ImageView fullScreenOffView, fullScreenOnView;
      private BannerAdManager adLoader = null;
      private FirebaseStorage firebaseStorage;
      private StorageReference storageRef;

      @Override
      public void onWindowFocusChanged(boolean hasFocus) {
    	  super.onWindowFocusChanged(hasFocus);
    	  // Each time focus returns, the same immersive flags the full-screen button set are
    	  // applied again, so full screen survives a loss of focus. When fullScreen is false,
    	  // nothing is reset here.
    	  if (hasFocus) {
              if (fullScreen) {
                  getWindow().getDecorView().setSystemUiVisibility(
                          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);              }
          }
      }
      
      /**
       * The framework resource config_showNavigationBar is checked first. Reflection is tried only
       * when that resource is missing or false. Any reflection failure listed below sets false;
       * any other exception is only reported, and the flag keeps its last assigned value.
       */
      private void detectNavigationBar() {
      	try {
          	int resourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
              if (resourceId > 0) {
                  hasNavigationBar = getResources().getBoolean(resourceId);                
              } else {
                  hasNavigationBar = false;               
              }
              if (!hasNavigationBar) {
                  // Ask the window manager service directly through its hidden API
                  try {
                      Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                      Method getService = serviceManagerClass.getMethod("getService", String.class);
                      IBinder obj = (IBinder) getService.invoke(serviceManagerClass, "window");
                      Class<?> serviceClass = Class.forName("android.view.IWindowManager$Stub");
                      Method asInterface = serviceClass.getMethod("asInterface", IBinder.class);
                      Object windowManager = asInterface.invoke(serviceClass, obj);
                      hasNavigationBar = (Boolean) windowManager.getClass().getMethod("hasNavigationBar").invoke(windowManager);
                  } catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | SecurityException
                          | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                      hasNavigationBar = false;
                  }
              }
      	} catch (Exception e) {
  			DialogUtils.reportError(e);
          } 
      }

      
      /**
       * PORTRAIT and AUTO are matched by name; any other value, including an unknown one, locks
       * the screen to landscape. A null orientation string from a non-null soundPrefs would throw
       * here.
       */
      private void applyOrientation() {
          if(soundPrefs != null){         
              if(soundPrefs.getScreenOrientation().equals(ActivityConstants.ScreenOrientation.PORTRAIT.name())){
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
              }else if(soundPrefs.getScreenOrientation().equals(ActivityConstants.ScreenOrientation.AUTO.name())){
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
              }else{
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
              }
          }
          // Reads the current configuration rather than the orientation just requested, which may
          // not have taken effect yet; onConfigurationChanged calls this again so the flag catches
          // up.
          int orientation = getResources().getConfiguration().orientation;
          if (orientation != Configuration.ORIENTATION_PORTRAIT) {
              landscape = true;
          } else {
              landscape = false;
          }
      }
      
  	/**
  	 * The worker thread only starts the Firebase request. The success listener posts all WebView
  	 * work through runOnUiThread, and each failure route hides the loading indicator and shows the
  	 * exit dialog with false.
  	 */
  	private void loadSlokaFromStorage() {
  		  new Thread(new Runnable() {
  	     		 @Override
  	    		public void run() {
  	     			 try {
  	     				 // Create a storage reference from our app
  	     					firebaseStorage = FirebaseStorage.getInstance();
  	     					storageRef = firebaseStorage.getReference();
  	     		            // The object path is the folder plus the title, for example
  	     		            // "ch1_sloka.html" gives "bhagavad_gita_bn/ch1_sloka.html".
  	     		            storageRef.child("bhagavad_gita_bn/" + chapterTitle).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
  	     		                  @Override
  	     		                  public void onSuccess(final Uri uri) {

  	     		                      runOnUiThread(new Runnable() {
  	     		                          @Override
  	     		                          public void run() {
  	     		                        try {
  	     		                      	 // onCleanup nulls webView, so it is looked up again
  	     		                      	 // before use.
  	     		                      	 if (webView == null) {
  	     		                      			webView = (WebView) findViewById(R.id.chapter_webView);
  	     		                      		}
  	     		                            	 webView.setVisibility(View.VISIBLE);
  	     		                            	 WebSettings settings = webView.getSettings();
  	     		                      	settings.setBuiltInZoomControls(true);
  	     		                  		settings.setDisplayZoomControls(false);
  	     		    					// The scaled value is truncated to an int percentage; this
  	     		    					// remote page uses a base of 26, while the local brief
  	     		    					// page uses 40.
  	     		    					settings.setTextZoom((int)DialogUtils.scaleWidthFloat(26));
  	     		                              webView.setWebChromeClient(new WebChromeClient());
  	     		                       	webView.setWebViewClient(new WebViewClient() {
  	     		                       
  	     		                       		@Override
  	     		                      					public void onPageFinished(WebView view, String url) {
  	     		                       					// The loading indicator stays up until the
  	     		                       					// downloaded page finishes loading; if setup throws
  	     		                       					// first, the catch below hides it instead.
  	     		                       					hideLoading();
  	     		                      					}
  	     		                      				});
  	     		                              webView.loadUrl(uri.toString());
  	     		                        } catch (Exception e) {
  	     									hideLoading();
  	     									DialogUtils.reportError(e);	
  	     	                                DialogUtils.showExitDialog(ChapterReadingActivity.this, false,fullScreen);
  	     									return;
  	     								}
  	     		                          }
  	     		                      });
  	     		                  }
  	     		              }).addOnFailureListener(new OnFailureListener() {
  	     		                  @Override
  	     		                  public void onFailure(Exception exception) {
  	     		                  	   // hideLoading is skipped once the activity is finishing,
  	     		                  	   // but the error is still reported and the exit dialog still
  	     		                  	   // shown.
  	     		                  	   if (!isFinishing()) {
  	     		                  	     	hideLoading();
  	     		                  	   }
  	     		                  	  DialogUtils.reportError(exception);
  	     		                      DialogUtils.showExitDialog(ChapterReadingActivity.this, false,fullScreen);
  	     		                  }
  	     		              });
  							} catch (Exception e) {
  								if (!isFinishing()) {
  	                             	hideLoading();
  	                           }
  								DialogUtils.reportError(e);
  								DialogUtils.showExitDialog(ChapterReadingActivity.this, false, fullScreen);
  							}
  	    			}
  	     		 }).start();
  		  
  	}
      
      private void loadBriefPage(){
      	try {
          if (webView == null) {
      			webView = (WebView) findViewById(R.id.chapter_webView);
      		}
       	 webView.setVisibility(View.VISIBLE);
       	 WebSettings settings = webView.getSettings();
       	settings.setBuiltInZoomControls(true);
   		settings.setDisplayZoomControls(false);
			// A larger text-zoom base than the remote page's 26.
			settings.setTextZoom((int)DialogUtils.scaleWidthFloat(40));
  
   		webView.setWebViewClient(new WebViewClient() {
          
          	@Override
					public void onPageFinished(WebView view, String url) {
                  	hideLoading();
					}
 	});

   		webView.loadUrl("file:///android_asset/"+ chapterTitle);
          
  	} catch (Exception e) {
  		DialogUtils.reportError(e);
  		 DialogUtils.showExitDialog(ChapterReadingActivity.this, false,fullScreen);
  	}
      }
      
  	private void loadPdf(){
  		try {
  		 pdfView.setVisibility(View.VISIBLE);
  		  // The indicator is hidden right after load() returns, with no completion callback as the
  		  // WebView routes use.
  		  pdfView.fromAsset(chapterTitle).load();
  		  hideLoading();
  	} catch (Exception e) {
  		DialogUtils.reportError(e);
  		 DialogUtils.showExitDialog(ChapterReadingActivity.this, false,fullScreen);
  	}
      }

  	
  	/**
  	 * A single BannerAdManager is reused, and a banner is requested again on every call, including on
  	 * each configuration change.
  	 */
  	private void loadAd(){
  		try {
   			   if (adLoader==null){
  					adLoader = new BannerAdManager();
  					}
  					adLoader.loadInto(ChapterReadingActivity.this,adTabLayout);
   	} catch (Exception e) {
  			DialogUtils.reportError(e);
  		}
  	}
  	
      /**
       * Four cases outside full screen, chosen by landscape and hasNavigationBar. Portrait with a
       * bar gets a 24 top margin and 32 bottom padding. Portrait without a bar gets 20 and no
       * bottom padding. Landscape with a bar moves the button 38 from the right and pads the right
       * side. Landscape without a bar uses 24 and 6.
       */
      private void updateLayoutMargins() {
      	if (fullScreen) {
              // Full screen drops all padding and pins the button 6 from the top and right.
              contentContainer.setPadding(0, 0, 0, 0);
              RelativeLayout.LayoutParams layout_fullScrnBtnContainer = (RelativeLayout.LayoutParams) fullScreenButtonLayout.getLayoutParams();
              layout_fullScrnBtnContainer.setMargins(0, DialogUtils.scaleHeight(6), DialogUtils.scaleHeight(6), 0);
              fullScreenButtonLayout.setLayoutParams(layout_fullScrnBtnContainer);
  		} else {
  			if (!landscape) {
  				if(hasNavigationBar){
  					  RelativeLayout.LayoutParams layout_fullScrnBtnContainer = (RelativeLayout.LayoutParams) fullScreenButtonLayout.getLayoutParams();
  		              layout_fullScrnBtnContainer.setMargins(0, DialogUtils.scaleHeight(24), DialogUtils.scaleHeight(6), 0);
  		              fullScreenButtonLayout.setLayoutParams(layout_fullScrnBtnContainer);
  					contentContainer.setPadding(0, DialogUtils.scaleHeight(18), 0, DialogUtils.scaleHeight(32));
  					
  				}else{
  					  RelativeLayout.LayoutParams layout_fullScrnBtnContainer = (RelativeLayout.LayoutParams) fullScreenButtonLayout.getLayoutParams();
  		              layout_fullScrnBtnContainer.setMargins(0, DialogUtils.scaleHeight(20), DialogUtils.scaleHeight(6), 0);
  		              fullScreenButtonLayout.setLayoutParams(layout_fullScrnBtnContainer);
  					contentContainer.setPadding(0, DialogUtils.scaleHeight(18), 0, 0);
  				}
  			} else {
  				if(hasNavigationBar){
  					  RelativeLayout.LayoutParams layout_fullScrnBtnContainer = (RelativeLayout.LayoutParams) fullScreenButtonLayout.getLayoutParams();
  		              layout_fullScrnBtnContainer.setMargins(0, DialogUtils.scaleHeight(24),  DialogUtils.scaleHeight(38), 0);
  		              fullScreenButtonLayout.setLayoutParams(layout_fullScrnBtnContainer);
  					// Only this right padding is scaled by width; every other offset here is
  					// scaled by height.
  					contentContainer.setPadding(0, DialogUtils.scaleHeight(18),  DialogUtils.scaleWidth(32),0);
  				}else{
  					RelativeLayout.LayoutParams layout_fullScrnBtnContainer = (RelativeLayout.LayoutParams) fullScreenButtonLayout.getLayoutParams();
  		            layout_fullScrnBtnContainer.setMargins(0,  DialogUtils.scaleHeight(24), DialogUtils.scaleHeight(6), 0);
  		            fullScreenButtonLayout.setLayoutParams(layout_fullScrnBtnContainer);
  					contentContainer.setPadding(0, DialogUtils.scaleHeight(18), 0,0);
  				}
  			}
  		}
  	}

      
    /**
     * Only goBackScreen is handled; any other action falls through with no effect.
     */
    @Override
  	public void onNavigate(ActivityConstants.NavigationAction action) {
      	try {
              switch (action) {				
      			case goBackScreen:
      				finish();
      				// Must follow finish() so the slide-in-from-left and slide-out-to-right
      				// animations replace the default close transition.
      				overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
      				break;
              }
  		
  		} catch (Exception e) {
  			DialogUtils.reportError(e);	
  		}
  	}

 /**
  * Resetting needsLoad to true makes the next onReadyToStart reload the content and ad. Clearing
  * chapterTitle means that reload finds no title unless one is set again.
  */
 @Override
 	public void onCleanup() {
 	        if(navigator!=null){
 	        navigator = null;}
 	          if (!isFinishing()) {
 	              	     hideLoading();
	   			}
 	 needsLoad = true;
 	 chapterTitle = null;
 	 pdfView = null;
 	 webView = null;
 	fullScreenButtonLayout = null;
 	adTabLayout = null;
 	 contentContainer = null;
 	 landscape = false;
 	fullScreen = false;
 	fullScreenEnabled = false;
 	hasNavigationBar = false;
 	fullScreenOffView = null;
 	  fullScreenOnView = null;
 	   firebaseStorage = null;
 	   storageRef = null;
 }

 /**
  * Asks the interstitial manager to show its ad, tagged with goBackScreen, rather than finishing
  * here.
  */
 @Override
 	public void navigateBack() {
 	navigator = InterstitialAdManager.getInstance(this);
 		navigator.showAd(ActivityConstants.NavigationAction.goBackScreen);
 	}

     @Override
     public void onKeyPressed(int key, KeyEvent event) {
   	 // Back does not close the screen directly; it opens the exit dialog with true, where the
   	 // load-failure routes pass false.
   	 switch (key) {
           case KeyEvent.KEYCODE_BACK: {
 			DialogUtils.logAnalyticsEvent("Chapter Reading Screen", "Back Button Click");
               DialogUtils.showExitDialog(ChapterReadingActivity.this, true,fullScreen);
               break;
           } 
           default: {
               break;
           }       
       }
       return;
     }
     
 		@Override
 		public void onReadyToStart() {
 				// Clearing the flag first keeps repeated calls from loading twice until onCleanup
 				// sets it back.
 				if (needsLoad){
 					needsLoad = false;
 					loadAd();
 					// "_brief.html" is tested first, so a title containing both markers opens as a
 					// brief page. A null or empty title loads no content, but the ad,
 					// navigation-bar check and padding still run.
 					if ((chapterTitle != null)&&(chapterTitle.length() > 0)) {
 						if (chapterTitle.contains("_brief.html")) {
 							loadBriefPage();
 						} else {
 							if (chapterTitle.contains("_sloka.html")) {
 								loadSlokaFromStorage();
 							} else {
 								loadPdf();
 							}
 						}
 					}
 					// Runs on the calling thread after loading has started, so hasNavigationBar is
 					// ready before any later updateLayoutMargins call.
 					detectNavigationBar();
 					final String title = chapterTitle;
 					new Thread(new Runnable() {

 						@Override
 						public void run() {
 							// The title is read before the thread starts, as onCleanup may clear the
 							// field; without a title nothing is saved.
 							if (title != null && !title.contains("_sloka.html")) {
 								// Sloka titles are never saved as the last chapter; brief and PDF
 								// titles are.
 								PrefsUtil.putString(ChapterReadingActivity.this, ActivityConstants.PreferenceKey.LAST_READING_CHAPTER.name() , title);
 							}
 						}
 					}).start();
 					// Only zeroes the padding; updateLayoutMargins is not called, so the button
 					// margins keep their layout defaults.
 					if (landscape) {
 						contentContainer.setPadding(0, 0, 0, 0);
 					} 			
 				}
 		}
 		
 		@Override
 		public void onClick(final View view) {
     	   try {
 		switch (view.getId()) {
 		// Switching off keeps the two LAYOUT flags, so content is still laid out as if the bars
 		// were hidden while the bars show again. fullScreenEnabled stays true.
 		case R.id.ivFullScrOff: {
 			DialogUtils.logAnalyticsEvent("Chapter Reading Screen", "Fullscreen Off Click");
             fullScreen = false;
             fullScreenOnView.setVisibility(View.VISIBLE);
             fullScreenOffView.setVisibility(View.GONE);
             getWindow().getDecorView().setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
             updateLayoutMargins();
             break;
 		}
 		case R.id.ivFullScrOn: {
 			DialogUtils.logAnalyticsEvent("Chapter Reading Screen", "Fullscreen On Click");
             // Marks full screen as used, so later configuration changes recompute margins.
             fullScreenEnabled = true;
             fullScreen = true;
             fullScreenOffView.setVisibility(View.VISIBLE);
             fullScreenOnView.setVisibility(View.GONE);
             getWindow().getDecorView().setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
             updateLayoutMargins();
             break;
 		}
 		}
 	} catch (Exception e) {
 		 DialogUtils.reportError(e);
 	}
     }
 		
   @Override
       public void onConfigurationChanged(Configuration newConfig) {
   	super.onConfigurationChanged(newConfig);
   	// Requests the preferred orientation again and updates landscape from the new configuration.
   	applyOrientation();
   	// Margins are recomputed only after full screen has been used at least once; before that, the
   	// layout defaults stay in place.
   	if(fullScreenEnabled){
   		updateLayoutMargins();
       }
           // Requests a banner on every configuration change.
           loadAd();
          
   }
   

 @Override
   protected void onCreate(final Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		// The manager reference is taken before the layout exists.
   		navigator = InterstitialAdManager.getInstance(this);
           // Null when the extra is missing; onReadyToStart then loads no content.
           chapterTitle = getIntent().getStringExtra(ActivityConstants.ExtraKey.chapter_title.name());
          // Called before setContentView so the orientation request is made before the layout is
          // inflated.
          applyOrientation();
           setContentView(R.layout.activity_chapter_reading);
           if (!isFinishing()) {
   	    		// Shown here and hidden by whichever loading route runs later in onReadyToStart.
   	    		showLoading();
           }
           webView = (WebView) findViewById(R.id.chapter_webView);
           pdfView = (PDFView) findViewById(R.id.chapter_pdfView);
        
           fullScreenOnView = (ImageView) findViewById(R.id.ivFullScrOn);
           // Both full-screen images route to onClick, which tells them apart by view id.
           fullScreenOnView.setOnClickListener(this);
           fullScreenOffView = (ImageView) findViewById(R.id.ivFullScrOff);
           fullScreenOffView.setOnClickListener(this);
           contentContainer = (LinearLayout) findViewById(R.id.llAllContainer);
           fullScreenButtonLayout = (RelativeLayout) findViewById(R.id.rlfullScrnBtnContainer);
           adTabLayout = (RelativeLayout) findViewById(R.id.rlAdTab);
   }	
    
  }
