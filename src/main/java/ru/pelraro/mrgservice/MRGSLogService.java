/*
 * Records log events in a per-day SQLite file and queues earlier days for upload. Every add call
 * reaches addLogService. That first runs createTable, which ensures the table when the date has
 * changed and then scans for files to send. It then saves a row holding the type ordinal, code,
 * resource fields, Unix time, user id and an MD5 hash of those fields. sendToServer hands each day
 * file dated after the last recorded send date to the transfer manager. The shared state is a
 * lazily created singleton plus the last date on which the table was ensured.
 */
package ru.pelraro.mrgservice;

public class MRGSLogService {
	private static final String _pathLogServer = "MRGService/Logservice/";
	private static MRGSLogService _instance = null;
	private int _lastDate = 0;
	
	public static class MRGSLogservResource {
		//Тип ресурса
		public int type; 
		//Ресурс id
		public int ref;
		//amount ресурс
		public float amount;
		//Текущий ресурс
		public float currentAmount;
		public static MRGSLogservResource make(int type, int ref, float amount, float currentAmount ) {
			MRGSLogservResource res = new MRGSLogservResource();
			res.type = type;
			res.ref = ref;
			res.amount = amount;
			res.currentAmount = currentAmount;
			return res;
		}
	}
	
	/**
	 * The first call builds the singleton and runs init, which ensures today's table and also
	 * triggers an upload scan.
	 */
	public static MRGSLogService instance() {
		if (_instance == null) {
			_instance = new MRGSLogService();
			_instance.init();
		}
		return _instance;
	}
	
	private void init() {
		createTable();
	}
	
	public static void add(MRGSLogServType type, int code, MRGSLogservResource resource, String description) {
		instance().addLogService(type, code, resource, description);
	}
	
	public static void add(String note, int code) {
		// Notes and auth events carry an all-zero resource; the note text becomes the description.
		instance().addLogService(MRGSLogServType.Note, code, MRGSLogservResource.make(0, 0, 0.0f, 0.0f), note);
		}

	
	public static void add(int code, String description) {
		instance().addLogService(MRGSLogServType.Auth, code, MRGSLogservResource.make(0, 0, 0.0f, 0.0f), description);
	}
	
	
	String fixRealValue(float value) {
		// Whole values drop their fraction and others keep float text. For example, 5.0f gives "5"
		// and 2.5f gives "2.5". A value beyond int range clamps whole to 2147483647, the
		// difference is non-zero, and 1e10f gives "1.0E10".
		int whole = (int)value;
		if (value - whole != 0) {
			return value + "";
		} else {
			return whole + "";
		}
	}
	
	void addLogService(MRGSLogServType type, int code, 
			MRGSLogservResource resource,
			String description) {
		createTable();
		MRGSMap params = new MRGSMap();
		params.addWithKeysAndObjects(
				"type", type.ordinal(), 
				"code", code,
				"resource",resource.type,
				"resource_id", resource.ref, 
				"resource_amount", fixRealValue(resource.amount),
				"resource_current_amount", fixRealValue(resource.currentAmount),
				"stime", MRGS.timeUnix(), 
				"description", description);
		
		MRGSMap user = MRGSUsers.instance().getCurrentUser();
		// A user id is written only when the current user has a "slot" that parses to an integer
		// above 0. Otherwise the field is an empty string. A non-numeric slot throws
		// NumberFormatException.
		if (user != null && user.objectForKey("slot") != null && Integer.parseInt(user.objectForKey("slot").toString()) > 0) {
			params.setObject("userId", user.objectForKey("userId"));
		} else {
			params.setObject("userId", "");
		}
		
		// The hash is computed before "hash" is added, so it covers only the other fields. It is
		// the MD5 of their HTTP-form encoding followed by a key string obtained from MRGSDefine.
		String hash = makeHash(params);
		params.setObject("hash", hash);
		MRGSLog.v("params = " + params);
		database().save("logservice", params);
	}
	
	
	private static String makeHash(MRGSMap params) {
		String encodeString  = MRGS.formatForHTTP(params,null,true);
		MRGSLog.v("encodeString = " + encodeString);
		String hash = MRGS.md5(String.format("%s%s",encodeString, MRGSDefine.show_encript_string(MRGSDefine.LOGSERVICE_PASSWORD_KEY)));
		return hash;
		
	}
	
