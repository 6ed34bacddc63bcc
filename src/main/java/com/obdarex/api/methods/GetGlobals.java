/*
 * Requests the named global string lists from the service, or reads the same JSON shape from the
 * bundled globals.json asset through readCache, and turns it into one GlobalsStringsResult per
 * list. The constructor sends the requested list names as the globalLists parameter. parse
 * rebuilds the result list from scratch each time, so a readCache followed by a network parse
 * keeps only the later data. Each result carries the list's hash and listType with its
 * GlobalString entries.
 */
package com.obdarex.api.methods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.GlobalString;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class GetGlobals extends APIMethod {

	/**
	 * One parsed list: its kept strings plus the hash and listType read from the same list object.
	 */
	public class GlobalsStringsResult {
		
		public ArrayList<GlobalString> mStrings;
		public String mHash;
		public String mType;
		
	}
	
	private ArrayList<GlobalsStringsResult> mStrings;
	
	public GetGlobals(Context context, ArrayList<String> items) {
		super(context);
		String[] arr = new String[items.size()];
		items.toArray(arr);
		addParams("globalLists", arr);
		mStrings = new ArrayList<GlobalsStringsResult>();
	}

	public ArrayList<GlobalsStringsResult> getStrings() {
		return mStrings;
	}
	
	public void readCache(Context c) {
		
		// loadAsset returns an empty string on any read error, which skips parsing here.
		String data = loadAsset(c, "globals.json");
		if (!TextUtils.isEmpty(data)) {
			
			try {
				
				JSONObject json = new JSONObject(data);
				parse(json);
				
			} catch (Exception e) {
				
				Logger.l(e);
				
			}
			
		}
		
		
	}
	
	@Override
	protected int getRequestType() {
		return REQUEST_POST;
	}

	@Override
	protected String getPath() {
		return "/WCFGlobal.svc/getGlobals";
	}

	@Override
	protected boolean parse(JSONObject json) throws JSONException {
		
		mStrings = new ArrayList<GlobalsStringsResult>();
		
		JSONArray lists = json.optJSONArray("globalLists");
		if (lists != null) {
			
			for (int iList = 0; iList < lists.length(); iList++) {
				
				JSONObject list = lists.optJSONObject(iList);
				if (null != list) {
				
					JSONArray items = list.optJSONArray("listItems");
					if (null != items) {
						
						ArrayList<GlobalString> strings = new ArrayList<GlobalString>();
						
						for (int iItem = 0; iItem < items.length(); iItem++) {
							
							JSONObject item = items.optJSONObject(iItem);
							if (null != item) {
								int itemId = item.optInt("id");
								String key = item.optString("key");
								// numeric keys replace the id
								if (!TextUtils.isEmpty(key)) {
									try {
										// Example: key "42" gives id 42 and an empty key, while
										// key "abc" fails to parse, so the id stays as read from
										// "id" and the key stays "abc".
										itemId = Integer.parseInt(key);
										key = "";
									} catch (Exception e) {
										
									}
								}
								String val = item.optString("value");
								// Items with an empty or missing value are dropped.
								if (!TextUtils.isEmpty(val)) {
									GlobalString gs = new GlobalString(itemId, val);
									gs.setKey(key);
									strings.add(gs);
								}
							}
							
						}
						
						// A list whose items were all dropped produces no result entry.
						if (!strings.isEmpty()) {
							GlobalsStringsResult gs = new GlobalsStringsResult();
							gs.mStrings = strings;
							gs.mHash = list.optString("hash");
							gs.mType = list.optString("listType");
							mStrings.add(gs);
						}
						
					}
								
				}
				
			}
			
			
		}
		
		return true;
		
	}

	private String loadAsset(final Context context, String file) {

        StringBuilder sb = new StringBuilder();

        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file), "UTF-8"));
            if (reader != null) {

                String nextLine = reader.readLine();
                // Lines are appended with no separator, so line breaks in the asset are lost.
                for (; nextLine != null; nextLine = reader.readLine()) {

                    sb.append(nextLine);

                }

                reader.close();
            }

        } catch (Exception e) {
            Logger.l(e);
        }

        return sb.toString();
    }

}
