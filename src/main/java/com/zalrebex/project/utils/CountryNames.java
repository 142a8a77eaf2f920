/*
 * Maps a code value from the country_names_ISO_codes.xml asset back to its country name. init must
 * run before the first getCountyName call. It wraps the asset in inputSource, which getISOCodeList
 * parses once into the cached itemMap list, then closes and clears. If parsing fails or init was
 * skipped, the error is logged and whatever was read, possibly an empty list, is cached. Later
 * lookups then return null, and init no longer reopens the asset.
 */
package com.zalrebex.project.utils;

import android.content.res.AssetManager;

import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.items.CountryNameItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CountryNames {
	private static final String TAG = "CountryNames";
	private InputSource inputSource;
	/**
	 * Null until the first lookup; once set, init stops opening the asset and the parse is not
	 * repeated.
	 */
	private List<CountryNameItem> itemMap = null;

	private static CountryNames instance = new CountryNames();

	private CountryNames() {
	}

	private String getTagValue(String sTag, Element eElement) {
		return eElement.getElementsByTagName(sTag).item(0)
				.getChildNodes().item(0).getNodeValue();
	}

	public static CountryNames getInstance() {
		return CountryNames.instance;
	}
	
	private List<CountryNameItem> getISOCodeList() {
        List<CountryNameItem> itemMap = new ArrayList<CountryNameItem>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputSource);
			doc.getDocumentElement().normalize();
            NodeList itemList = doc.getElementsByTagName("dict");
			for (int temp = 0; temp < itemList.getLength(); temp++) {
				Node nNode = itemList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element)nNode;
                    CountryNameItem item = new CountryNameItem();
					item.setCountry(getTagValue("country", eElement));
					// The value stored through setISO_code is the text of the code tag, so lookups
					// match against that.
					item.setISO_code(getTagValue("code", eElement));
                    itemMap.add(item);
				}
			}
                
        } catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
        } finally {
			if (inputSource != null) {
				try {
					// The reader is closed and the source dropped after one parse; another parse
					// would need a fresh init, which only acts while itemMap is null.
					inputSource.getCharacterStream().close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				inputSource = null;
			}
        }
        return itemMap;
	}
	
	public String getCountyName(String country) {
        if (itemMap == null) {
        	itemMap = getISOCodeList();
        }
        for (int i = 0; i < itemMap.size(); i++) {
            // Linear, case-sensitive scan: the first matching entry wins, and null is returned
            // when none matches, including for a null argument.
            if (itemMap.get(i).getISO_code().equals(country)) {
            	return itemMap.get(i).getCountry();
            }
        }
        return null;
    }
	
	
	public void init(AssetManager assets) throws IOException {
        if (itemMap == null) {
            InputStream is = assets.open("country_names_ISO_codes.xml");
        	Reader reader = new InputStreamReader(is,"UTF-8");
        	// The old reader is set aside and closed only after the new source is in place, so
        	// repeated init calls before the first lookup leave just one reader open.
        	Reader previous = inputSource != null ? inputSource.getCharacterStream() : null;
        	inputSource = new org.xml.sax.InputSource(reader);
        	if (previous != null) {
        		previous.close();
        	}
        }
    }
}
