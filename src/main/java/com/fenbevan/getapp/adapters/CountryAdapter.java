/*
 * Feeds a list widget with the countries from the CountryRepository singleton, each row showing a
 * flag drawable and the country's text. The list is fetched once in the constructor, and
 * getSelectedIndex maps the repository's current country code back to a row position.
 */
package com.fenbevan.getapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.utils.CountryRepository;

import java.util.List;

public class CountryAdapter extends BaseAdapter {

    private List<CountryRepository.Country> countries;
    private CountryRepository repository;
    private LayoutInflater inflater;

    public CountryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        repository = CountryRepository.getInstance(context);
        countries = repository.getCountries();
    }

    /**
     * Resolves the current code to a Country and finds it with List.indexOf, so it relies on
     * Country equality and gives -1 when that country is not in the list.
     */
    public int getSelectedIndex() {
        return countries.indexOf(repository.getCountry(repository.getCurrentCountryCode()));
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    public CountryRepository.Country getCountry(final int position) {
        return countries.get(position);
    }
    @Override
    public long getItemId(final int position) {
        return position;
    }
    @Override
    public Object getItem(final int position) {
        return getCountry(position);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Inflates only when no recycled row is passed in; attachToRoot is false because the list
        // view adds the row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.view_country_list_item, parent, false);
        }

        CountryRepository.Country country = getCountry(position);

        ((ImageView)view.findViewById(R.id.flag)).setImageDrawable(repository.getFlag(country));
        ((TextView)view.findViewById(R.id.country)).setText(country.toString());

        return view;
    }
}
