/*
 * Base activity that subclasses configure only through constructor arguments: the layout id and an
 * optional title string id are stored at construction and applied in onCreate. When an action bar
 * exists, Up is enabled, and onOptionsItemSelected turns the home item into finish(), so Up leaves
 * this screen instead of navigating to a parent. toggleContents gives subclasses a shared animated
 * show and hide for a collapsible section.
 */
package df.misroomies.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;

import df.misroomies.classes.Configurations;
import df.misroomies.classes.Fx;

/**
 * Base of the screens: sets the layout, shows the title in the title font and closes on Up.
 */
public class GeneralActivity extends FragmentActivity {
    /**
     * Final, so the layout chosen by the subclass constructor is the one set on every onCreate,
     * including after the activity is recreated.
     */
    private final int layoutId;
    /**
     * 0 means no custom title, and the action bar keeps its default one.
     */
    private final int titleId;

    public GeneralActivity(int layoutId) {
        this(layoutId, 0);
    }

    public GeneralActivity(int layoutId, int titleId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 0 is the marker for no title, so getString is never called with it.
            if (titleId != 0) {
                SpannableString title = new SpannableString(getString(titleId));
                // The span runs from 0 to the full length, so every character of the title is
                // drawn in the configured typeface.
                title.setSpan(Configurations.getTypeFaceSpan(this), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the contents sliding down when hidden, hides them sliding up when shown.
     */
    public void toggleContents(View contents, View label) {
        // Order differs by direction: showing sets VISIBLE before the slide starts, while hiding
        // starts the slide first and sets GONE after.
        if (contents.getVisibility() == View.VISIBLE) {
            Fx.slideUp(this, contents);
            contents.setVisibility(View.GONE);
        } else {
            contents.setVisibility(View.VISIBLE);
            Fx.slideDown(this, contents);
        }
    }
}
