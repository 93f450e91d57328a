package evnedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import evnedor.android.utils.Country;
import evnedor.commons.utils.StringUtils;

public class PhoneEditText extends EditText {

	private Country country;

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	/**
	 * True when the typed text fits the country's formatted lengths and has at most its number of digits.
	 */
	public boolean isValid() {
		if (country == null) return false;
		int length = getText().toString().trim().length();
		return length >= country.getMinFormattedLength() && length <= country.getMaxFormattedLength()
				&& StringUtils.filtraNumeros(getText()).length() <= country.getMaxLength();
	}
}
