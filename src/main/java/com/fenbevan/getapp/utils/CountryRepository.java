package com.fenbevan.getapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The countries a phone number can belong to, as libphonenumber knows them, named in the device
 * language and sorted by name. One instance per process.
 */
public class CountryRepository {

    private static CountryRepository instance;

    private final Context context;
    private final List<Country> countries = new ArrayList<>();
    private final Map<String, Bitmap> flags = new HashMap<>();

    /**
     * A country with its ISO region code ("IT") and its dial code without "+" ("39"). toString
     * gives the name followed by the prefix, e.g. "Italy (+39)".
     */
    public static class Country {
        public final String name;
        public final String regionCode;
        public final String dialCode;

        Country(String name, String regionCode, String dialCode) {
            this.name = name;
            this.regionCode = regionCode;
            this.dialCode = dialCode;
        }

        @Override
        public String toString() {
            return name + " (+" + dialCode + ")";
        }
    }

    private CountryRepository(Context context) {
        this.context = context.getApplicationContext();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions()) {
            countries.add(new Country(new Locale("", region).getDisplayCountry(), region,
                    String.valueOf(util.getCountryCodeForRegion(region))));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.name, b.name);
            }
        });
    }

    public static synchronized CountryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CountryRepository(context);
        }
        return instance;
    }

    public List<Country> getCountries() {
        return countries;
    }

    /**
     * The country with the given region code, in any case, or null when there is none.
     */
    public Country getCountry(String regionCode) {
        for (Country country : countries) {
            if (country.regionCode.equalsIgnoreCase(regionCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * The SIM's country, or the device locale's when there is no SIM country.
     */
    public String getCurrentCountryCode() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephony != null ? telephony.getSimCountryIso() : null;
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.US);
    }

    /**
     * A plain badge with the region code. The bitmap is drawn once per country; each call gets
     * its own drawable, since one drawable can't sit in two views.
     */
    public Drawable getFlag(Country country) {
        Bitmap bitmap = flags.get(country.regionCode);
        if (bitmap == null) {
            float density = context.getResources().getDisplayMetrics().density;
            bitmap = Bitmap.createBitmap(Math.round(32 * density), Math.round(22 * density),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    3 * density, 3 * density, paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(11 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(country.regionCode, bitmap.getWidth() / 2f,
                    (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
            flags.put(country.regionCode, bitmap);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
