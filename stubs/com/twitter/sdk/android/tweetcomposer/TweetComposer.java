/*
 * Stand-in for Twitter Kit's TweetComposer, which no registry reachable here serves: only the
 * members that this project calls, written from its caller. show() hands the tweet to the Twitter
 * app with an ACTION_SEND intent.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;

public class TweetComposer {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private String text = "";
        private Uri image;
        private URL url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /**
         * This stub always targets the Twitter package with no fallback, unlike Twitter Kit, whose
         * show() opens a web tweet page when the Twitter app is missing.
         */
        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(TWITTER_PACKAGE);
            String body = url == null ? text : TextUtils.isEmpty(text) ? url.toString() : text + " " + url;
            intent.putExtra(Intent.EXTRA_TEXT, body);
            if (image != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, image);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }
            context.startActivity(intent);
        }
    }
}
