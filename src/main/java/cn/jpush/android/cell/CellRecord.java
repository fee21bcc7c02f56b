/*
 * Holds the identifiers of one CDMA cell and renders them as text, through a format string decoded
 * in the static block. toJsonArray parses that text into a single JSON object, and CellCollector's
 * CDMA paths fill the record through the setters.
 */
package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord {
	private static final String format;

	private String radioType;
	private int mcc;
	private int baseStationId;
	private int networkId;
	/**
	 * No code here assigns latitude or longitude, so toString always formats them as 0.0.
	 */
	private double latitude;
	private double longitude;
	private int systemId;
	
	public final int getBaseStationId() {
	     return baseStationId;
	}

	public final void setBaseStationId(int i) {
		baseStationId = i;
    }

	public final void setMcc(int i) {
		mcc = i;
    }

	public final void setSystemId(int i) {
		systemId = i;
	}

	public final void setNetworkId(int i) {
		networkId = i;
	}

	public final void setRadioType(String s) {
		radioType = s;
	}

	@Override
	@SuppressWarnings("boxing")
	public String toString() {
		// Formats base station ID, mcc, network ID, system ID, radio type, latitude and longitude
		// in that order. If the format rejects these values, the result is an empty string.
		try{
	      Object values[] = new Object[7];
	      values[0] = Integer.valueOf(baseStationId);
	      values[1] = Integer.valueOf(mcc);
		    values[2] = Integer.valueOf(networkId);
		    values[3] = Integer.valueOf(systemId);
		    values[4] = radioType;
		    values[5] = Double.valueOf(latitude);
		    values[6] = Double.valueOf(longitude);
	      return String.format(format, values);
		} catch(Exception e) {
          return "";
	      }
     }
	
	/**
	 * Works only when toString produces the text of a JSON object. On a parse failure it logs and
	 * returns null rather than an empty array.
	 */
	public final JSONArray toJsonArray() { 
		JSONArray records = new JSONArray();
        try {
		   records.put(new JSONObject(toString()));
        } catch (JSONException e) {
          CellRecord.class.getSimpleName();
          e.getMessage();
		  Logger.error();
          records = null;
       }
        return records;
    }

    // Decodes the format string used by toString(); each char is XORed with a 5-byte key.
    static {
    	char chars[] = "".toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		int key;
    		switch (i % 5) {
    		case 0:
    			key = 58;
    			break;
    		case 1:
    			key = 55;
    			break;
    		case 2:
    			key = 109;
    			break;
    		case 3:
    			key = 112;
    			break;
    		default:
    			key = 32;
    			break;
    		}
    		chars[i] = (char)(chars[i] ^ key);
    		i++;
    	}
      format = (new String(chars)).intern();
}
}
