/*
 * Reads the serving cell and neighbouring cells from the TelephonyManager and turns them into JSON
 * arrays of cell objects. The constructor registers a CellStateListener for signal-strength and
 * cell-location updates. collectCellInfos resets the per-read fields, fills them from the current
 * GSM or CDMA location, pairs the serving cell ID with neighbours from getNeighbourCellIds, and
 * writes one JSON object per pair. When a CDMA location was read, buildCdmaCellString rebuilds it
 * as a CellRecord, and that single record replaces the list. JSON keys, the permission, the
 * service name and the reflective method names are taken by index from the strings table built in
 * the static block.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.DeviceInfo;
import cn.jpush.android.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("boxing")
public final class CellCollector {


	/**
	 * Lookup table filled once by the static initializer; the rest of the class reads it only by
	 * index.
	 */
	private static final String strings[];

	/**
	 * Null when the constructor's permission check fails, and so is telephonyManager.
	 */
	private PhoneStateListener signalListener;

	private int cid;
	/**
	 * Package-visible signal value of the serving cell; getNeighbourCellIds copies it into the
	 * slot after the serving cell ID, and collectCellInfos turns values 0..31 into dBm.
	 */
	int rssi;
    /**
     * Degrees, from the CDMA base-station coordinates divided by 14400.
     */
    private double latitude;
    private double longitude;

	private int mcc;
	private int mnc;
	private int baseStationId;
	private int lac;
	private int sid;
	private int nid;
	private String networkTypeName;
	private String connectionInfo;
	private String operatorName;
    private TelephonyManager telephonyManager;
	/**
	 * Records built by the direct CDMA reads; cleared at the start of each collectCellInfos pass.
	 */
	@SuppressWarnings("FieldMayBeFinal")
	private ArrayList<CellRecord> cellRecords;

	private Context context;
    /**
     * Set when the last collectCellInfos pass read CDMA values, directly or by reflection; it
     * makes that method return the CDMA record instead of the cell list.
     */
    private boolean cdmaLocated;

    private boolean gsmLocated;

    /**
     * toString of the most recent CDMA CellRecord, written by buildCdmaCellString and by the
     * direct CDMA branch of collectCellInfos.
     */
    private String lastCellString;

	/**
	 * Base station ID from the most recent CDMA read, or 0 if there has been none since
	 * construction.
	 */
	public final int getSiteId() {
		return baseStationId;
	}

    /**
     * Starts every field at zero or empty. Without the permission named by strings[0], it returns
     * before the listener or TelephonyManager is created, so both stay null and the collectors
     * return null.
     */
    public CellCollector(Context context)
    {
        cid = 0;
        rssi = 0;
        cdmaLocated = false;
        gsmLocated = false;
        lac = 0;
        baseStationId = 0;
        latitude = 0.0D;
        longitude = 0.0D;
        mcc = 0;
        mnc = 0;
        sid = 0;
        nid = 0;
        networkTypeName = "";
        connectionInfo = "";
        operatorName = "";
        cellRecords = new ArrayList<CellRecord>();
        this.context = context;
        if(!DeviceInfo.hasPermission(context, strings[0]))
            return;
        try
        {
            signalListener = new CellStateListener(this);
            telephonyManager = (TelephonyManager)context.getSystemService(strings[1]);
            // Registers for signal-strength and cell-location changes; any exception is logged and
            // swallowed, so construction always completes.
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH|PhoneStateListener.LISTEN_CELL_LOCATION);
        }
        catch(Exception exception)
        {
        	Logger.critical();
        }
    }
    
    /**
     * Reads the current CDMA cell directly and returns it as the one-element array from
     * CellRecord.toJsonArray. Returns null for a missing permission, for a phone or location that
     * is not CDMA, or on any exception.
     */
    public final JSONArray buildCellJson()
    {
        if(context != null &&
        !DeviceInfo.hasPermission(context, strings[0]))
            return null;
        try
        {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            String operator = telephonyManager.getNetworkOperator();
            int length = operator.length();
            // Only a five-character operator code is split, three digits of MCC then two of MNC:
            // "31026" gives mcc 310 and mnc 26. Other lengths keep the previous values.
            if(length == 5)
            {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3, length));
            }
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && (cellLocation instanceof CdmaCellLocation))
            {
               if(cellLocation != null)
               {
                   CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                   // CDMA coordinates come in quarter arc-seconds, 14400 to a degree, so a raw
                   // 576000 becomes 40.0.
                   latitude = cdmaLocation.getBaseStationLatitude() / 14400D;
                   longitude = cdmaLocation.getBaseStationLongitude() / 14400D;
                   sid = cdmaLocation.getSystemId();
                   baseStationId = cdmaLocation.getBaseStationId();
                   nid = cdmaLocation.getNetworkId();
                   StringBuilder sb = new StringBuilder();
                   sb.append(sid);

                   Logger.info();
                   sb = new StringBuilder();
                   sb.append(baseStationId);

                   Logger.info();
                   sb = new StringBuilder();
                   sb.append(nid);

                   Logger.info();
                   CellRecord record = new CellRecord();
                   record.setBaseStationId(baseStationId);
                   record.setNetworkId(nid);
                   record.setSystemId(sid);
                   // Parses the operator again without the length check, so an operator shorter
                   // than three characters throws here and the catch returns null.
                   record.setMcc(Integer.parseInt(operator.substring(0, 3)));
                   record.setRadioType(strings[14]);
                   cellRecords.add(record);
                   return record.toJsonArray();
              } else
              {
                  return null;
              }
          } else
          {
              return null;
          }
      }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does the same CDMA read as buildCellJson, but returns the record's toString and stores it in
     * lastCellString; collectCellInfos parses this text as a JSON object. A failure, or a phone or
     * location that is not CDMA, yields null.
     */
    private String buildCdmaCellString()
    {
        if(context != null &&
        !DeviceInfo.hasPermission(context, strings[0]))
            return null;
        try
        {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            String operator = telephonyManager.getNetworkOperator();
            int length = operator.length();
            if(length == 5)
            {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3, length));
            }
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && (cellLocation instanceof CdmaCellLocation))
                if(cellLocation != null)
                {
                    CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                    latitude = cdmaLocation.getBaseStationLatitude() / 14400D;
                    longitude = cdmaLocation.getBaseStationLongitude() / 14400D;
                    sid = cdmaLocation.getSystemId();
                    baseStationId = cdmaLocation.getBaseStationId();
                    nid = cdmaLocation.getNetworkId();
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append(sid);

                    Logger.info();
                    stringbuilder = new StringBuilder();
                    stringbuilder.append(baseStationId);
                   Logger.info();
                    stringbuilder = new StringBuilder();
                    stringbuilder.append(nid);

                    Logger.info();
                    CellRecord record = new CellRecord();
                    record.setBaseStationId(baseStationId);
                    record.setNetworkId(nid);
                    record.setSystemId(sid);
                    record.setMcc(Integer.parseInt(operator.substring(0, 3)));
                    record.setRadioType(strings[14]);
                   cellRecords.add(record);
                    stringbuilder = new StringBuilder();
                    stringbuilder.append(record.getBaseStationId());
                   Logger.debug();
                   lastCellString = record.toString();
                   return lastCellString;
                } else
                {
                    return null;
                }
        }
        catch(Exception e)
        {
            return null;
        }
        return null;
    }
    /**
     * 获得基站的信息
     */
	public final JSONArray collectCellInfos()
	{
        // This first read only guards the pass. A null or failing read returns null before any
        // field is reset, so the previous values survive.
        CellLocation cellLocation = null;
        try {
        	cellLocation = telephonyManager.getCellLocation();
        } catch (Exception e) {

        	Logger.trace();
        }
        if(cellLocation == null) {
            Logger.warn(strings[11], strings[10]);
            return null;
        }
        // Clears the per-pass results. latitude, longitude, sid, nid and baseStationId are not
        // reset and keep the values from earlier CDMA reads.
        gsmLocated = false;
        cdmaLocated = false;
        cid = 0;
        lac = 0;
        mcc = 0;
        mnc = 0;
        networkTypeName = "";
        connectionInfo = "";
        operatorName = "";
        cellRecords.clear();
        // Without the permission, the pass still reaches the JSON building below and produces a
        // list from the just-reset zero values.
        if(context != null &&
        !DeviceInfo.hasPermission(context, strings[0])) {
            Logger.warn();
        } else {
            CellLocation location = null;
            try {
            	location = telephonyManager.getCellLocation();
            } catch (Exception e) {
                Logger.trace();
            }
            if(location == null) {
                Logger.verbose();
            } else {
                // Operator name, network type and connection info are copied into every cell
                // object later.
                operatorName = telephonyManager.getNetworkOperatorName();
                networkTypeName = DeviceInfo.getNetworkTypeName(telephonyManager.getNetworkType());
                connectionInfo = DeviceInfo.getConnectionInfo(context);
                new StringBuilder(strings[9]).append(networkTypeName).append(strings[13]).append(operatorName).append(strings[20]).append(connectionInfo);
                Logger.verbose();
                int phoneType = 0;
                try {
                	phoneType = telephonyManager.getPhoneType();
                    // Only a GsmCellLocation supplies cid and lac; for CDMA they stay 0.
                    if(location instanceof GsmCellLocation) {
                        gsmLocated = true;
                        GsmCellLocation gsmLocation = (GsmCellLocation) location;
                        cid = gsmLocation.getCid();
                        lac = gsmLocation.getLac();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                try {
                	String operator = telephonyManager.getNetworkOperator();
                    int length = operator.length();
                    // Looser than buildCellJson: any code longer than three characters is split,
                    // so "310260" gives mcc 310 and mnc 260.
                    if(length > 3) {
                        mcc = Integer.parseInt(operator.substring(0, 3));
                        mnc = Integer.parseInt(operator.substring(3, length));
                    }
                    // phoneType comes from the previous try; if that call threw, it stays 0 and
                    // both CDMA branches are skipped.
                    if(phoneType == TelephonyManager.PHONE_TYPE_CDMA)
                        if(location instanceof CdmaCellLocation) {
                            CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                            latitude = cdmaLocation.getBaseStationLatitude() / 14400D;
                            longitude = cdmaLocation.getBaseStationLongitude() / 14400D;
                            sid = cdmaLocation.getSystemId();
                            baseStationId = cdmaLocation.getBaseStationId();
                            nid = cdmaLocation.getNetworkId();
                            new StringBuilder(strings[21]).append(sid).append(strings[19]).append(baseStationId).append(strings[25]).append(nid);
                            Logger.info();
                            CellRecord record = new CellRecord();
                            record.setBaseStationId(baseStationId);
                            record.setNetworkId(nid);
                            record.setSystemId(sid);
                            if(operator != null && operator.length() >= 3)
                                record.setMcc(Integer.parseInt(operator.substring(0, 3)));
                            record.setRadioType(strings[14]);
                            cellRecords.add(record);
                            new StringBuilder(strings[4]).append(record.getBaseStationId());
                            Logger.debug();
                            lastCellString = record.toString();
                            cdmaLocated = true;
                        } else {
                            // Fall back to reading the CDMA values by reflection
                            Class<? extends CellLocation> locationClass = location.getClass();
                            Class<?> noParameters[] = new Class[0];

                            // Used when the phone reports CDMA but the location is another
                            // CellLocation class. A missing getter or a non-Integer result throws
                            // to the catch below and leaves cdmaLocated false.
                            Method baseStationIdGetter = locationClass.getMethod(strings[5], noParameters);
                            Method systemIdGetter = locationClass.getMethod(strings[22], noParameters);
                            Method networkIdGetter = locationClass.getMethod(strings[8], noParameters);
                            Object noArguments[] = new Object[0];

                            // Unlike the direct branch, this path adds no CellRecord and leaves
                            // lastCellString unchanged.
                            baseStationId = ((Integer) baseStationIdGetter.invoke(location, noArguments)).intValue();
                            sid = ((Integer) systemIdGetter.invoke(location, noArguments)).intValue();
                            nid = ((Integer) networkIdGetter.invoke(location, noArguments)).intValue();
                            Method latitudeGetter = locationClass.getMethod(strings[7], noParameters);
                            Method longitudeGetter = locationClass.getMethod(strings[17], noParameters);

                            latitude = ((Integer) latitudeGetter.invoke(location, noArguments)).intValue() / 14400D;
                            longitude = ((Integer) longitudeGetter.invoke(location, noArguments)).intValue() / 14400D;
                            cdmaLocated = true;
                        }
                } catch(Exception e) {
                	Logger.trace();
                }
            }
        }
        JSONArray cells = new JSONArray();
        int cellIds[] = getNeighbourCellIds();
        long areaCode = lac;
        // getNeighbourCellIds returns an empty array when cid is 0 and a one-element array when
        // there are no neighbours; both are replaced by the pair {cid, -60}. -60 lies outside
        // 0..31, so that cell's signal is written as 0.
        if(cellIds.length < 2)
        {
            cellIds = new int[2];
            cellIds[0] = cid;
            cellIds[1] = -60;
        }
        // Entries come in pairs of cell ID and signal. i <= 4 limits output to three pairs, the
        // serving cell plus at most two neighbours. A failure while building one object is logged,
        // and that cell is skipped.
        for(int i = 0; i < cellIds.length && i <= 4; i += 2)
            try
            {
                int signalDbm;
                // Signal values 0..31 map linearly to dBm: 0 gives -113, 10 gives -93 and 31 gives
                // -51. Any other value is written as 0.
                if(cellIds[i + 1] >= 0 && cellIds[i + 1] <= 31)
                    signalDbm = cellIds[i + 1] * 2 - 113;
                else
                    signalDbm = 0;
                JSONObject cell = new JSONObject();
                cell.put(strings[15], cellIds[i]);
                cell.put(strings[3], areaCode);
                cell.put(strings[23], mcc);
                cell.put(strings[6], mnc);
                cell.put(strings[12], signalDbm);
                cell.put(strings[2], 0);
                cell.put(strings[16], networkTypeName);
                cell.put(strings[24], connectionInfo);
                cell.put(strings[18], operatorName);
                cells.put(cell);
            }
            catch(Exception e)
            {
            	e.getMessage();
            	Logger.error();
            }
        // When CDMA was read, the CDMA record is read again and returned alone. If its text is
        // null or cannot be parsed, the list built above is returned instead.
        if(cdmaLocated)
        {
            try
            {
                JSONObject cdmaCell = new JSONObject(buildCdmaCellString());
                return new JSONArray().put(cdmaCell);

            }
            catch(JSONException e)
            {
                return cells;
            }
            catch(NullPointerException e)
            {
                return cells;
            }

        }
        else
            return cells;
    }

	/**
	 * Returns a flat array of cell ID and signal pairs: the serving cell first with rssi, then
	 * each valid neighbour. With cid 100 and neighbours 200 (rssi 12) and 0xffff, the result is
	 * {100, rssi, 200, 12}. With cid 0 it returns an empty array without querying neighbours; with
	 * no neighbour list it returns just {cid}.
	 */
	public final int[] getNeighbourCellIds() {
		if (cid == 0) {
			return new int[0];
		}
		List<NeighboringCellInfo> neighbourCells = telephonyManager.getNeighboringCellInfo();
		if (neighbourCells != null && neighbourCells.size() != 0) {
			// Sized for every neighbour; skipped neighbours leave unused slots at the end until
			// the copy below trims them.
			int cellIds[] = new int[2 + neighbourCells.size() * 2];
			cellIds[0] = cid;
			int j = 2;
			cellIds[1] = rssi;
			for (NeighboringCellInfo cell : neighbourCells) {
				int neighbourCid = cell.getCid();
				// Neighbour IDs of 0 or less, and 0xffff, are dropped.
				if (neighbourCid > 0 && neighbourCid != 0xffff) {
					cellIds[j++] = neighbourCid;
					cellIds[j++] = cell.getRssi();
				}
			}

			int found[] = new int[j];
			System.arraycopy(cellIds, 0, found, 0, j);
			return found;
		} else {

			int cellId[] = new int[1];
			cellId[0] = cid;
			return cellId;
		}
	}

	public final boolean isCdmaLocated() {
       return cdmaLocated;
	}

	public final boolean isGsmLocated() {
       return gsmLocated;
    }
    
    /**
     * Every branch yields the same constant, so the result does not depend on either location
     * flag. The GSM branch calls getNeighbourCellIds and ignores its result.
     */
    public final float getCellScore()
    {
    	float f;
    	f = 1.0653532E+009f;
    	if(cdmaLocated)
      {
            f = 1.0653532E+009f;

      } else if(gsmLocated) {
    	  getNeighbourCellIds();
    		f = 1.0653532E+009f;
      }
      return f;
    }



    // Decodes the string table; each char is XORed with a 5-byte key.
    static 
    {
    	String encoded[] = {
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", ""
    	};
    	String decoded[] = new String[encoded.length];
    	for (int n = 0; n < encoded.length; n++) {
    		char chars[] = encoded[n].toCharArray();
    		int i = 0;
    		while (i < chars.length) {
    			int key;
    			// The key index is the character position modulo 5 and restarts at zero for each
    			// entry, because i is reset per string.
    			switch (i % 5) {
    			case 0:
    				key = 91;
    				break;
    			case 1:
    				key = 15;
    				break;
    			case 2:
    				key = 99;
    				break;
    			case 3:
    				key = 81;
    				break;
    			default:
    				key = 86;
    				break;
    			}
    			chars[i] = (char)(chars[i] ^ key);
    			i++;
    		}
    		// Interned so that equal entries share one String instance.
    		decoded[n] = (new String(chars)).intern();
    	}
        strings =  decoded;
     }

}
