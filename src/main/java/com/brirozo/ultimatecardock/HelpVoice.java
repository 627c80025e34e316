/*
 * Shows the voice command reference. All seven text views get the shared light typeface from
 * Functions. For English and Chinese locales, the four body views are then refilled from HTML
 * strings, and the three heading views keep their layout text. The back icon closes the screen.
 */
package com.brirozo.ultimatecardock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.util.Functions;

import java.util.Locale;

public class HelpVoice extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_commands);
		TextView callh = (TextView) findViewById(R.id.vc_callh);
		TextView texth = (TextView) findViewById(R.id.vc_texth);
		TextView replyh = (TextView) findViewById(R.id.vc_replyh);
		TextView start = (TextView) findViewById(R.id.vc_start);
		TextView call = (TextView) findViewById(R.id.vc_call);
		TextView text = (TextView) findViewById(R.id.vc_text);
		TextView reply = (TextView) findViewById(R.id.vc_reply);

		// The typeface comes from a static field in Functions and is applied to headings and
		// bodies alike.
		start.setTypeface(Functions.lightTypeface);
		call.setTypeface(Functions.lightTypeface);
		text.setTypeface(Functions.lightTypeface);
		reply.setTypeface(Functions.lightTypeface);
		callh.setTypeface(Functions.lightTypeface);
		texth.setTypeface(Functions.lightTypeface);
		replyh.setTypeface(Functions.lightTypeface);
		
		String locale = Locale.getDefault().toString();
		// Other locales keep the body text defined in the layout, without HTML rendering.
		if( locale.startsWith("en") || locale.startsWith("zh") ) {
			start.setText(Functions.fromHtml(getString(R.string.vc_start)));
			call.setText(Functions.fromHtml(getString(R.string.vc_call)));
			text.setText(Functions.fromHtml(getString(R.string.vc_text)));
			reply.setText(Functions.fromHtml(getString(R.string.vc_reply)));
		}
		
		((ImageView) findViewById(R.id.action_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
	    	public void onClick(View v) {
	    		finish();
	    	}
		});
		
	}

}
