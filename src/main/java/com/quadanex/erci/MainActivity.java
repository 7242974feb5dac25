/*
 * Hosts every screen as a fragment in one content frame, switched by a bottom tab bar and by
 * launch intents from push notifications. Each screen is one fragment object created with the
 * activity; selectItem and replaceFragment swap it into R.id.content_frame and set
 * currentFragment, and a back-stack listener re-reads that field after pops so refresh and back
 * act on the visible screen. onCreate hides the action bar behind a splash image, builds the tabs,
 * picks the starting fragment from the launch extras and schedules a message that slides the
 * splash away. onResume fills default push preferences and registers the device with the web
 * service; the settings dialog edits the same keys.
 */
package com.quadanex.erci;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.quadanex.erci.common.IWebServiceCallback;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.common.WebViewFragment;
import com.quadanex.erci.communication.WebService;
import com.quadanex.erci.menu.MenuListAdapter;
import com.quadanex.erci.pushnotification.PushNotification;
import com.quadanex.erci.widgets.tabbar.ScrollableTabActivity;

import org.codehaus.jackson.JsonNode;

public class MainActivity extends ScrollableTabActivity implements IWebServiceCallback {

	// The fragment currently shown. 
	WebServiceFragment currentFragment;
	// Push notification helper, also gives access to the preferences
	PushNotification pushNotification;

	/**
	 * The same object is re-added on every switch to its screen, which is what lets onBackPressed
	 * and checkIntent compare currentFragment against these fields with ==.
	 */
	WebServiceFragment home = new Home();
	WebServiceFragment news = new News();
	WebServiceFragment newsDetail = new NewsDetail();
	WebServiceFragment liveticker = new Liveticker();
	WebServiceFragment schedule = new Schedule();
	WebServiceFragment standings = new Standings();
	WebServiceFragment statistics = new Statistics();
	WebServiceFragment playoffs = new Playoffs();
	WebServiceFragment team = new Team();
	WebServiceFragment teamDetail = new TeamDetail();
	WebServiceFragment videos = new Videos();
	WebViewFragment website = new Website();
	WebViewFragment impressum = new Impressum();
	WebViewFragment datenschutz = new Datenschutz();

	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	String[] title;
	String[] subtitle;
	int[] icon;
	
	MenuListAdapter mMenuAdapter;

	ImageView splash;
	
	/**
	 * Delay in milliseconds between onCreate and the start of the splash slide-out.
	 */
	private static final long SPLASHTIME = 3000;
	/**
	 * Only a message with this what value makes splashHandler animate the splash away.
	 */
	private static final int STOPSPLASH = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  // This has to be called BEFORE setContentView
	    requestWindowFeature(Window.FEATURE_ACTION_BAR);  // This has to be called BEFORE setContentView
	    // The action bar stays hidden while the splash covers the screen; onAnimationEnd shows it
	    // again.
	    setProgressBarIndeterminateVisibility(false);
	    getActionBar().hide();
	    
		// The layout must provide splashscreen, drawer_layout, content_frame and bottomBar, all
		// looked up later by id.
		setContentView(R.layout.drawer_main);

		// find splash screen
		splash = (ImageView) findViewById(R.id.splashscreen);
		
		// initialize tab bar
		onCreateTabBar();

		// initialize main activity
		onCreateMain();
		
