/*
 * Side-menu adapter in which row 0 is a profile header and every other row is a single-line item.
 * getView inflates the matching layout when no recycled view is given and sets the title font. For
 * the header, it reads the logged-in user from Preferences to choose the icon, subtitle and title.
 * Other rows show their item's title in upper case.
 */
package df.misroomies.menu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import df.misroomies.R;
import df.misroomies.classes.Configurations;
import df.misroomies.menu.model.MenuSingleLineItem;
import df.misroomies.model.User;
import df.misroomies.services.Preferences;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<MenuSingleLineItem> singleLineItems;

    public MenuListAdapter(Context context, ArrayList<MenuSingleLineItem> singleLineItems) {
        this.context = context;
        this.singleLineItems = singleLineItems;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle header rows and plain rows separately, so a recycled
        // convertView always has the layout for its position's type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getCount() {
        return this.singleLineItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.singleLineItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int PROFILE_TYPE = 0;
        final View v = convertView;
        // Default title taken from the item; the profile header replaces it with the user's name
        // when someone is logged in.
        String title = singleLineItems.get(position).getTitle().toUpperCase();
        final int type = getItemViewType(position);

        // Inflates only when there is no view to reuse; reuse is sound because getItemViewType
        // keeps header rows and plain rows apart.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == PROFILE_TYPE) {
                convertView = inflater.inflate(R.layout.row_menu_profile, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.row_menu_single_line, parent, false);
            }
        }

        if (type == PROFILE_TYPE) {
            final ImageView logoView = (ImageView) convertView.findViewById(R.id.logo);
            final TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
            subtitleTextView.setTypeface(Configurations.getTypeFace(context));

            final User user = Preferences.getUserLogged(context);
            // With no logged-in user, the header shows the not-logged icon and the register
            // subtitle and keeps the item's own title.
            if (user == null) {
                logoView.setImageResource(R.drawable.user_not_logged);
                subtitleTextView.setText(context.getString(R.string.or_register).toUpperCase());
            } else {
                logoView.setImageResource(R.drawable.user_logged);
                title = user.getCoolName().toUpperCase();
                subtitleTextView.setText(context.getString(R.string.profile).toUpperCase());
            }
        }

        final TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(Configurations.getTypeFace(context));
        titleTextView.setText(title);

        return convertView;
    }
}
