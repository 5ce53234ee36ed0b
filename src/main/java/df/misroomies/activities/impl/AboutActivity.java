/*
 * Shows the about screen from the layout passed to the GeneralActivity constructor, and sets the
 * configured typeface on its about text after the base onCreate has run.
 */
package df.misroomies.activities.impl;

import android.os.Bundle;
import android.widget.TextView;

import df.misroomies.R;
import df.misroomies.activities.GeneralActivity;
import df.misroomies.classes.Configurations;

public class AboutActivity extends GeneralActivity {

	public AboutActivity() {
		super(R.layout.activity_about);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.about)).setTypeface(Configurations.getTypeFace(this));
	}
}
