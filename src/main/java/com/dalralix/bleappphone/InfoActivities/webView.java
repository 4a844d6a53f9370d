/*
 * Shows a fixed web page in an embedded WebView with images loading automatically. When the action
 * bar Up button is pressed, it closes itself and opens the settings screen.
 */
package com.dalralix.bleappphone.InfoActivities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dalralix.bleappphone.R;
import com.dalralix.bleappphone.SettingsActivity;

public class webView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView myWebView = (WebView) findViewById(R.id.infoWebView);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // With a plain WebViewClient set, link clicks load inside this WebView instead of being
        // handed to an external browser.
        myWebView.setWebViewClient(new WebViewClient());

        myWebView.loadUrl("http://www.company.example/it/");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // finish() runs before the settings screen starts, so this page is taken off the back
            // stack and Back from settings does not return here.
            finish();
            Intent myIntent = new Intent(this, SettingsActivity.class);
            myIntent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.class.getName());
            myIntent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, true );
            startActivity(myIntent);
            return true;
        }

        // Menu items other than Up get the default handling.
        return super.onOptionsItemSelected(item);
    }

}