		// start splash screen timeout
		Message msg = new Message();
		msg.what = STOPSPLASH;
	    // The message is delivered on the main thread after 3000 ms, normally after onResume has
	    // created pushNotification, which onAnimationEnd reads.
	    splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	    
	    // Runs after onCreateMain so that news already has newsDetail as its detail fragment when
	    // checkIntent hands it arguments.
	    checkIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent() still returns the launch intent here, so the start-fragment choice in
		// onCreateMain is not repeated; only checkIntent handles the new extras.
		checkIntent(intent);
	}

	/**
	 * Routes a notification intent: a "type" containing "ticker" (a substring match, unlike the
	 * exact test in onCreateMain) opens the ticker tab, otherwise a nested "open" bundle opens a
	 * news detail. Any missing id, type or message logs and returns before the tab changes, and
	 * any exception is logged rather than thrown.
	 */
	private void checkIntent(Intent intent) {
		try {
			if (intent.getExtras() != null && intent.getExtras().getString("type") != null) {
				  if(intent.getExtras().getString("type").contains("ticker")) {
					  // Tab index 2 is the ticker because of the addTab order in onCreateMain.
					  setCurrentTab(2);
					  // A launch that already starts in the ticker does not add it a second time.
					  if (currentFragment != liveticker) {
						  replaceFragment(liveticker);
					  }
				  } else if (intent.getExtras().getBundle("open") != null) {
					  // open detailed view in Nachrichten 
					  Bundle newBundle = intent.getExtras().getBundle("open");
					  Bundle args = new Bundle();

					  //Check for required data
					  if (newBundle.get("id") == null) {
						  Log.e("MainActivity", "missing id in bundle: " + intent.getExtras().toString());
						  return;
					  } 
					  // get returns an Object, so toString accepts an id sent as a number or as
					  // text.
					  args.putString("id", newBundle.get("id").toString());
					  
					  if (newBundle.get("type") == null) {
						  Log.e("MainActivity", "missing type in bundle: " + intent.getExtras().toString());
						  return;
					  } 
					  args.putString("type", newBundle.get("type").toString());
					  
					  if (intent.getExtras().get("message") == null) {
						  Log.e("MainActivity", "missing message in bundle: " + intent.getExtras().toString());
						  return;
					  } 
					  // The top-level message text becomes the detail screen's title.
					  args.putString("title", intent.getExtras().get("message").toString());
					  
					  setCurrentTab(1);
					  
					  Log.i("MainActivity", "Arguments: " + args.toString());

					  // Two back-stack entries are pushed, news then newsDetail, so back from the
					  // detail lands on the news list; the arguments are set between the two
					  // pushes via news, whose detail fragment is newsDetail.
					  replaceFragment(news);
					  news.setDetailFragmentArguments(args);
					  replaceFragment(newsDetail);
				  }
			}
		} catch (Exception e) {
			Log.e("MainActivity", e.getMessage(), e);
		}
	}

	private void onCreateMain() {
		// enable the home button in the action bar
		getActionBar().setHomeButtonEnabled(true);

		// news, home and schedule share the one newsDetail object; team has its own teamDetail.
		news.setDetailFragment(newsDetail);
		home.setDetailFragment(newsDetail);
		schedule.setDetailFragment(newsDetail);
		team.setDetailFragment(teamDetail);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// disable sliding menu
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		//set stating fragment
		try {
			
			Bundle mainBundle = getIntent().getExtras();
			// A "ticker" launch starts directly in the ticker; a "news" or "gamereport" launch
			// carrying an id starts in the detail view; everything else starts at home. None of
			// these adds a back-stack entry, so back from the first screen leaves the activity.
			if (mainBundle != null &&"ticker".equals(mainBundle.getString("type"))) {
				// start in ticker and not in home fragement
				selectItem(2, false);
			} else if (mainBundle != null && 
					("news".equals(mainBundle.getString("type")) ||"gamereport".equals(mainBundle.getString("type"))) &&
					 mainBundle.containsKey("id")) {
				//start in newsDetail
				Bundle args = new Bundle();
				if (mainBundle.containsKey("message"))
					args.putString("title", mainBundle.getString("message"));
				args.putString("type", mainBundle.getString("type"));
				// Concatenation with "" turns an id of any type into text.
				args.putString("id", mainBundle.get("id") + "");
				
				Bundle existingBundle = newsDetail.getArguments();
				// The platform refuses setArguments once a fragment is active, so an existing
				// bundle is updated in place instead of being replaced.
				if (existingBundle == null) {
					newsDetail.setArguments(args);
				} else {
					existingBundle.putAll(args);
				}
				replaceFragment(newsDetail, false);
			} else {
				selectItem(0,false);
			}
		} catch (Exception e){
			// load the home fragment if anything went wrong
			selectItem(0,false);
		}

		// Tab taps reach selectItem with addToBackStack true, so each tab switch can be undone
		// with back.
		setDelegate(new SliderBarActivityDelegateImpl());
		
		Intent intent = new Intent(this, MainActivity.class);
		
		// Tabs must be added in the order of selectItem's cases: 0 home, 1 news, 2 liveticker
		// through 11 datenschutz; reordering one list without the other opens the wrong screen.
		addTab(getResources().getString(R.string.home), R.drawable.home,
				0, 1, intent);
		addTab(getResources().getString(R.string.news), R.drawable.news,
				0, 1, intent);
		addTab(getResources().getString(R.string.liveticker), R.drawable.pantherkopf,
				0, 1, intent);
		addTab(getResources().getString(R.string.videos), R.drawable.videos,
				0, 1, intent);
		addTab(getResources().getString(R.string.schedule), R.drawable.schedule,
				0, 1, intent);
		addTab(getResources().getString(R.string.playoffs), R.drawable.playoffs,
				0, 1, intent);
		addTab(getResources().getString(R.string.standings), R.drawable.del,
				0, 1, intent);
		addTab(getResources().getString(R.string.statistics), R.drawable.statistics,
				0, 1, intent);
		addTab(getResources().getString(R.string.team), R.drawable.team,
				0, 1, intent);
		addTab(getResources().getString(R.string.website), R.drawable.pantherkopf,
				0, 1, intent);
		addTab(getResources().getString(R.string.impressum), R.drawable.impressum,
				0, 1, intent);
		addTab(getResources().getString(R.string.datenschutz), R.drawable.impressum,
				0, 1, intent);

		commit();

		// Popping the back stack changes the visible fragment without going through selectItem or
		// replaceFragment, so the field is reloaded from the content frame after every back-stack
		// change.
		getFragmentManager().addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager manager = getFragmentManager();
				if (manager != null) {
					currentFragment = (WebServiceFragment) manager.findFragmentById(R.id.content_frame);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// pushNotification is first assigned here; the settings dialog and the splash's
		// onAnimationEnd both depend on it, so they must not run before onResume.
		pushNotification = new PushNotification(getApplicationContext());
		
		String regid = pushNotification.getRegistrationId();

		// An empty registration id means the device is not registered yet, so background
		// registration is started and nothing is sent to the web service.
		if (regid.length() > 0) {
			SharedPreferences prefs = pushNotification.getGCMPreferences();
			
			// Missing keys get defaults (tore 1, strafen 0, news 1), the same fallbacks used by
			// every getInt on these keys, so an unwritten key reads identically everywhere.
			if (!prefs.contains("push_ticker_tore") || !prefs.contains("push_ticker_strafen") || !prefs.contains("push_news")) {
				Editor editor = prefs.edit();
				if (!prefs.contains("push_ticker_tore"))
					editor.putInt("push_ticker_tore", 1);
				
				if (!prefs.contains("push_ticker_strafen"))
					editor.putInt("push_ticker_strafen", 0);
				
				if (!prefs.contains("push_news"))
					editor.putInt("push_news", 1);

				editor.commit();
			}
				
			// Sent on every resume, which also delivers settings toggled in a dialog that was
			// closed without pressing OK.
			WebService.registerPushNotification(this, regid, pushNotification.getUniqueDeviceID(), 
					prefs.getInt("push_ticker_tore",1), prefs.getInt("push_ticker_strafen",0), prefs.getInt("push_news",1));
		} else {
			pushNotification.registerBackground();
		}
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	// listener for screen orientation change
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// On the three web-view screens, back first walks the page history; only when no page is
		// left does it pop the fragment or leave the activity.
		if (currentFragment == website || currentFragment == impressum || currentFragment == datenschutz) {
			WebViewFragment fragment = (WebViewFragment) currentFragment;
			if (fragment.getWebView().canGoBack()) {
				fragment.getWebView().goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		MenuItem refreshButton = menu.findItem(R.id.menu_refresh);

		// Every fragment receives the same refresh MenuItem from this menu.
		home.setRefresh(refreshButton);
		news.setRefresh(refreshButton);
		newsDetail.setRefresh(refreshButton);
		liveticker.setRefresh(refreshButton);
		schedule.setRefresh(refreshButton);
		standings.setRefresh(refreshButton);
		statistics.setRefresh(refreshButton);
		playoffs.setRefresh(refreshButton);
		team.setRefresh(refreshButton);
		teamDetail.setRefresh(refreshButton);
		videos.setRefresh(refreshButton);
		website.setRefresh(refreshButton);
		impressum.setRefresh(refreshButton);
		datenschutz.setRefresh(refreshButton);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// update data 
			if (currentFragment != null) {
				// Refresh is ignored while no screen has been set.
				currentFragment.refresh();
			}
		} else if (item.getItemId() == R.id.menu_preferences) {	
			// show preferences
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.settings));
			String[] items = new String[] {
					getString(R.string.push_notification_news),
					getString(R.string.push_notification_ticker_tore),
					getString(R.string.push_notification_ticker_strafen),
					getString(R.string.torsound)
					};
			// Indexes follow items: 0 push_news, 1 push_ticker_tore, 2 push_ticker_strafen, 3
			// torsound; the first three are stored as ints 1 or 0, torsound as a boolean.
			boolean checked[] = new boolean[4];
			
			SharedPreferences preferences = pushNotification.getGCMPreferences();			
			if (preferences.getInt("push_news", 1) == 1) {
				checked[0] = true;
			} else {
				checked[0] = false;
			}
			if (preferences.getInt("push_ticker_tore", 1) == 1) {
				checked[1] = true;
			} else {
				checked[1] = false;
			}
			if (preferences.getInt("push_ticker_strafen", 0) == 1) {
				checked[2] = true;
			} else {
				checked[2] = false;
			}
			if (preferences.getBoolean("torsound", true)) {
				checked[3] = true;
			} else {
				checked[3] = false;
			}

			builder.setMultiChoiceItems(items, checked, new OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int pos,
						boolean checked) {

					SharedPreferences preferences = pushNotification.getGCMPreferences();
					Editor editor = preferences.edit();
					
					// Each toggle is committed immediately; the server only learns of it when OK
					// is pressed or on the next onResume.
					if(checked)
					{
						if (pos == 0) {
							editor.putInt("push_news", 1);
						} else if (pos == 1) {
							editor.putInt("push_ticker_tore",  1);
						} else if (pos == 2) {
							editor.putInt("push_ticker_strafen", 1);
						} else if (pos == 3) {
							editor.putBoolean("torsound",  true);
						}
					}
					else
					{
						if (pos == 0) {
							editor.putInt("push_news", 0);
						} else if (pos == 1) {
							editor.putInt("push_ticker_tore", 0);
						} else if (pos == 2) {
							editor.putInt("push_ticker_strafen", 0);
						} else if (pos == 3) {
							editor.putBoolean("torsound",  false);
						}
					}
					editor.commit();
				}
			});
			
			builder.setPositiveButton(R.string.OK, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String regid = pushNotification.getRegistrationId();

					// Without a registration id the changes stay in the local preferences only.
					if (regid.length() > 0) {
						SharedPreferences prefs = pushNotification.getGCMPreferences();
						
						WebService.registerPushNotification(MainActivity.this, regid, pushNotification.getUniqueDeviceID(), 
								prefs.getInt("push_ticker_tore",1), prefs.getInt("push_ticker_strafen",0), prefs.getInt("push_news",1));
					}
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();	
		} else {
			// Any other item, such as the action bar home button enabled in onCreateMain, steps
			// back one back-stack entry.
			getFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps a tab index to its fragment in the addTab order. An index outside 0 to 11 leaves
	 * currentFragment unchanged and commits an empty transaction. currentFragment is set before
	 * commit, which runs the replacement later.
	 */
	private void selectItem(int position, boolean addToBackStack) {
		try {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			
			switch (position) {
			case 0:
				// load home fragment
				currentFragment = home;
				trans.replace(R.id.content_frame, home);
				break;
			case 1:
				// load news
				currentFragment = news;
				trans.replace(R.id.content_frame, news);
				break;
			case 2:
				// load liveticker
				currentFragment = liveticker;
				trans.replace(R.id.content_frame, liveticker);
				break;
			case 3:
				// load videos
				currentFragment = videos;
				trans.replace(R.id.content_frame, videos);
				break;
			case 4:
				// load schedule
				currentFragment = schedule;
				trans.replace(R.id.content_frame, schedule);
				break;
			case 5:
				// load playoffs
				currentFragment = playoffs;
				trans.replace(R.id.content_frame, playoffs);
				break;
			case 6:
				// load standings
				currentFragment = standings;
				trans.replace(R.id.content_frame, standings);
				break;
			case 7:
				// load statistics
				currentFragment = statistics;
				trans.replace(R.id.content_frame, statistics);
				break;
			case 8:
				// load team
				currentFragment = team;
				trans.replace(R.id.content_frame, team);
				break;
			case 9:
				// load website
				currentFragment = website;
				trans.replace(R.id.content_frame, website);
				break;
			case 10:
				// load impressum
				currentFragment = impressum;
				trans.replace(R.id.content_frame, impressum);
				break;
			case 11:
				// load datenschutz
				currentFragment = datenschutz;
				trans.replace(R.id.content_frame, datenschutz);
				break;
			}
			if(addToBackStack) {
				trans.addToBackStack(null);
			}
			trans.commit();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Fehler: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callers outside selectItem, such as the list screens opening detail views, get a back-stack
	 * entry by default.
	 */
	public void replaceFragment(WebServiceFragment fragment) {
		replaceFragment(fragment, true);
	}
	
	public void replaceFragment(WebServiceFragment fragment, boolean addToBackStack) {
		// A null fragment is ignored, leaving the current screen and currentFragment as they were.
		if (fragment != null) {
			try {
				currentFragment = fragment;
				
				FragmentManager manager = getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.replace(R.id.content_frame, currentFragment);
				if(addToBackStack) {
					trans.addToBackStack(null);
				}
				trans.commit();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Fehler: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void requestFailed(String errorMessage) {
	}

	@Override
	public void requestFinished(JsonNode jsonNode, boolean fromCache) {
	}

	private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {

		@Override
		protected void onTabChanged(int index) {
			MainActivity.this.selectItem(index, true);
		}

	}

	/**
	 * Created as a field on the main thread, so messages are handled there and can touch views.
	 */
	private final Handler splashHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == STOPSPLASH) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				// Both x values are equal, so the splash moves only upward: from its top offset to
				// minus the screen height, e.g. 0 to -1920 on a 1920-pixel-tall display, which
				// puts it fully above the screen after 750 ms.
				TranslateAnimation animation = new TranslateAnimation(
						splash.getLeft(), splash.getLeft(), splash.getTop(), -displaymetrics.heightPixels);
				animation.setDuration(750);
				animation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {

				    }
				    @Override
				    public void onAnimationRepeat(Animation animation) {

				    }
				    @Override
				    public void onAnimationEnd(Animation animation) {
				        ActionBar actionBar = getActionBar();
						actionBar.show();
				        splash.setVisibility(View.GONE);
				        
						SharedPreferences preferences = pushNotification.getGCMPreferences();
						if (preferences.getBoolean("show_nav_hint", true)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle("Hinweis zur Navigation");
							builder.setMessage("Bitte in der Navigationsleiste unten nach rechts scrollen, um die weiteren Navigationspunkte sehen zu können.");
							builder.setPositiveButton(R.string.OK, new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only OK stores show_nav_hint as false; a hint closed any
									// other way appears again after the next splash.
									pushNotification.getGCMPreferences().edit().putBoolean("show_nav_hint", false).commit();    
									dialog.dismiss();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
				    }
				});
				
				// Show content
				findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
				findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);

				splash.startAnimation(animation);  
			}
			super.handleMessage(msg);
		}
	};
	
	
}
