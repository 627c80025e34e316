/*
 * Shows the app's help screen, picking the layout from the default locale. English and Chinese
 * locales get the user manual layout, with its sections filled from HTML-formatted strings, while
 * every other locale gets the plain help layout. The version line and the back icon are set up for
 * both layouts. The h0/t0 section is hidden in some cases, and English adds a PDF link.
 */
package com.brirozo.ultimatecardock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class Help extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Locale.toString() gives forms such as "en_US" or "zh_CN", so the startsWith checks below
		// match on the language part alone.
		String locale = Locale.getDefault().toString();
		
		boolean manual;
		// For example, "en_GB" and "zh_TW" take this branch, while "fr_FR" falls through to the
		// plain help layout.
		if( locale.startsWith("en") || locale.startsWith("zh") ) {
			setContentView(R.layout.user_manual);
			// Records which layout was inflated, so later lookups only reach views that exist in
			// that layout.
			manual = true;
		} else {
			setContentView(R.layout.help);
			manual = false;
		}

		// App Version
		String version = getString(R.string.app_name) + " (V 3.0.8)";
		((TextView) findViewById(R.id.h_version)).setText(version);
		
		// Hide the h0/t0 section below API 21 or for Chinese locales
		if( Build.VERSION.SDK_INT < 21 || locale.startsWith("zh") ) {
			TextView h0 = (TextView) findViewById(R.id.h0);
			TextView t0 = (TextView) findViewById(R.id.t0);
			h0.setVisibility(View.GONE);
			t0.setVisibility(View.GONE);
		}
		
		// The t2 to t10 views are filled only for the manual layout, where the strings carry HTML
		// markup that Html.fromHtml renders as styled text.
		if( manual ) {
			((TextView) findViewById(R.id.t2)).setText(Html.fromHtml(getString(R.string.h_t2)));
			((TextView) findViewById(R.id.t4)).setText(Html.fromHtml(getString(R.string.h_t4)));
			((TextView) findViewById(R.id.t5)).setText(Html.fromHtml(getString(R.string.h_t5)));
			((TextView) findViewById(R.id.t6)).setText(Html.fromHtml(getString(R.string.h_t6)));
			((TextView) findViewById(R.id.t7)).setText(Html.fromHtml(getString(R.string.h_t7)));
			((TextView) findViewById(R.id.t8)).setText(Html.fromHtml(getString(R.string.h_t8)));
			((TextView) findViewById(R.id.t9)).setText(Html.fromHtml(getString(R.string.h_t9)));
			((TextView) findViewById(R.id.t10)).setText(Html.fromHtml(getString(R.string.h_t10)));
			
			// Chinese shares the manual layout but skips this block, so the PDF icon and the
			// h00/t00 section keep their layout visibility.
			if( locale.startsWith("en") ) {
				// Show a clickable PDF link on English help page
				ImageView pdf = (ImageView) findViewById(R.id.pdf);
				pdf.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.h00)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.t00)).setVisibility(View.VISIBLE);
				
				pdf.setOnClickListener(new View.OnClickListener() {
					@Override
			    	public void onClick(View v) {
				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/user-manual.pdf"));
				        startActivity(intent);
			    	}
				});
			}
		}
		
		((ImageView) findViewById(R.id.action_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
	    	public void onClick(View v) {
	    		// Closes the help screen and returns to the activity that opened it.
	    		finish();
	    	}
		});
	}
}
