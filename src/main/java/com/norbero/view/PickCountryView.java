/*
 * Shows the countries from Country.getAllCountries() in a list, each with its flag and name, and
 * narrows that list as the user types in the search box. A tapped country is reported to an
 * optional listener. init inflates the layout and wires up the adapter, the text watcher and the
 * click listener, so the view is usable right after construction. The inner adapter keeps the full
 * array and a filtered array. Its Filter builds matches off the UI thread and swaps the filtered
 * array in. Clicks and scrollToCountry both read positions from that filtered array.
 */
package com.norbero.view;

import android.content.Context;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbero.cloud.R;
import com.norbero.utils.Country;

import java.util.ArrayList;

/**
 * A view containing a list of countries to pick with the flag and a search bar.
 */
public class PickCountryView extends RelativeLayout {
    private View root;
    private ListView list;
    private EditText search;
    private CountryAdapter adapter;
    /**
     * Optional; while it is null, taps on the list do nothing.
     */
    private OnCountrySelectedListener listener;

    public PickCountryView(Context context) {
        super(context);
        init();
    }

    public PickCountryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickCountryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = 21)
    public PickCountryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called by every constructor. Both child views are looked up inside the inflated layout, so
     * view_pick_country must contain country_list and country_search.
     */
    private void init() {
        root = inflate(getContext(), R.layout.view_pick_country, this);

        list = (ListView)root.findViewById(R.id.country_list);
        adapter = new CountryAdapter(getContext(), android.R.layout.simple_list_item_1, Country.getAllCountries());
        list.setAdapter(adapter);

        search = (EditText)root.findViewById(R.id.country_search);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void afterTextChanged(Editable arg0) {}
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position is a row of the currently filtered list, so getItem maps it to the
                    // country actually shown in that row.
                    listener.onCountrySelected((Country) adapter.getItem(position));
                }
            }
        });
    }

    public void setOnCountrySelected(OnCountrySelectedListener l) {
        this.listener = l;
    }

    /**
     * Searches the currently shown, filtered list for a row whose name and code both match,
     * ignoring case; country and both of its fields must be non-null. After the break, i holds the
     * matching index: a match in row 3 leaves i = 3 and scrolls there. With no match, i ends at
     * getCount() and nothing moves.
     */
    public void scrollToCountry(Country country) {
        boolean found = false;
        int i;
        for (i = 0; i < adapter.getCount(); i++) {
            Country test = adapter.getItem(i);
            if (test != null
                    && test.getName().equalsIgnoreCase(country.getName())
                    && test.getCode().equalsIgnoreCase(country.getCode())) {
                found = true;
                break;
            }
        }

        if (found) {
            moveListToPosition(i);
        }
    }

    /**
     * Posting defers setSelection until the list has handled pending work, such as the layout
     * after notifyDataSetChanged, so the position applies to the new rows.
     */
    private void moveListToPosition(final int position) {
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(position);
            }
        });
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(Country country);
    }

    private class CountryAdapter extends ArrayAdapter<Country> {
        /**
         * countries is the full array that every search runs against. filtered is what the adapter
         * shows, and it starts as that same array.
         */
        private Country[] countries;
        private Country[] filtered;
        private Filter filter;

        public CountryAdapter(Context context, int textViewResourceId, Country[] countries) {
            super(context, textViewResourceId, countries);
            this.countries = countries;
            this.filtered = countries;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(filtered[position].getFlag() + " " + filtered[position].getName());

            return view;
        }

        public int getCount() {
            return filtered == null ? 0 : filtered.length;
        }

        public Country getItem(int position) {
            // Positions index the filtered array; past its end this returns null instead of
            // throwing.
            return filtered!=null && position < filtered.length ? filtered[position] : null;
        }

        @Override
        public Filter getFilter() {
            // One filter for the country list, so a newer search publishes after an older one
            if (filter != null) return filter;
            return filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    ArrayList<Country> filtered = (ArrayList<Country>) results.values;
                    // When no country matches, the previous filtered array stays and the list does
                    // not change.
                    if (filtered.size() > 0) {
                        CountryAdapter.this.filtered = filtered.toArray(new Country[]{});
                        // It is called before notifyDataSetChanged, but because it is posted it
                        // runs after the refresh and puts the first match at the top.
                        moveListToPosition(0);
                        CountryAdapter.this.notifyDataSetChanged();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the Filter's worker thread. Matching is a case-insensitive substring
                    // test on the name only, so "AN" keeps any name containing "an", and an empty
                    // search keeps every country.
                    ArrayList<Country> results = new ArrayList<>(CountryAdapter.this.countries.length);
                    for (int i=0;i<countries.length;i++) {
                        if (countries[i].getName()
                                .toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            results.add(countries[i]);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = results;

                    return filterResults;
                }
            };
        }
    }

}
