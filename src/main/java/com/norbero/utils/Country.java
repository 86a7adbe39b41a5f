/*
 * Builds a sorted list of countries, each pairing a display name in the default locale with its
 * ISO code and a flag string made from that code. Instances come only from the two static
 * factories. The constructor computes the flag once, so getFlag() just returns the stored value.
 */
package com.norbero.utils;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class Country implements Comparable<Country>
{
    private String name;
    private String code;
    private String flag;

    private Country ()
    {
        // No public use of default constructor
    }

    private Country (String name, String code)
    {
        this.name = name;
        this.code = code;
        flag = flagOf(code);
    }

    /**
     * Turns a two-letter code into a pair of Unicode regional indicator symbols by shifting each
     * letter from 'A' (0x41) onto regional indicator 'A' (0x1F1E6). For example, "IT" gives 'I' =
     * 0x49, 0x49 - 0x41 = 8, and 8 + 0x1F1E6 = 0x1F1EE.
     */
    private String flagOf(String countryCode)
    {
        String flag = "";
        // Below API 23, and for a code shorter than two characters, the flag stays an empty string.
        if (Build.VERSION.SDK_INT >= 23 && countryCode.length() >= 2)
        {
            int flagOffset = 0x1F1E6;
            int asciiOffset = 0x41;

            // The code's first two characters are taken as uppercase A-Z letters.
            int firstChar = Character.codePointAt(countryCode, 0) - asciiOffset + flagOffset;
            int secondChar = Character.codePointAt(countryCode, 1) - asciiOffset + flagOffset;

            flag = new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
        }

        return flag;
    }

    /**
     * Locales whose display name is blank are dropped, and the rest are ordered by compareTo
     * before being copied into the array.
     */
    public static Country[] getAllCountries()
    {
        ArrayList<Country> countries = new ArrayList<Country>(250);
        String[] isoCountries = Locale.getISOCountries();
        for (String isoCode : isoCountries)
        {
            Locale locale = new Locale("", isoCode);
            String countryName = locale.getDisplayCountry();
            if (! countryName.trim().isEmpty())
                countries.add(new Country(countryName, isoCode));
        }

        Collections.sort(countries);

        return countries.toArray(new Country[countries.size()]);
    }

    /**
     * The default locale may carry an empty country code, in which case flagOf returns an empty
     * flag.
     */
    public static Country getLocalCountry()
    {
        Locale locale = Locale.getDefault();
        return new Country(locale.getDisplayCountry(), locale.getCountry());
    }

    public String getName()
    {
        return name;
    }

    public String getCode()
    {
        return code;
    }

    public String getFlag()
    {
        return flag;
    }

    /**
     * Compares names with String.compareTo, so the order is by UTF-16 code unit and
     * case-sensitive, not by locale collation.
     */
    public int compareTo(Country country)
    {
        return this.getName().compareTo(country.getName());
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
