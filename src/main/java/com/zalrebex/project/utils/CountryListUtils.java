/*
 * Loads country records from the bundled country_names_ISO_codes.xml asset into a lazily built,
 * process-wide cache, then answers lookups by ISO value, name, dialing code or phone number, and
 * tracks which country is marked active. Each lookup that needs the data first checks countryMap.
 * If it is null, the lookup calls getCountryISOCodesMap, which opens the asset through
 * initCountryISO and parses each dict element. That single pass fills both countryMap (keyed by
 * iso) and nameToCodeMap (name to iso). The Country objects are shared and mutable, so when
 * setActiveCountry flips their active flags in place, every holder of those objects sees the
 * change.
 */
package com.zalrebex.project.utils;

import android.content.res.AssetManager;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CountryListUtils {
    private static final String TAG = "CountryListUtils";
    private InputSource inputSource;
    private InputSource isoInputSource;
    /**
     * Filled only as a side effect of getCountryISOCodesMap; maps the country text to its iso
     * value, and a name that appears twice keeps the last iso read.
     */
    private Map<String, String> nameToCodeMap = new TreeMap<>();
    private static CountryListUtils instance = new CountryListUtils();
    /**
     * Keyed by the iso tag's text, in TreeMap order. It stays null until the first lookup; once
     * assigned, even to an empty map after a failed parse, the asset is not read again.
     */
    private Map<String, Country> countryMap = null;

    private CountryListUtils() {
    }

    public static CountryListUtils getInstance() {
        return CountryListUtils.instance;
    }

    /**
     * Returns the text of the first child of the first element named sTag. If the tag is absent or
     * empty, item(0) yields null and a NullPointerException follows, which getCountryISOCodesMap
     * catches, ending the parse early.
     */
    private String getTagValue(String sTag, Element eElement) {
        return eElement.getElementsByTagName(sTag).item(0)
                .getChildNodes().item(0).getNodeValue();
    }

    /**
     * Names come out in the case-insensitive alphabetical order produced by getCountryList.
     */
    public List<String> gertCountryList() {
        List<Country> lList = getCountryList();
        List<String> listOfCountryNames = new ArrayList<String>();
        for (int i = 0; i < lList.size(); i++) {
            String item = lList.get(i).name;
            listOfCountryNames.add(item);
        }
        return listOfCountryNames;
    }

    public Country getActiveCountry() {
        if (countryMap == null) {
            countryMap = getCountryISOCodesMap();
        }
        // TreeMap iteration runs in iso key order, so if several countries are flagged active, the
        // one with the smallest key is returned; null when none is.
        Set<Entry<String, Country>> set = countryMap.entrySet();
        Iterator<Entry<String, Country>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Country iterableItem = iterator.next().getValue();
            if (iterableItem.active) {
                return iterableItem;
            }
        }
        return null;
    }

    public String getCodeByCountryName(String name) {
        // Loading must happen here even though countryMap is not read, because nameToCodeMap is
        // filled only while the map is built.
        if (countryMap == null) {
            countryMap = getCountryISOCodesMap();
        }
        // Exact, case-sensitive match on the name as written in the asset; the value returned is
        // the iso text.
        return nameToCodeMap.get(name);
    }

    public String getCountryCodeFromName(String name) {
        // Linear scan over a freshly sorted copy; returns the code field of the first name match,
        // or an empty string when nothing matches.
        List<CountryListUtils.Country> cList = CountryListUtils.getInstance().getCountryList();
        for (CountryListUtils.Country c : cList) {
            if (c.name.equals(name)) {
                return c.code;
            }
        }
        return "";
    }

    public String getCountryCodeFromNumber(String _phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        int countryCode = -1;
        try {
            // getE164 first normalises the number using the stored zip code. PhoneNumberUtil then
            // parses it with an empty default region, which it accepts only for numbers starting
            // with a plus sign. The result is the calling code, so a number starting +1 gives "1",
            // and a failed parse leaves "-1".
            countryCode = phoneUtil.parse(ZangiEngineUtils.getE164(_phoneNumber, ZangiEngineUtils.getZipCode(), false), "").getCountryCode();
        } catch (NumberParseException e) {
            // an unparsable number leaves the country code at -1
        }

        return String.valueOf(countryCode);
    }

    public Country getCountryFromISO(String _iso) {
        if (countryMap == null) {
            countryMap = getCountryISOCodesMap();
        }
        // Case-sensitive lookup on the iso key; null when absent.
        return countryMap.get(_iso);
    }

    public List<Country> getCountryList() {
        if (countryMap == null) {
            countryMap = getCountryISOCodesMap();
        }
        // The TreeSet orders by Country.compareTo, so two countries whose names differ only in
        // case collapse into one entry. A new list is built on every call.
        Set<Country> sortedSet = new TreeSet<>();
        sortedSet.addAll(countryMap.values());

        return new ArrayList<>(sortedSet);
    }

    public String getCountryNameFromCode(String code) {
        List<Country> countryArray;

        countryArray = CountryListUtils.getInstance().getCountryList();
        for (Country country : countryArray) {
            if (country.code.equals(code)) {
                return country.name;
            }
        }
        return "";
    }

    public void initCountryISO(AssetManager assets) throws Exception {
        // Opening is skipped once the map exists. Any earlier source is closed first, so calling
        // this twice before a parse leaves only one reader open.
        if (countryMap == null) {
            closeIsoInputSource();
            InputStream is = assets.open("country_names_ISO_codes.xml");
            Reader reader = new InputStreamReader(is, "UTF-8");
            isoInputSource = new InputSource(reader);
        }
    }

    private void closeIsoInputSource() {
        if (isoInputSource != null && isoInputSource.getCharacterStream() != null) {
            try {
                isoInputSource.getCharacterStream().close();
            } catch (IOException e) {
                // nothing more to do if closing fails
            }
        }
        // Cleared even when closing failed, so the next initCountryISO opens a fresh reader.
        isoInputSource = null;
    }

    private Map<String, Country> getCountryISOCodesMap() {
        Map<String, Country> itemMap = new TreeMap<>();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // countryMap is still null at this point, because callers assign it only after this
            // method returns, so initCountryISO does open the asset.
            initCountryISO(MainApplication.Companion.getMainContext().getAssets());
            Document doc = dBuilder.parse(isoInputSource);
            doc.getDocumentElement().normalize();
            NodeList itemList = doc.getElementsByTagName("dict");

            for (int temp = 0; temp < itemList.getLength(); temp++) {

                Node nNode = itemList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    String country = getTagValue("country", eElement);
                    String iso = getTagValue("iso", eElement);
                    String code = getTagValue("code", eElement);
                    // A later dict with the same iso replaces the earlier one.
                    itemMap.put(iso, new Country(iso, code, country));
                    nameToCodeMap.put(country, iso);
                }
            }
        } catch (Exception e) {
            // Entries read before the failure are kept and returned, so a malformed record cuts
            // the list short rather than emptying it.
            com.zalrebex.project.core.utils.Log.e(TAG, e.getMessage(), e);
        } finally {
            // Runs after success or failure, releasing the asset reader once parsing is over.
            closeIsoInputSource();
        }
        return itemMap;
    }

    public void setActiveCountry(String countryName) {
        if (countryMap == null) {
            countryMap = getCountryISOCodesMap();
        }
        // Only the first active country found is cleared. Then every country whose name matches
        // ignoring case is set active; if none matches, no country is active afterwards.
        Country activeCountry = getActiveCountry();
        if (activeCountry != null) {
            activeCountry.active = false;
        }
        Collection<Country> values = countryMap.values();
        for (Country country : values) {
            if (country.name.equalsIgnoreCase(countryName)) {
                country.active = true;
            }
        }
    }

    /**
     * Ordering uses only the name, ignoring case, which is how getCountryList sorts; iso and code
     * play no part in comparisons.
     */
    public static class Country implements Serializable, Comparable<Country> {
        public String name;
        public String code;
        public String iso;
        public boolean active;

        public Country(String _iso, String _code, String _name) {
            this.name = _name;
            this.iso = _iso;
            this.code = _code;
        }

        @Override
        public int compareTo(Country country) {
            return name.compareToIgnoreCase(country.name);
        }
    }
}
