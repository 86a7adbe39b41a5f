/*
 * Shows each language code as that language's own name with its first letter upper-cased, plus a
 * flag drawable named "flag_" followed by the code when such a drawable exists.
 */
package com.norbero.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.cloud.R;

import java.util.Locale;

public class LanguageAdapter extends ArrayAdapter<String> {
	
	public LanguageAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.language_list_element, parent, false);
		TextView text = (TextView)view.findViewById(R.id.language_firstLine);
		ImageView imageFlag = (ImageView)view.findViewById(R.id.imageFlag);
		// Each item is a language code, and getDisplayLanguage(locale) names the language in
		// itself, so "de" gives "Deutsch".
		Locale locale = new Locale(getItem(position));
		String language = locale.getDisplayLanguage(locale);
		// The first letter is upper-cased with that locale's rules, so "français" becomes
		// "Français".
		language = language.replaceFirst(language.substring(0, 1), language.substring(0, 1).toUpperCase(locale));
		text.setText(language);
		// getIdentifier returns 0 when no drawable with that name exists, and the flag view then
		// keeps its default image.
		int flagResource = getContext().getResources().getIdentifier("flag_" + getItem(position), "drawable", getContext().getPackageName());
		if(flagResource != 0) {
			imageFlag.setImageResource(flagResource);
		}
		return view;
	}
}
