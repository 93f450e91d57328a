/*
 * Lists Country items with flag, name and code, using the same row layout for the closed spinner
 * view and the drop-down rows.
 */
package evnedor.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.utils.Country;
import evnedor.commons.utils.StringUtils;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

	public CountryAdapter(Context context, List<Country> countries) {
		super(context, R.layout.country_item, countries);
	}

	/**
	 * Position of the country with that ISO code, 0 when none has it.
	 */
	public int getPosition(String iso) {
		// Linear scan by ISO code. Returning 0 on no match means a miss looks the same as the
		// first country.
		for (int i = 0; i < getCount(); i++) {
			if (StringUtils.equals(getItem(i).getIso(), iso)) return i;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when one is given, otherwise inflates a new one without
		// attaching it to the parent.
		View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.country_item, parent, false);
		Country country = getItem(position);
		// A null flag clears the image, so a recycled row doesn't keep the previous country's
		// flag.
		byte[] bandeira = country.getBandeira();
		((ImageView) v.findViewById(R.id.ivBandeira)).setImageBitmap(bandeira == null ? null : BitmapFactory.decodeByteArray(bandeira, 0, bandeira.length));
		((TextView) v.findViewById(R.id.tvNome)).setText(country.getNome());
		((TextView) v.findViewById(R.id.tvCodigo)).setText(country.getCodigo());
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