	private MRGSSqlite database() {
		// The file name follows today's yyyy-MM-dd date, so rows saved after midnight go to a new
		// file.
		return MRGSSqlite.shredController(MRGService.instance().getContext(), _pathLogServer, String.format("%s.dat",MRGS.dateWithFormat("yyyy-MM-dd"))
				,false,true);
	}
	
	void createTable() {		
		// _lastDate holds a yyyyMMdd integer, so the directory and table are ensured once per
		// calendar day per process, and again whenever the date changes.
		if (_lastDate == 0 || (_lastDate != Integer.parseInt(MRGS.dateWithFormat("yyyyMMdd")))) {
			String path = MRGSFileManager.getWritableAppPath() + _pathLogServer;
			if (!MRGSFileManager.existFile(path)) {
				MRGSFileManager.createDirs(path);				
			}
			database().createTable("logservice", 
							   "CREATE TABLE if not exists 'logservice' ( 'id' INTEGER PRIMARY KEY, 'type' INTEGER , 'code' INTEGER , 'resource' INTEGER , 'resource_id' INTEGER , 'resource_amount' REAL , 'resource_current_amount' REAL , 'stime' INTEGER , 'userId' TEXT, 'description' TEXT , 'hash' TEXT );");
			_lastDate = Integer.parseInt(MRGS.dateWithFormat("yyyyMMdd"));
		}
		// This runs on every createTable call, so each added log entry also triggers a scan of the
		// log directory.
		sendToServer(false);
	}	
	
	void sendToServer(boolean all) {
		MRGSList dirContents = MRGSFileManager.getListFilesOfDirectory(MRGSFileManager.getWritableAppPath() + _pathLogServer, null, "dat");
		int lastSend = MRGS.getUserDefaults("MRGSLogserviceLastSend",0);
		for (Object filePath : dirContents){			
			String fileName = MRGS.getLastPathComponent(filePath.toString());			
			// Today's file is skipped unless all is true, because rows are still being written to
			// it.
			if (!all && fileName.equals(String.format("%s.dat",MRGS.dateWithFormat("yyyy-MM-dd")))) {
				continue;
			}
			// The date comes from the ten characters before the ".dat" suffix. Joining its three
			// parts gives a yyyyMMdd integer, so numeric comparison follows calendar order. Names
			// that do not split into three parts are skipped.
			String date = (filePath.toString().substring(filePath.toString().length() - 4 -"yyyy-MM-dd".length(), filePath.toString().length() - 4));
			String[] dateParts = date.split("-");
			MRGSList datePartList = new MRGSList();
			for (String item : dateParts) {
				datePartList.add(item);
			}
			if (datePartList.size() != 3) {continue;} 
            int time = Integer.parseInt(String.format("%s%s%s", dateParts[0], dateParts[1],dateParts[2]));
           
            // Only files dated after the stored last-send date are queued, which keeps a day from
            // being queued twice.
            if (lastSend < time) { 
            	MRGSMap params2Send = new MRGSMap();
				params2Send.addWithKeysAndObjects("GET", new MRGSMap("action","logserv"), 
						"POST", new MRGSMap(), 
						"FILE", filePath.toString() );
				MRGSTransferManager.addToSendingBuffer(params2Send);
				// With all set, today's file is queued but the last-send date is not moved to
				// today. Its later rows are therefore still sent on a following pass.
				if (all && (time == Integer.parseInt(MRGS.dateWithFormat("yyyyMMdd")))) {
					continue;
				} else {
					MRGS.setUserDefaults("MRGSLogserviceLastSend", time);
				}
            }    		
		}
	}
	
	/**
	 * The ordinal is what gets stored as "type", so reordering or inserting constants changes the
	 * stored codes.
	 */
	public enum MRGSLogServType {
		Zero,  		//0
		Operation,	//1
		Note,		//2
		Action,		//3
		Auth,		//4 
		Summary		//5
	}
}
