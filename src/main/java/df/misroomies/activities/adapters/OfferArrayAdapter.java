/*
 * Shows an array of Offer objects as list rows built from the row_offer layout, with each row's
 * address, monthly payment and visit count as text.
 */
package df.misroomies.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import df.misroomies.R;
import df.misroomies.model.Offer;

public class OfferArrayAdapter extends ArrayAdapter<Offer> {

	Context context;
	int layoutResourceId;
	Offer offers[] = null;

	public OfferArrayAdapter(Context context, Offer[] offers) {
		super(context, R.layout.row_offer, offers);

		this.context = context;
		this.offers = offers;
		this.layoutResourceId = R.layout.row_offer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is; a new one is inflated only when none is given. The cast
		// means the context passed in must be an Activity.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);
		}

		// The position indexes the same array given to the superclass, so it stays below
		// offers.length.
		Offer offer = offers[position];

		TextView addressTextView = (TextView) convertView.findViewById(R.id.address);
		addressTextView.setText(offer.getAddress());

		TextView priceTextView = (TextView) convertView.findViewById(R.id.price);
		priceTextView.setText(offer.getMonthlyPaymentFormatted());

		TextView visitsTextView = (TextView) convertView.findViewById(R.id.visits);
		visitsTextView.setText(offer.getVisitsFormatted(context));

		return convertView;
	}
}
