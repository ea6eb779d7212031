/*
 * Shows one song's detail screen: album art, artist, title, an eleven-bar vote meter with plus and
 * minus buttons, and a preview clip. The song comes from the static item, so callers must set it
 * before starting the activity. Votes go to the server through CommotionHttpClient and are
 * recorded in Settings, and the returned score redraws the meter. The artist bio is fetched
 * asynchronously and handed to three tab fragments through their static fields. Only then is the
 * TabHost built; it swaps those fragments in a single container.
 */
package com.be.commotion.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.modules.ImageCache;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.util.ArtistBio;
import com.be.commotion.util.CommotionHttpClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailSongActivity extends BaseActivity implements TabHost.OnTabChangeListener {
	public static final String TAG = "DetailSongActivity";
	/**
	 * Static hand-off that onCreate copies into mSong and displayedItem. If it is null, the screen
	 * stays blank and has no votes, bio or preview.
	 */
	public static StreamItemSong item;

	public TabHost tabHost;
	/**
	 * Maps each tab tag ("bio", "videos", "events") to its TabInfo. initTabs fills it, and
	 * onTabChanged uses it to find a tag's fragment.
	 */
	public HashMap mapTabInfo = new HashMap();
	/**
	 * The tab whose fragment is attached now, or null before the first switch. onTabChanged
	 * compares against it, so reselecting the same tab does nothing.
	 */
	public TabInfo lastTab = null;

	public ImageView albumArt;
	public TextView artistName;
	public TextView songTitle;
	/**
	 * Built by setupVoteBar in on-screen order, from the -100 bar to the +100 bar. It stays null
	 * when there is no song.
	 */
	public ArrayList<LinearLayout> voteBars;
	public ImageView plus, minus;
	public ProgressBar pbVoting;
	public FrameLayout previewButton;

	public Bundle savedInstanceState;

	private StreamItemSong mSong;
	private Settings mSettings;
	public ArtistBio bio;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_song_detail);
		setContentView(R.layout.detail_song);
		
		this.albumArt = (ImageView)findViewById(R.id.dsAlbumArt);
		this.artistName = (TextView)findViewById(R.id.dsArtistName);
		this.songTitle = (TextView)findViewById(R.id.dsSongTitle);
		this.pbVoting = (ProgressBar)findViewById(R.id.pbVoting);
		this.previewButton = (FrameLayout)findViewById(R.id.dsBtnPreview);
		
        showFavorite = true;
        showShare = false;        
        displayedItem = item;
		this.mSong = item;
		mSettings = Settings.getCommotionSettings(this);

		setTitleGraphic(R.string.title_song_detail);
		showBackButton(true);

        // The vote bars must exist before updateDisplay runs, because it iterates voteBars;
        // loadBio is asynchronous, so its order relative to them does not matter. With no song
        // the bars get no vote listeners, so the blank display stays inert.
        loadBio();
        if (mSong != null)
            setupVoteBar();
		updateDisplay();
		
        /* Setup Audio Clip Fragment and add to preview button view */
        if (mSong != null) {
            Bundle audioClipFragmentArgs = new Bundle();
            audioClipFragmentArgs.putString(AudioClipFragment.AUDIO_CLIP_MEDIA_SOURCE, mSong.songUrl);
            audioClipFragmentArgs.putBoolean(AudioClipFragment.AUDIO_CLIP_MEDIA_SOURCE_IS_LOCAL, false);
            AudioClipFragment audioClipFragment = new AudioClipFragment();
            audioClipFragment.setArguments(audioClipFragmentArgs);
            getSupportFragmentManager().beginTransaction().add(R.id.dsBtnPreview, audioClipFragment).commit();
        }
        
        showBackButton(true);
	}
	
    private void loadBio() {
        if (this.mSong != null) {
            CommotionHttpClient.getInstance(this).getArtistBio(mSong.artist, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    try {
                        // getJSONObject throws when "artist" is missing, so a malformed reply
                        // lands in the catch below and no tabs are built.
                        JSONObject jsoArtist = response.getJSONObject("artist");
                        if (jsoArtist != null) {
                            bio = new ArtistBio();
                            bio.bio = jsoArtist.getString("bio");

                            JSONArray jsaImages = jsoArtist.getJSONArray("images");
                            // Takes the first image whose size is "large". If none matches,
                            // bioImage stays unset and the bio tab gets an empty image source.
                            for (int i = 0, max = jsaImages.length(); i < max; i++) {
                                JSONObject item = jsaImages.getJSONObject(i);
                                if (item.getString("size") != null && item.get("size").equals("large")) {
                                    bio.bioImage = item.getString("#text");
                                    break;
                                }
                            }
                            
                            // optJSONArray returns null when the key is absent, and the concerts
                            // or videos tab then lists nothing.
                            bio.jsoEvents = jsoArtist.optJSONArray("events");
                            bio.jsoVideos = jsoArtist.optJSONArray("videos");

                            // Each tab fragment reads its static bio in onCreateView, so these
                            // assignments must come before initTabs creates the first fragment.
                            DetailSongActivityBio.bio = bio;
                            DetailSongActivityConcerts.bio = bio;
                            DetailSongActivityVideos.bio = bio;

                            initTabs(savedInstanceState);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed while parsing artist bio", e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Failed to retrieve artist bio from server", error.getCause());
                }
            });
        }
    }

	/**
	 * Per-tab record of tag, fragment class and creation arguments, plus the fragment once it is
	 * created or found. Keeping the fragment lets a tab switch reattach it instead of recreating
	 * it.
	 */
	private class TabInfo {
		private String tag;
		private Class clss;
		private Bundle args;
		private Fragment fragment;
		TabInfo(String tag, Class clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}
	}

	/**
	 * TabHost needs content for every tab, so this factory gives it an empty zero-size view. The
	 * real content is a fragment that onTabChanged places in R.id.realtabcontent.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String)
		 */
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	private void initTabs(Bundle savedInstanceState) {
	    // this is never null, so the check always passes; any exception during tab setup is logged
	    // and leaves the tabs unbuilt.
	    if (this != null){
	        try { 
	            tabHost = (TabHost)findViewById(android.R.id.tabhost);
	            tabHost.setup();

		     // Each TabInfo is created inside its addTab call and then registered under its tag,
		     // so mapTabInfo holds all three before the first switch.
		     TabInfo tabInfo = null; 
		     addTab(this, this.tabHost, this.tabHost.newTabSpec("bio").setIndicator(
				     getString(R.string.title_artist_bio)), (tabInfo = new TabInfo("bio", DetailSongActivityBio.class,
					     savedInstanceState)));
		     mapTabInfo.put(tabInfo.tag, tabInfo);

		     addTab(this, this.tabHost, this.tabHost.newTabSpec("videos").setIndicator(
				     getString(R.string.title_artist_bio_videos)), (tabInfo = new TabInfo("videos", DetailSongActivityVideos.class,
					     savedInstanceState)));
		     mapTabInfo.put(tabInfo.tag, tabInfo);

		     addTab(this, this.tabHost, this.tabHost.newTabSpec("events").setIndicator(
				     getString(R.string.title_artist_bio_events)), (tabInfo = new TabInfo("events", DetailSongActivityConcerts.class,
					     savedInstanceState)));
		     mapTabInfo.put(tabInfo.tag, tabInfo);

		     // Default to first tab
		     this.onTabChanged("bio");

		     // The listener is set after the tabs are added and "bio" is selected by hand, so tab
		     // events raised during setup do not reach onTabChanged.
		     tabHost.setOnTabChangedListener(this);
	        }catch (Exception e) {
	            Log.e(TAG, "Failed to build the artist tabs", e);
	        }
	    }
	}

	/**
	 * Detaches the previous tab's fragment, then shows the new one. A new tab's fragment is
	 * instantiated and added under its tag; an existing one is reattached. An unknown tag only
	 * detaches the current fragment, so nothing is shown and lastTab becomes null.
	 */
	public void onTabChanged(String tag) {
		TabInfo newTab = (TabInfo)this.mapTabInfo.get(tag);
		if (lastTab != newTab) {
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			if (lastTab != null) {
				if (lastTab.fragment != null) {
					ft.detach(lastTab.fragment);
				}
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(this,
							newTab.clss.getName(), newTab.args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}

			lastTab = newTab;
			ft.commit();
			// Runs the transaction immediately, so the new tab's view exists when this method
			// returns.
			this.getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Copies into the TabInfo any fragment the manager still holds under the same tag.
	 * onTabChanged then reattaches that fragment rather than adding a second copy.
	 */
	private void addTab(DetailSongActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();

		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state.  If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}

		tabHost.addTab(tabSpec);
	}

    /**
     * Only the home item is handled, by closing the activity. The superclass is still called, but
     * its result is dropped, so every other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean toReturn = false;
        if (item.getItemId() == android.R.id.home) {
            toReturn = true;
            finish();
        }
        return toReturn;
    }

	/**
	 * Shows the placeholder art first and replaces it only if a bitmap arrives; a null image keeps
	 * the placeholder.
	 */
	private void updateDisplay() {
		if (mSong != null) {
			String artUrl = mSong.getProcessedArtworkUrl(true);
			this.albumArt.setImageResource(R.drawable.missing_album_art);
			if (artUrl != null && !artUrl.isEmpty()) {
				ImageCache.getImageCache(this).getImage(artUrl, new ImageCache.OnImageRetrievedCallback() {
				    @Override
				    public void onImageRetrieved(@Nullable final Bitmap image) {
				        if (image != null)
				            albumArt.setImageBitmap(image);
				    }
				});
			}

			this.artistName.setText(mSong.artist);
			this.songTitle.setText(mSong.text);

			// Colours the meter from the score. A score of 50 turns the +20 and +40 bars green and
			// leaves the rest white; a score of -30 turns only the -20 bar red. The 0 bar is
			// always white.
			for (LinearLayout ll : voteBars) {
				// Each tag was set from an int, so its string form parses straight back; for
				// example, "-60" becomes -60.
				int index = Integer.parseInt(ll.getTag().toString());
				if (mSong.score > 0 && index > 0 && index <= mSong.score) {
					ll.setBackgroundResource(R.drawable.vote_bar_green);
				} else if (mSong.score < 0 && index < 0 && index >= mSong.score) {
					ll.setBackgroundResource(R.drawable.vote_bar_red);
				} else {
					ll.setBackgroundResource(R.drawable.vote_bar_white);
				}
			}
		}
	}

	/**
	 * While a vote request is pending, the bars and both buttons are hidden and a progress bar is
	 * shown, which also blocks repeat taps. hideVoteSpinner undoes this after either a reply or an
	 * error.
	 */
	private void displayVoteSpinner() {
		for (LinearLayout ll : voteBars) {
			ll.setVisibility(View.GONE);
		}
		this.minus.setVisibility(View.GONE);
		this.plus.setVisibility(View.GONE);
		this.pbVoting.setVisibility(View.VISIBLE);
	}

	private void hideVoteSpinner() {
		for (LinearLayout ll : voteBars) {
			ll.setVisibility(View.VISIBLE);
		}
		this.minus.setVisibility(View.VISIBLE);
		this.plus.setVisibility(View.VISIBLE);
		this.pbVoting.setVisibility(View.GONE);
	}

	private void setupVoteBar() {
		this.voteBars = new ArrayList<LinearLayout>();

		// A song that Settings already lists as voted only gets a toast. Otherwise the spinner
		// appears and the server's reply carries the new score.
		View.OnClickListener voteUp = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkVoteStatus()) {
					displayVoteSpinner();
					CommotionHttpClient.getInstance(getApplicationContext()).recordSongUpvote(mSong.songUuid, mSong.streamUuid, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The vote is stored before the reply is parsed, so a reply without
							// "score" still counts as voted. On a network error nothing is stored,
							// and the user can try again.
							mSettings.addVote(mSong.songUuid);
							try {
								mSong.score = response.getInt("score");
								updateDisplay();
							} catch (JSONException e) {
								Log.e(TAG, "Failed to parse upvote response from server", e);
							} finally {
								hideVoteSpinner();
								Toast.makeText(DetailSongActivity.this, "Recorded vote for song!", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Log.e(TAG, "Failed to record upvote for song", volleyError.getCause());
							hideVoteSpinner();
							Toast.makeText(DetailSongActivity.this, "Failed to record song vote.", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					Toast.makeText(DetailSongActivity.this, getText(R.string.toast_already_voted), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Same flow as voteUp, but it calls the downvote endpoint and shows its already-voted
		// toast for the long duration.
		View.OnClickListener voteDown = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkVoteStatus()) {
					displayVoteSpinner();
					CommotionHttpClient.getInstance(getApplicationContext()).recordSongDownvote(mSong.songUuid, mSong.streamUuid, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mSettings.addVote(mSong.songUuid);
							try {
								mSong.score = response.getInt("score");
								updateDisplay();
							} catch (JSONException e) {
								Log.e(TAG, "Failed to parse downvote response from server", e);
							} finally {
								hideVoteSpinner();
								Toast.makeText(DetailSongActivity.this, "Recorded vote for song!", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Log.e(TAG, "Failed to record downvote for song", volleyError.getCause());
							hideVoteSpinner();
							Toast.makeText(DetailSongActivity.this, "Failed to record song vote.", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					Toast.makeText(DetailSongActivity.this, getText(R.string.toast_already_voted), Toast.LENGTH_LONG).show();
				}
			}
		};

		// Tags run from -100 to 100 in steps of 20, one per bar, and updateDisplay compares them
		// with the score. The five negative bars and the minus button vote down; the five positive
		// bars and the plus button vote up.
		LinearLayout bar1 = (LinearLayout)findViewById(R.id.voteBar1);
		bar1.setTag(-100);
		bar1.setOnClickListener(voteDown);

		LinearLayout bar2 = (LinearLayout)findViewById(R.id.voteBar2);
		bar2.setTag(-80);
		bar2.setOnClickListener(voteDown);

		LinearLayout bar3 = (LinearLayout)findViewById(R.id.voteBar3);
		bar3.setTag(-60);
		bar3.setOnClickListener(voteDown);

		LinearLayout bar4 = (LinearLayout)findViewById(R.id.voteBar4);
		bar4.setTag(-40);
		bar4.setOnClickListener(voteDown);

		LinearLayout bar5 = (LinearLayout)findViewById(R.id.voteBar5);
		bar5.setTag(-20);
		bar5.setOnClickListener(voteDown);

		LinearLayout bar6 = (LinearLayout)findViewById(R.id.voteBar6);
		// The centre bar has no click listener, so tapping it casts no vote.
		bar6.setTag(0);

		LinearLayout bar7 = (LinearLayout)findViewById(R.id.voteBar7);
		bar7.setTag(20);
		bar7.setOnClickListener(voteUp);

		LinearLayout bar8 = (LinearLayout)findViewById(R.id.voteBar8);
		bar8.setTag(40);
		bar8.setOnClickListener(voteUp);

		LinearLayout bar9 = (LinearLayout)findViewById(R.id.voteBar9);
		bar9.setTag(60);
		bar9.setOnClickListener(voteUp);

		LinearLayout bar10 = (LinearLayout)findViewById(R.id.voteBar10);
		bar10.setTag(80);
		bar10.setOnClickListener(voteUp);

		LinearLayout bar11 = (LinearLayout)findViewById(R.id.voteBar11);
		bar11.setTag(100);
		bar11.setOnClickListener(voteUp);

		this.plus = (ImageView)findViewById(R.id.btnVotePlus);
		this.plus.setOnClickListener(voteUp);

		this.minus = (ImageView)findViewById(R.id.btnVoteMinus);
		this.minus.setOnClickListener(voteDown);

		// add Views to list
		this.voteBars.add(bar1);
		this.voteBars.add(bar2);
		this.voteBars.add(bar3);
		this.voteBars.add(bar4);
		this.voteBars.add(bar5);
		this.voteBars.add(bar6);
		this.voteBars.add(bar7);
		this.voteBars.add(bar8);
		this.voteBars.add(bar9);
		this.voteBars.add(bar10);
		this.voteBars.add(bar11);
	}

	/**
	 * True when Settings reports a vote for this song's uuid. The vote handlers store that vote
	 * through addVote after a successful reply.
	 */
	private boolean checkVoteStatus() {
		return mSettings.hasVotedFor(mSong.songUuid);
	}
}
