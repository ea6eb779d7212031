/*
 * Lists the artist's events from the shared static bio. Each jsoEvents entry becomes one
 * ConcertItem with a title, a link, "venue - date" subtext and a picture. Tapping a row opens its
 * link in WebViewActivity. The "no data" label is hidden once at least one row exists.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.adapters.ArtistConcertAdapter;
import com.be.commotion.util.ArtistBio;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailSongActivityConcerts extends Fragment {
    public static ArtistBio bio;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View vFragment = null;

        if (container == null) {
            return null;
        }
        vFragment = inflater.inflate(R.layout.tab_fragment_artist_concerts, container, false);

        if (bio != null) {
            ListView lvData = (ListView)vFragment.findViewById(R.id.lvConcerts);
            // The adapter is final so the click listener below can look up the tapped row by
            // position.
            final ArtistConcertAdapter adapter = new ArtistConcertAdapter(getActivity());
            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ArtistConcertAdapter.ConcertItem concert = adapter.getItem(i);
                    if (concert != null) {
                        /* Open the event link in the in-app web view */
                        Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
                        webIntent.putExtra(WebViewActivity.EXTRA_URL, concert.eventUrl);
                        getActivity().startActivity(webIntent);
                    }
                }
            });

            if (bio.jsoEvents != null) {
                for (int i = 0; i < bio.jsoEvents.length(); i++) {
                    ArtistConcertAdapter.ConcertItem concert = new ArtistConcertAdapter.ConcertItem();

                    // optJSONObject returns null for a non-object entry, which then adds an
                    // empty row.
                    JSONObject jsoEvent = bio.jsoEvents.optJSONObject(i);
                    if (jsoEvent != null) {
                        // optString returns an empty string for a missing key, so absent fields
                        // give blank text instead of throwing.
                        concert.title = jsoEvent.optString("title");
                        concert.eventUrl = jsoEvent.optString("url");
                        JSONObject jsoVenue = jsoEvent.optJSONObject("venue");
                        if (jsoVenue != null) {
                            String venueName = jsoVenue.optString("name");
                            // Fills the placeholders one after the other; for example, venue
                            // "Arena" and startDate "Sat" give "Arena - Sat".
                            concert.subText = "{name} - {date}".replace("{name}", venueName).replace("{date}", jsoEvent.optString("startDate"));
                            JSONArray jsaImages = jsoEvent.optJSONArray("image");
                            if (jsaImages != null && jsaImages.length() > 0) {
                                // The first image's "#text" is the default URL. The loop below
                                // replaces it with the first entry whose size is "large", if there
                                // is one.
                                JSONObject jsoImages = jsaImages.optJSONObject(0);
                                concert.imageUrl = jsoImages.optString("#text");
                                for (int m = 0; m < jsaImages.length(); m++) {
                                    jsoImages = jsaImages.optJSONObject(m);
                                    if (jsoImages != null && jsoImages.optString("size").equals("large")) {
                                        concert.imageUrl = jsoImages.optString("#text");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    adapter.add(concert);
                }
            }

            lvData.setAdapter(adapter);

            /* Hide 'No Data' text if there is data present */
            if (adapter.getCount() > 0) {
                TextView tvNoData = (TextView)vFragment.findViewById(R.id.tvNoData);
                tvNoData.setVisibility(View.GONE);
            }
        }

        return vFragment;
    }
}
