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


	private static final String strings[];

	private PhoneStateListener signalListener;

	private int cid;
	int rssi;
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
	@SuppressWarnings("FieldMayBeFinal")
	private ArrayList<CellRecord> cellRecords;

	private Context context;
    private boolean cdmaLocated;

    private boolean gsmLocated;

    private String lastCellString;

	public final int getSiteId() {
		return baseStationId;
	}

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
        this.context = null;
        this.context = context;
        if(!DeviceInfo.hasPermission(context, strings[0]))
            return;
        try
        {
            signalListener = new CellStateListener(this);
            telephonyManager = (TelephonyManager)context.getSystemService(strings[1]);
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH|PhoneStateListener.LISTEN_CELL_LOCATION);
        }
        catch(Exception exception)
        {
        	Logger.critical();
        }
    }
    
    public final JSONArray buildCellJson()
    {
        if(context != null &&
        !DeviceInfo.hasPermission(context, strings[0]))
            return null;
        try
        {
        	CellLocation celllocation;
            CdmaCellLocation cdmacelllocation;
            int i=0;
            String s;
           celllocation = telephonyManager.getCellLocation();
            s = telephonyManager.getNetworkOperator();
            i = s.length();
            if(i == 5)
            {
                mcc = Integer.parseInt(s.substring(0, 3));
                mnc = Integer.parseInt(s.substring(3, i));
            }
            if(telephonyManager.getPhoneType() == 2 && (celllocation instanceof CdmaCellLocation))
            {
               if(celllocation != null)
               {
                   cdmacelllocation = (CdmaCellLocation)celllocation;
                   latitude = (double)cdmacelllocation.getBaseStationLatitude() / 14400D;
                   longitude = (double)cdmacelllocation.getBaseStationLongitude() / 14400D;
                   sid = cdmacelllocation.getSystemId();
                   baseStationId = cdmacelllocation.getBaseStationId();
                   nid = cdmacelllocation.getNetworkId();
                   StringBuilder sb = new StringBuilder();
                   sb.append(sid);

                   Logger.info();
                   sb = new StringBuilder();
                   sb.append(baseStationId);

                   Logger.info();
                   sb = new StringBuilder();
                   sb.append(nid);

                   Logger.info();
                   CellRecord cellrecord = new CellRecord();
                   cellrecord.setBaseStationId(baseStationId);
                   cellrecord.setNetworkId(nid);
                   cellrecord.setSystemId(sid);
                   cellrecord.setMcc(Integer.parseInt(s.substring(0, 3)));
                   cellrecord.setRadioType(strings[14]);
                   cellRecords.add(cellrecord);
                   return cellrecord.toJsonArray();
              } else
              {
                  return null;
              }
          } else
          {
              return null;
          }
      }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    private String buildCdmaCellString()
    {
        if(context != null &&
        !DeviceInfo.hasPermission(context, strings[0]))
            return null;
        try
        {
        	CellLocation celllocation;
            CdmaCellLocation cdmacelllocation;
            int i=0;
        	celllocation=null;
        	celllocation = telephonyManager.getCellLocation();
            String s = telephonyManager.getNetworkOperator();
            i = s.length();
            if(i == 5)
            {
                mcc = Integer.parseInt(s.substring(0, 3));
                mnc = Integer.parseInt(s.substring(3, i));
            }
            if(telephonyManager.getPhoneType() == 2 && (celllocation instanceof CdmaCellLocation))
                if(celllocation != null)
                {
                    cdmacelllocation = (CdmaCellLocation)celllocation;
                    latitude = (double)cdmacelllocation.getBaseStationLatitude() / 14400D;
                    longitude = (double)cdmacelllocation.getBaseStationLongitude() / 14400D;
                    sid = cdmacelllocation.getSystemId();
                    baseStationId = cdmacelllocation.getBaseStationId();
                    nid = cdmacelllocation.getNetworkId();
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append(sid);

                    Logger.info();
                    stringbuilder = new StringBuilder();
                    stringbuilder.append(baseStationId);
                   Logger.info();
                    stringbuilder = new StringBuilder();
                    stringbuilder.append(nid);

                    Logger.info();
                    CellRecord cellrecord = new CellRecord();
                    cellrecord.setBaseStationId(baseStationId);
                    cellrecord.setNetworkId(nid);
                    cellrecord.setSystemId(sid);
                    cellrecord.setMcc(Integer.parseInt(s.substring(0, 3)));
                    cellrecord.setRadioType(strings[14]);
                   cellRecords.add(cellrecord);
                    stringbuilder = new StringBuilder();
                    stringbuilder.append(cellrecord.getBaseStationId());
                   Logger.debug();
                   lastCellString = cellrecord.toString();
                   return lastCellString;
                } else
                {
                    return null;
                }
        }
        catch(Exception exception)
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
        CellLocation celllocation = null;
        try {
        	celllocation = telephonyManager.getCellLocation();
        } catch (Exception e) {

        	Logger.trace();
        }
        if(celllocation == null) {
            Logger.warn(strings[11], strings[10]);
            return null;
        }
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
        if(context != null &&
        !DeviceInfo.hasPermission(context, strings[0])) {
            Logger.warn();
        } else {
            CellLocation obj = null;
            try {
            	obj = telephonyManager.getCellLocation();
            } catch (Exception e) {
                Logger.trace();
            }
            if(obj == null) {
                Logger.verbose();
            } else {
                operatorName = telephonyManager.getNetworkOperatorName();
                networkTypeName = DeviceInfo.getNetworkTypeName(telephonyManager.getNetworkType());
                connectionInfo = DeviceInfo.getConnectionInfo(context);
                new StringBuilder(strings[9]).append(networkTypeName).append(strings[13]).append(operatorName).append(strings[20]).append(connectionInfo);
                Logger.verbose();
                int k = 0;
                try {
                	k = telephonyManager.getPhoneType();
                    if(obj instanceof GsmCellLocation) {
                        gsmLocated = true;
                        GsmCellLocation gsmcelllocation;
                        gsmcelllocation = (GsmCellLocation)obj;
                        cid = gsmcelllocation.getCid();
                        lac = gsmcelllocation.getLac();
                    }
                } catch(Exception exception1) {
                    exception1.printStackTrace();
                }

                try {
                	String s = telephonyManager.getNetworkOperator();
                    int l = s.length();
                    if(l > 3) {
                        mcc = Integer.parseInt(s.substring(0, 3));
                        mnc = Integer.parseInt(s.substring(3, l));
                    }
                    if(k == 2)
                        if(obj instanceof CdmaCellLocation) {
                            CdmaCellLocation cdmacelllocation = (CdmaCellLocation)obj;
                            latitude = (double)cdmacelllocation.getBaseStationLatitude() / 14400D;
                            longitude = (double)cdmacelllocation.getBaseStationLongitude() / 14400D;
                            sid = cdmacelllocation.getSystemId();
                            baseStationId = cdmacelllocation.getBaseStationId();
                            nid = cdmacelllocation.getNetworkId();
                            new StringBuilder(strings[21]).append(sid).append(strings[19]).append(baseStationId).append(strings[25]).append(nid);
                            Logger.info();
                            CellRecord cellrecord = new CellRecord();
                            cellrecord.setBaseStationId(baseStationId);
                            cellrecord.setNetworkId(nid);
                            cellrecord.setSystemId(sid);
                            if(s != null && s.length() >= 3)
                                cellrecord.setMcc(Integer.parseInt(s.substring(0, 3)));
                            cellrecord.setRadioType(strings[14]);
                            cellRecords.add(cellrecord);
                            new StringBuilder(strings[4]).append(cellrecord.getBaseStationId());
                            Logger.debug();
                            lastCellString = cellrecord.toString();
                            cdmaLocated = true;
                        } else {
                            // Fall back to reading the CDMA values by reflection
                            Class<? extends Object> obj7= obj.getClass();
                            Class<?> obj8[] = new Class[0];

                            Method method = obj7.getMethod(strings[5], obj8);
                            Method method2 = obj7.getMethod(strings[22], obj8);
                            Method method3 = obj7.getMethod(strings[8], obj8);
                            Object obj1[] = new Object[0];

                            baseStationId = ((Integer)method.invoke(obj, obj1)).intValue();
                            sid = ((Integer)method2.invoke(obj, obj1)).intValue();
                            nid = ((Integer)method3.invoke(obj, obj1)).intValue();
                            Method method4 = obj7.getMethod(strings[7], obj8);
                            Method method5 = obj7.getMethod(strings[17], obj8);

                            latitude = (double)((Integer)method4.invoke(obj, obj1)).intValue() / 14400D;
                            longitude = (double)((Integer)method5.invoke(obj, obj1)).intValue() / 14400D;
                            cdmaLocated = true;
                        }
                } catch(Exception exception) {
                	Logger.trace();
                }
            }
        }
        JSONArray jsonarray1 = new JSONArray();
        int ai[] = getNeighbourCellIds();
        long l1 = lac;
        int k1 = mcc;
        int i2 = mnc;
        if(ai.length < 2)
        {
            ai = new int[2];
            ai[0] = cid;
            ai[1] = -60;
        }
        for(int k2 = 0; k2 < ai.length && k2 <= 4; k2 += 2)
            try
            {
                String s1 = strings[2];
                String s2 = strings[16];
                String s3 = strings[24];
                String s4 = strings[18];
                int j3;
                if(ai[k2 + 1] >= 0 && ai[k2 + 1] <= 31)
                    j3 = ai[k2 + 1] * 2 + -113;
                else
                    j3 = 0;
                JSONObject jsonobject = new JSONObject();
                jsonobject.put(strings[15], ai[k2]);
                jsonobject.put(strings[3], l1);
                jsonobject.put(strings[23], k1);
                jsonobject.put(strings[6], i2);
                jsonobject.put(strings[12], j3);
                jsonobject.put(s1, 0);
                jsonobject.put(s2, networkTypeName);
                jsonobject.put(s3, connectionInfo);
                jsonobject.put(s4, operatorName);
                jsonarray1.put(jsonobject);
            }
            catch(Exception exception3)
            {
            	exception3.getMessage();
            	Logger.error();
            }
        if(cdmaLocated)
        {
            try
            {
                JSONObject jsonobject1;
                jsonobject1 = new JSONObject(buildCdmaCellString());
                JSONArray jsonarray = (new JSONArray()).put(jsonobject1);
                return jsonarray;

            }
            catch(JSONException jsonexception)
            {
                return jsonarray1;
            }
            catch(NullPointerException nullpointerexception)
            {
                return jsonarray1;
            }

        }
        else
            return jsonarray1;
    }

	public final int[] getNeighbourCellIds() {
		if (cid == 0) {
			return new int[0];
		}
		List<NeighboringCellInfo> neighbourCells = telephonyManager.getNeighboringCellInfo();
		if (neighbourCells != null && neighbourCells.size() != 0) {
			int ai1[] = new int[2 + neighbourCells.size() * 2];
			ai1[0] = cid;
			int j = 2;
			ai1[1] = rssi;
			for (NeighboringCellInfo obj : neighbourCells) {
				int cid1 = obj.getCid();
				if (cid1 > 0 && cid1 != 0xffff) {
					ai1[j++] = cid1;
					ai1[j++] = obj.getRssi();
				}
			}

			int ai3[] = new int[j];
			System.arraycopy(ai1, 0, ai3, 0, j);
			return ai3;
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
    		decoded[n] = (new String(chars)).intern();
    	}
        strings =  decoded;
     }

}
