/*
 * Renders the artist bio tab as a WebView page, filling an HTML template with the image URL and
 * text from the shared static bio. Until a bio exists, the inflated layout is returned unfilled.
 */
package com.be.commotion.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.be.commotion.R;
import com.be.commotion.util.ArtistBio;

public class DetailSongActivityBio extends Fragment {
    public static ArtistBio bio;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        LinearLayout ll = null;

        // With no parent container there is nowhere to show a view, so none is made.
        if (container == null) {
            return null;
        }
        ll = (LinearLayout)inflater.inflate(R.layout.tab_fragment_artist_bio, container, false);

        if (bio != null) {
            String html = "<body style='margin:20px;background-color:#EEEEEE'><img src='{bioImage}' align='left' style='margin:10px 10px 10px 0;'><span style='color:#888888;font-family:helvetica;font-size:16px;'>{bioText}</span></body>";
            // The image URL is HTML-escaped so a quote cannot end the src attribute early. The bio
            // text goes through fromHtml and back through toHtml, so it is emitted as
            // Android-generated markup.
            html = html.replace("{bioImage}", bio.bioImage == null ? "" : TextUtils.htmlEncode(bio.bioImage));
            html = html.replace("{bioText}", bio.bio == null ? "" : Html.toHtml(Html.fromHtml(bio.bio)));
            WebView webView = (WebView)ll.findViewById(R.id.wvBio);
            // Given as is with no base URL, so '#' and '%' in the markup are not read as URL syntax.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }

        return ll;
    }
}
