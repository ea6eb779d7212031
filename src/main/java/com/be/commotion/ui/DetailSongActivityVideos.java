/*
 * Lists the artist's videos from the shared static bio. Each jsoVideos entry becomes a VideoItem
 * with a title, the player's "default" URL and the "hqDefault" thumbnail. Tapping a row passes the
 * URL to whichever app handles ACTION_VIEW for it. The "no data" label is hidden once at least one
 * row exists.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.adapters.ArtistVideoAdapter;
import com.be.commotion.util.ArtistBio;

import org.json.JSONObject;

public class DetailSongActivityVideos extends Fragment {
    public static ArtistBio bio;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View vFragment = null;

        if (container == null) {
            return null;
        }
        vFragment = inflater.inflate(R.layout.tab_fragment_artist_videos, container, false);

        if (bio != null) {
            ListView lvData = (ListView)vFragment.findViewById(R.id.lvVideos);
            // The adapter is final so the click listener below can read the tapped row.
            final ArtistVideoAdapter adapter = new ArtistVideoAdapter(getActivity());
            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ArtistVideoAdapter.VideoItem video = adapter.getItem(i);
                    if (video != null) {
                        /* Open the video link in an external viewer */
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.videoUrl)));
                    }
                }
            });

            if (bio.jsoVideos != null) {
                for (int i = 0; i < bio.jsoVideos.length(); i++) {
                    ArtistVideoAdapter.VideoItem video = new ArtistVideoAdapter.VideoItem();

                    JSONObject jsoVideo = bio.jsoVideos.optJSONObject(i);
                    // A missing "title" gives an empty string. videoUrl and imageUrl stay unset
                    // when the "player" or "thumbnail" object is absent.
                    video.title = jsoVideo.optString("title");

                    JSONObject jsoPlayer = jsoVideo.optJSONObject("player");
                    if (jsoPlayer != null) {
                        video.videoUrl = jsoPlayer.optString("default");
                    }

                    JSONObject jsoImages = jsoVideo.optJSONObject("thumbnail");
                    if (jsoImages != null) {
                        video.imageUrl = jsoImages.optString("hqDefault");
                    }

                    adapter.add(video);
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
