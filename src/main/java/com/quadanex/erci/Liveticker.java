/*
 * Shows a live match ticker as one list under a scoreboard header, filled from a web service
 * result that display() splits into five item lists: ticker entries, goals, penalties, lineups and
 * radio streams. Two segmented subnavs choose which list the list view shows, and display() makes
 * visible the one with a radio tab only when the result carries radio data. A timer asks for an
 * automatic refresh every 30 seconds while the fragment is visible, manual refreshes are limited
 * to one per 15 seconds, and a horn plays when a goal count rises. Clicking a radio row starts or
 * stops an MP3 stream through the inner player, which keeps that row's play, stop and loading
 * views in step.
 */
package com.quadanex.erci;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanex.erci.adapters.ActionItem;
import com.quadanex.erci.adapters.ActionItemListAdapter;
import com.quadanex.erci.common.WebServiceFragment;
import com.quadanex.erci.communication.BitmapManager;
import com.quadanex.erci.communication.WebService;
import com.quadanex.erci.widgets.SegmentedRadioGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonNode;

/**
 * callWebService hands this fragment and the force flag to WebService.getTicker, and display
 * builds every list and the scoreboard from the JsonNode it is given.
 */
public class Liveticker extends WebServiceFragment {
	
	protected static final String LOG_TAG = "Liveticker";
	
	/**
	 * display() clears and refills these same list objects rather than replacing them, so the
	 * references passed to TickerView.setItems stay the current lists across refreshes.
	 */
	List<ActionItem> ticker = new ArrayList<ActionItem>();
	List<ActionItem> tore = new ArrayList<ActionItem>();
	List<ActionItem> strafen = new ArrayList<ActionItem>();
	List<ActionItem> lineups = new ArrayList<ActionItem>();
	/**
	 * Unlike the other four lists, radio is cleared on every display() call, so it is empty
	 * whenever the result has no radio array.
	 */
	List<ActionItem> radio = new ArrayList<ActionItem>();
	
	View rootView;
	/**
	 * The list view is added here, and every header view lookup, including both subnavs and the
	 * scoreboard fields, starts from this container.
	 */
	LinearLayout tickerContainer;
	/**
	 * subnav has tabs for ticker, goals, penalties and lineups; subnav_radio repeats them and adds
	 * a radio tab. The end of display() shows exactly one of them.
	 */
	SegmentedRadioGroup subnav;
	SegmentedRadioGroup subnav_radio;
	
	/**
	 * Last goal counts seen; -1 means no result has given a count yet, which keeps the horn silent
	 * on the first load.
	 */
	int tore_erc = -1;
	int tore_geg = -1;
	
	Timer timer;
	
	TickerView tickerView;
	/**
	 * Created on the first radio click and reused afterwards; it outlives view rebuilds and
	 * refreshes until onDestroy.
	 */
	MP3StreamPlayer stream;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(R.string.liveticker);

		rootView = inflater.inflate(R.layout.liveticker, container, false);
		
		tickerContainer = (LinearLayout) rootView.findViewById(R.id.ticker_container);
		
