/*
 * Holds app-wide constants for map zoom levels, marker sizes and a default map centre on Mexico,
 * plus helpers that load the title font from assets. getTypeFaceSpan wraps that same font in a
 * CustomTypefaceSpan.
 */
package df.misroomies.classes;

import android.content.Context;
import android.graphics.Typeface;

public class Configurations {
    public static final int ZOOM_LIMIT = 12;
    public static final int ZOOM_SPECIFIC_POINT = 15;
    public static final int ZOOM_SPECIFIC_POINT_SELECTION = 16;
    public static final int MARKER_SIZE_TABLET = 130;
    public static final int MARKER_SIZE_TABLET_LICENSE = 150;
    public static final int MARKER_SIZE_CELLPHONE = 100;
    public static final int MARKER_SIZE_CELLPHONE_LICENSE = 100;
    public static final int ZOOM_LIMIT_CONFIGURATIONS = 10;
    public static final int COUNTRY_ZOOM = 4;
    public static final double MEXICO_LAT = 23.0;
    public static final double MEXICO_LNG = -102.0;
    public static final String LATITUDE = "Latitude", LONGITUDE = "Longitude";
    public static final int RQS_GooglePlayServices = 1;

    public static final String TITLE_FONT = "fonts/Montserrat-Regular.ttf";

    public static Typeface getTypeFace(Context context) {
        // Builds a new Typeface from the asset on every call; the menu adapter calls this once or
        // twice for each row it binds.
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), TITLE_FONT);
        return fontFace;
    }

    public static CustomTypefaceSpan getTypeFaceSpan(Context context) {
        CustomTypefaceSpan paypalFont = new CustomTypefaceSpan("normal", getTypeFace(context));
        return paypalFont;
    }
}
