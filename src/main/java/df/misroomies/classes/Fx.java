/*
 * Plays the slide-down or slide-up animation resource on a view; both public methods go through
 * one helper that loads and starts the animation.
 */
package df.misroomies.classes;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import df.misroomies.R;

public class Fx {

    public static void slideDown(final Context ctx, final View v) {
        animate(ctx, v, R.anim.slide_down);
    }

    public static void slideUp(final Context ctx, final View v) {
        animate(ctx, v, R.anim.slide_up);
    }

    private static void animate(final Context ctx, final View v, final int idAnimation) {
        final Animation animation = AnimationUtils.loadAnimation(ctx, idAnimation);
        // Does nothing if the animation does not load or the view is null. Clearing first stops
        // any running animation so the new one starts from the beginning.
        if (animation != null) {
            animation.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }
}