		// Add ListView
		tickerView = new TickerView(getActivity(), ticker, View.inflate(getActivity(), R.layout.liveticker_scoreboard, null));
		// Only clicks on radio rows do anything: the radio tab must be checked and the adjusted
		// position must fall inside the radio list.
		tickerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int clickedPosition,
					long id) {
				
				// ListView positions count the scoreboard header, so subtract it to index the item
				// list; clicking the header gives -1, which the check below ignores.
				int position = clickedPosition - tickerView.getHeaderViewsCount();
				
				if (R.id.liveticker_subnav_radio_radio == subnav_radio.getCheckedRadioButtonId() && radio != null && position >= 0 && radio.size() > position) {
					ActionItem item = radio.get(position);
					
					// Stream
					boolean playStream = true;
					
					// A running or buffering stream is stopped first. Clicking the row of that
					// same stream therefore only stops it, while clicking another row goes on to
					// start the new one. Example: with stream A playing, a click on A sets
					// playStream to false and a click on B sets it to true.
					if (stream != null && stream.isPlaying()){
						Log.i("Liveticker", "Stop stream");
						stream.stopStream();
						
						// Different stream?
						playStream = false;
						if (item.getTag() != null) {
							playStream = !((String) ((Object[]) item.getTag())[0]).equals(stream.getStream_url());
						}
					}
					
					if (playStream && item.getTag() != null) {
						try {
							// The tag array is built in display() as [0] stream URL, [1] play
							// view, [2] stop view, [3] loading view.
							Object[] tag = (Object[]) item.getTag();
							String stream_url = (String) tag[0];
							View play = (View) tag[1];
							View stop = (View) tag[2];
							View loading = (View) tag[3];
							
							// The play view is visible only on a row that is not playing, so a
							// click on a row that shows stop does not restart its stream.
							if (play.getVisibility() == View.VISIBLE) {
								// The first click creates the player, and its constructor starts
								// playback at once; later clicks reuse its single MediaPlayer
								// through playStream.
								if (stream == null) {
									Log.i("Liveticker", "Create stream: " + stream_url);
									stream = new MP3StreamPlayer(stream_url, play, stop, loading);
								} else {
									Log.i("Liveticker", "Play stream: " + stream_url);
									stream.playStream(stream_url, play, stop, loading);
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							// Cast errors from a malformed tag, or exceptions that escape the
							// player setup, end here with a short toast.
							Toast.makeText(getActivity(), "Fehler beim Initalisieren des Webradios.", Toast.LENGTH_SHORT).show();
						}
					}

					
				} else if (radio != null) {
					// Every other click is only logged, together with the values the check above
					// tested.
					Log.d(LOG_TAG, "Clicked: " + position + ", RadioID: " + R.id.liveticker_subnav_radio_radio + ", CheckedRadioButtonID; " + subnav_radio.getCheckedRadioButtonId() + ", Radio: " + radio + ", " + radio.size());
				}
				
			}
			
		});
		tickerContainer.addView(tickerView, FILL_WRAP);
		
		// SubNav
		subnav = (SegmentedRadioGroup) tickerContainer.findViewById(R.id.liveticker_subnav);
		// findViewById can return null here; the listener is then skipped, and display() skips its
		// subnav logic too.
		if (subnav != null) {
			subnav.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (tickerView == null) {
						return;
					}
					// A tab switch only swaps the list that is shown; the data itself changes only
					// in display().
					if (checkedId == R.id.liveticker_subnav_tore) {
						tickerView.setItems(tore);
					} else if (checkedId == R.id.liveticker_subnav_strafen) {
						tickerView.setItems(strafen);
					} else if (checkedId == R.id.liveticker_subnav_lineups) {
						tickerView.setItems(lineups);
					} else {
						tickerView.setItems(ticker);
					}
				}
				
			});
		}
		subnav_radio = (SegmentedRadioGroup) tickerContainer.findViewById(R.id.liveticker_subnav_radio);
		if (subnav_radio != null) {
			// Same mapping as subnav plus the radio tab; any other id falls back to the ticker
			// list.
			subnav_radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (tickerView == null) {
						return;
					}
					if (checkedId == R.id.liveticker_subnav_radio_tore) {
						tickerView.setItems(tore);
					} else if (checkedId == R.id.liveticker_subnav_radio_strafen) {
						tickerView.setItems(strafen);
					} else if (checkedId == R.id.liveticker_subnav_radio_lineups) {
						tickerView.setItems(lineups);
					} else if (checkedId == R.id.liveticker_subnav_radio_radio) {
						tickerView.setItems(radio);
					} else {
						tickerView.setItems(ticker);
					}
				}
				
			});
		}
		
		// First load at creation; the timer below handles the later ones.
		refreshData();
		
		timer = new Timer();
		// Fires every 30 s, starting 30 s after creation, until the view is destroyed.
		timer.schedule(new RefreshTicker(), 30000, 30000);
		
		return rootView;
	}
	
	/**
	 * Runs on the timer's own thread, so the refresh is posted to the UI thread, where views may
	 * be touched.
	 */
	private class RefreshTicker extends TimerTask {

		@Override
		public void run() {
			// While the fragment is not visible the ticks keep firing but do nothing.
			if (!isVisible()) {
				return;
			}
			
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					autoRefresh();
				}
				
			});
			
		}
		
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A cancelled java.util.Timer accepts no more tasks, so the field is cleared, and the next
		// onCreateView makes a new one.
		if (hidden && timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each onCreateView starts a new timer, so the one of the old view ends here.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A stream plays on while other screens are shown; it ends with the fragment.
		if (stream != null) {
			stream.mediaPlayer.release();
			stream = null;
		}
	}

	@Override
	public void refresh() {
		// lastRefreshDate is an inherited field. Example: refreshing 10 s after the last refresh
		// gives a difference of 10000, which is below 15000, so only the toast shows; after 20 s
		// the superclass refresh runs. A negative difference, from a clock set back, also passes
		// on to the superclass.
		if (this.lastRefreshDate != null && (new Date().getTime() - this.lastRefreshDate.getTime() >= 0 && new Date().getTime() - this.lastRefreshDate.getTime() < 15000)) {
			Toast.makeText(getActivity(), "Du kannst maximal nur alle 15 Sekunden aktualisieren. Der Ticker l\u00e4dt sich automatisch alle 30 Sekunden neu.", Toast.LENGTH_SHORT).show();
		} else {
			super.refresh();
		}
	}

	@Override
	protected void callWebService(boolean force) {
		WebService.getTicker(this, force);
	}

	@Override
	protected void display(JsonNode result) {
		// Ticker
		if (result.get("ticker") != null && result.get("ticker").isArray()) {
			ticker.clear();
			
			for (JsonNode jsonNode : result.get("ticker")) {
				// Each group needs a title field and each entry needs title and text fields,
				// because get returns null for a missing field and the chained getTextValue calls
				// need a node.
				String title = jsonNode.get("title").getTextValue();
				
				ticker.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				ticker.add(new ActionItem(title, ActionItem.TYPE.SECTION_TITLE));
				ticker.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				
				if (jsonNode.get("data") != null && jsonNode.get("data").isArray()) {
					// Add all the tickers
					for (JsonNode node : jsonNode.get("data")) {
						ticker.add(new ActionItem(node.get("title").getTextValue(), node.get("text").getTextValue()));
					}
				}
				
			}
		}
		
		// The torsound setting is read from the private preferences file named after MainActivity,
		// and the horn plays when the setting is absent.
		SharedPreferences prefs = getActivity().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		boolean playSound = prefs.getBoolean("torsound", true);
		
		// Hörner?
		if (result.get("tore_erc") != null && result.get("tore_erc").getIntValue() > tore_erc && tore_erc > -1 && tore_erc >= tore_geg && playSound) {
			// Hupe
			MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.torerc);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The completion listener releases each horn player when its sound ends, so no field
			// has to keep it.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Release MediaPlayer
			           mp.release();
				}
			});
			
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mp.start();
		} else if (result.get("tore_geg") != null && result.get("tore_geg").getIntValue() > tore_geg && tore_geg > -1 && playSound) {
			// Hupe
			MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.tor);
			// This branch is reached whenever the first check fails; it plays the other sound only
			// if the opponent count rose above a stored one, with no comparison of scores.
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Release MediaPlayer
			           mp.release();
				}
			});
			
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mp.start();
		}
		
		// Merken
		if (result.get("tore_erc") != null) {
			// Stored only after the horn checks, because those compare the new counts against
			// these previous values.
			tore_erc = result.get("tore_erc").getIntValue();
		}
		if (result.get("tore_geg") != null) {
			tore_geg = result.get("tore_geg").getIntValue();
		}
		
		// Tore
		if (result.get("tore") != null && result.get("tore").isArray()) {
			// Goals use the same group layout as the ticker, but each entry takes title, subtitle
			// and image and is marked as having no action. Penalties below are built the same way.
			tore.clear();
			
			for (JsonNode jsonNode : result.get("tore")) {
				String title = jsonNode.get("title").getTextValue();
				
				tore.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				tore.add(new ActionItem(title, ActionItem.TYPE.SECTION_TITLE));
				tore.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				
				if (jsonNode.get("data") != null && jsonNode.get("data").isArray()) {
					// Add all the goals
					for (JsonNode node : jsonNode.get("data")) {
						ActionItem item = new ActionItem(node.get("title").getTextValue(), node.get("subtitle").getTextValue(), node.get("image").getTextValue());
						item.setHasAction(false);
						tore.add(item);
					}
				}
				
			}
		}
		
		// Strafen
		if (result.get("strafen") != null && result.get("strafen").isArray()) {
			strafen.clear();
			
			for (JsonNode jsonNode : result.get("strafen")) {
				String title = jsonNode.get("title").getTextValue();
				
				strafen.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				strafen.add(new ActionItem(title, ActionItem.TYPE.SECTION_TITLE));
				strafen.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				
				if (jsonNode.get("data") != null && jsonNode.get("data").isArray()) {
					// Add all the penalties
					for (JsonNode node : jsonNode.get("data")) {
						ActionItem item = new ActionItem(node.get("title").getTextValue(), node.get("subtitle").getTextValue(), node.get("image").getTextValue());
						item.setHasAction(false);
						strafen.add(item);
					}
				}
				
			}
		}
		
		// Lineups
		if (result.get("lineups") != null && result.get("lineups").isArray()) {
			lineups.clear();
			
			for (JsonNode jsonNode : result.get("lineups")) {
				String title = jsonNode.get("title").getTextValue();
				
				lineups.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				lineups.add(new ActionItem(title, ActionItem.TYPE.SECTION_TITLE));
				lineups.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
				
				if (jsonNode.get("data") != null && jsonNode.get("data").isArray()) {
					// Add all the players
					for (JsonNode node : jsonNode.get("data")) {
						// Lineup entries are bare strings, and each becomes a plain title row.
						lineups.add(new ActionItem(node.getTextValue(), ActionItem.TYPE.TITLE));
					}
				}
				
			}
		}
		
		// Cleared before the check, so a result without radio data also removes the old stream
		// rows.
		radio.clear();
		
		// Radio
		boolean showRadio = false;
		// showRadio depends only on a non-empty radio array, even if none of its groups yields a
		// stream row.
		if (result.get("radio") != null && result.get("radio").isArray() && result.get("radio").size() > 0) {
			showRadio = true;
			
			for (JsonNode jsonNode : result.get("radio")) {
				
				// A group without a data array adds nothing, not even its leading separator.
				if (jsonNode.get("data") != null && jsonNode.get("data").isArray()) {
					
					radio.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
					// The section title and its closing separator are added only for a non-empty
					// title.
					if (jsonNode.get("title") != null && jsonNode.get("title").getTextValue() != null && jsonNode.get("title").getTextValue().length() > 0) {
						radio.add(new ActionItem(jsonNode.get("title").getTextValue(), ActionItem.TYPE.SECTION_TITLE));
						radio.add(new ActionItem(null, ActionItem.TYPE.SEPARATOR));
					}
					
					// Add all the streams
					for (JsonNode node : jsonNode.get("data")) {
						// Empty stream strings and non-text nodes, whose text value is null, are
						// skipped.
						if (node == null || node.getTextValue() == null || node.getTextValue().length() <= 0) {
							continue;
						}
						// This local shadows the player field, which is why the player is reached
						// as this.stream below.
						String stream = node.getTextValue();

						// New views are built on each display(), so every refresh gives each row
						// new control objects.
						ImageView stop = new ImageView(getActivity());
						stop.setImageResource(R.drawable.icon_stop);
						
						ImageView play = new ImageView(getActivity());
						play.setImageResource(R.drawable.icon_play);
						
						// Only the row of the stream that plays shows stop.
						if (this.stream != null && this.stream.isPlaying() && stream.equals(this.stream.getStream_url())) {
							play.setVisibility(View.GONE);
							stop.setVisibility(View.VISIBLE);
						} else {
							play.setVisibility(View.VISIBLE);
							stop.setVisibility(View.GONE);
						}
						
						TextView loading = new TextView(getActivity());
						loading.setText(R.string.stream_loading);
						loading.setTextSize(20f);
						loading.setVisibility(View.GONE);
						
						// The player takes over the new views of its row, so their buttons follow
						// the stream after a refresh.
						if (stop.getVisibility() == View.VISIBLE) {
							this.stream.play = play;
							this.stream.stop = stop;
							this.stream.loading = loading;
						}
						
						// Play, stop and loading sit side by side in one padded row, and their
						// visibility decides which of them is seen.
						LinearLayout mediacontainer = new LinearLayout(getActivity());
						mediacontainer.setPadding(15, 15, 15, 15);
						mediacontainer.addView(play);
						mediacontainer.addView(stop);
						mediacontainer.addView(loading);
						
						ActionItem item = new ActionItem(mediacontainer);
						
						// The click handler reads this array by index, so its order must stay URL,
						// play, stop, loading.
						item.setTag(new Object[] {
							stream, play, stop, loading		
						});
						
						item.setHasAction(true);
						radio.add(item);

					}
					
				}
				
			}
			
		}
		
		// Match data
		if (tickerContainer != null) {
			// The scoreboard views are looked up by id on each call, and the result must carry
			// teamtitle, gametitle, score, period, periodScore, hlogo and glogo as text fields.
			TextView teamtitle = (TextView) tickerContainer.findViewById(R.id.ticker_teamtitle);
			TextView gametitle = (TextView) tickerContainer.findViewById(R.id.ticker_gametitle);
			ImageView hlogo = (ImageView) tickerContainer.findViewById(R.id.ticker_hlogo);
			ImageView glogo = (ImageView) tickerContainer.findViewById(R.id.ticker_glogo);
			TextView score = (TextView) tickerContainer.findViewById(R.id.ticker_score);
			TextView period = (TextView) tickerContainer.findViewById(R.id.ticker_period);
			TextView periodScore = (TextView) tickerContainer.findViewById(R.id.ticker_periodScore);
			
			teamtitle.setText(result.get("teamtitle").getTextValue());
			gametitle.setText(result.get("gametitle").getTextValue());
			score.setText(result.get("score").getTextValue());
			period.setText(result.get("period").getTextValue());
			periodScore.setText(result.get("periodScore").getTextValue());
			
			// Logos
			BitmapManager.loadBitmap(result.get("hlogo").getTextValue(), hlogo, true);
			BitmapManager.loadBitmap(result.get("glogo").getTextValue(), glogo, true);
		}
		
		// Only the subnav shown below decides; the hidden one may still hold an older check.
		List<ActionItem> items = ticker;
		if (subnav != null && subnav_radio != null) {
			// Only the visible subnav counts. Example: with showRadio true and the radio subnav on
			// its goals tab, items becomes tore; with its radio tab checked it becomes radio; if
			// no tab matches, it stays ticker.
			if ((!showRadio && subnav.getCheckedRadioButtonId() == R.id.liveticker_subnav_tore) || (showRadio && subnav_radio.getCheckedRadioButtonId() == R.id.liveticker_subnav_radio_tore)) {
				items = tore;
			} else if ((!showRadio && subnav.getCheckedRadioButtonId() == R.id.liveticker_subnav_strafen) || (showRadio && subnav_radio.getCheckedRadioButtonId() == R.id.liveticker_subnav_radio_strafen)) {
				items = strafen;
			} else if ((!showRadio && subnav.getCheckedRadioButtonId() == R.id.liveticker_subnav_lineups) || (showRadio && subnav_radio.getCheckedRadioButtonId() == R.id.liveticker_subnav_radio_lineups)) {
				items = lineups;
			} else if (showRadio && subnav_radio.getCheckedRadioButtonId() == R.id.liveticker_subnav_radio_radio) {
				items = radio;
			}
		}
		tickerView.setItems(items);
		
		// Switch subnavs
		if (subnav != null && subnav_radio != null) {
			// Done after setItems, and the list chosen above already follows the subnav that is
			// made visible here.
			if (showRadio) {
				subnav.setVisibility(View.GONE);
				subnav_radio.setVisibility(View.VISIBLE);
			} else {
				subnav.setVisibility(View.VISIBLE);
				subnav_radio.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * ListView with the scoreboard as its header and one adapter for its whole life; setItems
	 * gives that adapter another list instead of creating a new adapter.
	 */
	private class TickerView extends ListView {

		private final ActionItemListAdapter listAdapter;

		public TickerView(Activity activity, List<ActionItem> items, View headerView) {
			super(activity);
			// The header is added before setAdapter, which ListView on API levels below 19
			// requires.
			this.addHeaderView(headerView);
			listAdapter = new ActionItemListAdapter(activity, items);
			this.setLayoutParams(FILL_WRAP);
			this.setAdapter(listAdapter);
		}

		public void setItems(List<ActionItem> items) {
			listAdapter.setItems(items);
		}

	}
	
	/**
	 * Wraps one MediaPlayer for all streams and moves the current row's views through their
	 * states: playMp3 shows stop and loading and prepares asynchronously, onPrepared starts
	 * playback and hides loading, and stopStream and onCompletion bring back play. onError reaches
	 * onCompletion through its false return.
	 */
	private class MP3StreamPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
		String stream_url;
		View play;
		View stop;
		View loading;
		MediaPlayer mediaPlayer = new MediaPlayer();
		/**
		 * True from prepareAsync until onPrepared, stopStream or onCompletion; during that time
		 * MediaPlayer.isPlaying still returns false.
		 */
		boolean buffering = false;

		public MP3StreamPlayer(String url, View play, View stop, View loading) {
			this.stream_url = url;
			this.play = play;
			this.stop = stop;
			this.loading = loading;
			playMp3();
		}
		
		/**
		 * Does the same as the constructor, but on the existing MediaPlayer, which playMp3 resets
		 * first.
		 */
		public void playStream(String url, View play, View stop, View loading) {
			this.stream_url = url;
			this.play = play;
			this.stop = stop;
			this.loading = loading;
			playMp3();
		}
		
		public String getStream_url() {
			return stream_url;
		}

		   public void stopStream() {
			   if (mediaPlayer.isPlaying()) {
				   mediaPlayer.stop();
			   }
			   // reset puts the player back into its idle state, the only state in which playMp3
			   // may set a new data source.
			   mediaPlayer.reset();
			   buffering = false;
			   // Switch buttons
		       play.setVisibility(View.VISIBLE);
		       stop.setVisibility(View.GONE);
		       loading.setVisibility(View.GONE);
		       hideLoading();
		   }
		   
		   public boolean isPlaying() {
			   // Counts buffering as playing, so a click during loading stops the stream instead
			   // of starting it a second time.
			   if (buffering) return true;
			   return mediaPlayer.isPlaying();
		   }
		 
		   @Override
		   public void onBufferingUpdate(MediaPlayer mp, int percent) {
		   }
		 
		   @Override
		   public void onPrepared(MediaPlayer mp) {
			  buffering = false;
		      // Starts only if the player is not already running, then moves the row from loading
		      // to stop.
		      if (!mediaPlayer.isPlaying()) {
		         mediaPlayer.start();
		         loading.setVisibility(View.GONE);
		         play.setVisibility(View.GONE);
		         stop.setVisibility(View.VISIBLE);
		         hideLoading();
		      }
		   }
		 
		@Override
		public void onCompletion(MediaPlayer player) {
			buffering = false;
			// The reset leaves the player idle and ready for the next playMp3.
			player.reset();
			
			// Switch buttons
	        play.setVisibility(View.VISIBLE);
	        stop.setVisibility(View.GONE);
	        loading.setVisibility(View.GONE);
	        hideLoading();
		}
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The dialog uses the fragment's activity. Returning false makes MediaPlayer call
			// onCompletion, which resets the player and brings back the play button.
			AlertDialog.Builder builder = new AlertDialog.Builder(Liveticker.this.getActivity());
			builder.setTitle("Fehler")
			.setMessage("Das Webradio steht derzeit nicht zur Verf\u00fcgung. Bitte versuchen Sie es in K\u00fcrze noch einmal.")
			.setCancelable(false)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog errorAlert = builder.create();
			errorAlert.show();
			
			return false;
		}
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Returning false leaves every info event unhandled.
			return false;
		}
		 
		   private void playMp3() {
		      // The reset comes first because setDataSource is allowed only in the idle state it
		      // produces.
		      mediaPlayer.reset();
		      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		      
		      // Switch buttons
		      play.setVisibility(View.GONE);
		      stop.setVisibility(View.VISIBLE);
		      showLoading();
		 
		      try {
		         mediaPlayer.setDataSource(stream_url);
		         mediaPlayer.setOnPreparedListener(this);
		         mediaPlayer.setOnErrorListener(this);
		         mediaPlayer.setOnCompletionListener(this);
		         mediaPlayer.setOnInfoListener(this);
		         buffering = true;
		         // The loading text shows until onPrepared.
		         loading.setVisibility(View.VISIBLE);
		         mediaPlayer.prepareAsync();
		      } catch (IllegalArgumentException e) {
		         // The four handlers do the same thing: they log the exception and put the row
		         // back to show play.
		         e.printStackTrace();
		         
		         // Switch buttons
		         play.setVisibility(View.VISIBLE);
		         stop.setVisibility(View.GONE);
		         hideLoading();
		      } catch (SecurityException e) {
		         e.printStackTrace();
		         
		         // Switch buttons
		         play.setVisibility(View.VISIBLE);
		         stop.setVisibility(View.GONE);
		         hideLoading();
		      } catch (IllegalStateException e) {
		         e.printStackTrace();
		         
		         // Switch buttons
		         play.setVisibility(View.VISIBLE);
		         stop.setVisibility(View.GONE);
		         hideLoading();
		      } catch (IOException e) {
		         e.printStackTrace();
		         
		         // Switch buttons
		         play.setVisibility(View.VISIBLE);
		         stop.setVisibility(View.GONE);
		         hideLoading();
		      }
		   }
		   
	}
	
}
