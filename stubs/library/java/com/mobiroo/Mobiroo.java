/*
 * Stand-in for the vendor's store library (MobirooLibraries.apk), with the four static
 * methods that MobirooActivity calls. The build packs it into target/MobirooLibraries.jar,
 * which the library server stand-in serves; the app loads it from the file it downloaded.
 */
package com.mobiroo;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Mobiroo {

    private static final String LOG_TAG = "Mobiroo";

    /** Returns {the splash view, its button}. */
    public static View[] getMobirooSplash(Context context) {
        LinearLayout splash = new LinearLayout(context);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setBackgroundColor(Color.rgb(0, 90, 160));
        Button play = new Button(context);
        play.setText("Play");
        splash.addView(play);
        return new View[] {splash, play};
    }

    /** Returns a view that holds a plain banner beside the given ad view. */
    public static View getMobirooBanner(Context context, View adView, int type) {
        LinearLayout banner = new LinearLayout(context);
        TextView label = new TextView(context);
        label.setText("Store");
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0, 90, 160));
        banner.addView(label);
        banner.addView(adView);
        return banner;
    }

    public static void MobirooOnOpen(Context context) {
        Log.d(LOG_TAG, "MobirooOnOpen " + context.getPackageName());
    }

    public static void MobirooOnClose(Context context) {
        Log.d(LOG_TAG, "MobirooOnClose " + context.getPackageName());
    }
}
