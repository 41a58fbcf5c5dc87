/*
 * Manages one SQLite file per name through a shared registry and builds SELECT, COUNT, DELETE,
 * INSERT, UPDATE and REPLACE statements from a MRGSMap of column filters or values.
 * shredController creates and registers an instance the first time a name is requested, and
 * initWithDatabase fixes the target file path under the app's writable directory. Every query goes
 * through the overridden getWritableDatabase, which creates the target file if it is missing and
 * then opens it read-write. Each method runs one statement and then closes both the handle and the
 * helper, so no connection survives between calls. _tableName is shared state that execQueryWithId
 * depends on.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** <p><code>MRGSSqlite</code> впрос к локальному хранилищу.</p>
 */
public class MRGSSqlite extends SQLiteOpenHelper {
	
	/**
	 * Version passed to SQLiteOpenHelper; onCreate and onUpgrade only log, so raising it runs no
	 * migration.
	 */
	private static  int					_dataBaseVersion = 1;
	
	/**
	 * Instances keyed by database name; it is created lazily in shredController and filled by
	 * initWithDatabase, and nothing in this class removes entries.
	 */
	static MRGSMap _sharedControllerMap = null;

	/**
	 * Table whose highest ROWID execQueryWithId returns; createTable and save set it before
	 * inserting.
	 */
	private String 				_tableName = null;
	private String 				_dataBasePath = null;
	private String	 			_dataBaseName = null;
	/**
	 * File that getWritableDatabase actually opens, as opposed to the helper's own database file.
	 */
	private String 				_dataBaseFullPath = null;
	private Context       _context = null;

	/**
	 * When true, truncate, remove and save return without writing; reads still open the file
	 * read-write.
	 */
	private boolean	_readonly;
	
	/**
	 * Callers must follow this with initWithDatabase before any query, because getWritableDatabase
	 * reads _dataBaseFullPath, which is null until then.
	 */
	public MRGSSqlite(Context context, String name) {
		super(context, name, null, _dataBaseVersion);
		_context = context;
		
	}

	protected void finalize() {
		MRGSLog.v( "finalize data base");

		this.close();
	}	
		
	/**
	 * <p><code>shredController</code> возвращает единственный <code>MRGSSqlite</code> контроллер.</p>
	 * @param path путь к файлу бд
	 * @param name имя бд
	 * @return <code>MRGSSqlite</code>
	 */
	public static MRGSSqlite shredController(Context context, String path, String name, boolean readonly, boolean clear_on_version){
		
		if( _sharedControllerMap==null ){
			_sharedControllerMap = new MRGSMap();
		}
		// Only the first call for a name builds an instance; later calls with another path,
		// context or flags get the existing one unchanged.
		if( _sharedControllerMap.objectForKey(name)==null ){
			// initWithDatabase registers the new instance in the map, which is why the result is
			// read back from the map below.
			new MRGSSqlite(context, name).initWithDatabase(path, name, readonly, clear_on_version);
		}
        return (MRGSSqlite)_sharedControllerMap.objectForKey(name);	
	}
	
	public static MRGSSqlite shredController(Context context, String path, String name, boolean readonly){
		return shredController(context, path, name, readonly, false);	
	}

	public static MRGSSqlite shredController(Context context, String path, String name){
		return shredController(context, path, name, false, false);	
	}	
	
	/**
	 * <p><code>initWithDatabase</code> инициализация базы</p>
	 * @param path путь к файлу бд
	 * @param name имя бд
	 * @return <code>MRGSSqlite</code>
	 */	
	MRGSSqlite initWithDatabase(String path, String name, boolean readonly, boolean clear_on_version){
			
		_sharedControllerMap.setObject(name, this);
		_readonly = readonly;
		
		_dataBasePath 		= path;
		_dataBaseName 		= name;
		// Only doubled slashes are collapsed, and no separator is added. For example, "X/" +
		// "/db/" + "a" becomes "X//db/a" and then "X/db/a", while path "db" with name "a" gives
		// "dba" with no slash between them.
		_dataBaseFullPath 	= (MRGSFileManager.getWritableAppPath() + (path+name)).replace("//","/");
		

		return this;
	}

	/**
	 * <p><code>createTable</code> создание таблицы</p>
	 * 
	 * @param name - название таблицы
	 * @param sql - запрос на создание
	 * 
	 * @return boolean
	 */
	boolean createTable(String name, String sql){
		boolean out = false;
		_tableName = name;
		// If the table already exists, sql is not run and the result is true.
		boolean isTableExist = this.isTableExists(name);

		if( isTableExist ){
			out = true;
		} else {

			SQLiteDatabase db = this.getWritableDatabase();

			db.execSQL(sql);
			db.close();
            this.close();

			// Rechecks on a fresh connection, so the result reflects whether the statement
			// actually produced a table with this name.
			isTableExist = this.isTableExists(name);
			out = isTableExist;
		}

		return out;
	}
	
	/**
	 * <p><code>execQueryWithChanges</code> выполнение запроса и возвращение значения INT из 1-ого столбца 1-ой строки, а для запроса без строк (DELETE, UPDATE) - числа изменённых записей</p>
	 * 
	 * @return int
	 */	
	public int execQueryWithChanges(String sql){
		int out = 0;
		Cursor cursor;
		SQLiteDatabase db = this.getWritableDatabase();
		cursor = db.rawQuery( sql , null );		
		try {
			// moveToFirst makes the statement execute. A statement that returns rows yields column
			// 0 of its first row; otherwise changes() reports the rows modified, for example 3 for
			// a DELETE that removed three rows.
			if(cursor.moveToFirst()){
				out = cursor.getInt(0);		
			} else {
				// changes() is per connection, so it must run on this db before db.close() below.
				out = (int) DatabaseUtils.longForQuery(db, "SELECT changes()", null);
			}		
		}
		finally {
			cursor.close();
		}
		db.close();
        this.close();
		return out; 
	}	
	
	/**
	 * <p><code>execQueryWithId</code> выполнение запроса и возвращение id последней вставленной записи</p>
	 * 
	 * @return long
	 */	
	public long execQueryWithId(String sql){
		Cursor cursor;
		SQLiteDatabase db = this.getWritableDatabase();
		cursor = db.rawQuery( sql , null );		
		// moveToFirst forces the statement to execute; the cursor's content is discarded.
		cursor.moveToFirst();
		cursor.close();
		db.close();
        this.close();
		// Returns the largest ROWID currently in _tableName, read on a new connection, or 0 when
		// that table is empty.
		return this.getLastInsertRowId(_tableName);
	}	
	
	/**
	 * <p><code>truncate</code> очистка таблицы</p>
	 * 
	 * @param table - название таблицы
	 * 
	 * @return boolean
	 */		
	public boolean truncate(String table){
		boolean out = false;
		
		// In read-only mode this returns false and touches nothing.
		if( !_readonly ){
			
			String sql = String.format( "DELETE FROM `%s` ;", table);
			Cursor cursor;
			SQLiteDatabase db = this.getWritableDatabase();
			cursor = db.rawQuery( sql , null );		
			cursor.moveToFirst();
			cursor.close();
			db.close();
            this.close();
			out = true;
		}
		return out;
	}	
	
	/**
	 * <p><code>getQueryRow</code> возвращает одну строку в виде MRGSMap</p>
	 * 
	 * @param sql - текст запроса
	 * 
	 * @return MRGSMap
	 */		
	public MRGSMap getQueryRow(String sql){
		
		// Values are read with getString, so numbers come back as text. An empty result gives an
		// empty map.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery( sql , null );
		MRGSMap record = new MRGSMap();
		try {
			// Every returned row is added into the one map; get appends LIMIT 1 so at most one row
			// arrives here.
			if( cursor.moveToFirst() ) {
			int size = cursor.getColumnCount();
			do{
				for( int i=0; i<size; i++) {
					String column = cursor.getColumnName(i);
					String value = cursor.getString(i);
					record.addObject(column, value);
				}				
			}while(cursor.moveToNext());
			}
        	    } finally {
            		cursor.close();
	    }	
		db.close();
        	this.close();
		return record;
	}

	
	/**
	 * <p><code>getQueryArray</code> возвращает результат запроса в виде MRGSList</p>
	 * 
	 * @param sql - текст запроса
	 * 
	 * @return MRGSList
	 */	
	public MRGSList getQueryArray(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
        	Cursor cursor = db.rawQuery( sql , null );
        	MRGSList recordsArray = new MRGSList();
        try {
            if( cursor.moveToFirst() ) {
            	int size = cursor.getColumnCount();
				do {
                	// One map per row, in cursor order; no rows gives an empty list, never null.
                	MRGSMap record = new MRGSMap();
                	for( int i=0; i<size; i++) {
                		String column = cursor.getColumnName(i);
						String value = cursor.getString(i);
						record.addObject(column, value);
                	}
                	recordsArray.add(record);
				}while(cursor.moveToNext());
			}        
        } finally {
            cursor.close();
	    }	
		db.close();
        	this.close();
        return recordsArray;
	} 
	
	/**
	 * <p><code>getQueryInt</code> возвращает результат запроса в виде int</p>
	 * 
	 * @param sql - текст запроса
	 * 
	 * @return int
	 */	
	public int getQueryInt(String sql) {
		int out = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery( sql , null );
		try {
			// No rows leaves the result at 0, which count returns as-is.
			if( cursor.moveToFirst() ){
				out = cursor.getInt(0);
			}  		
		} finally {
			cursor.close();
		}	
		db.close();
        	this.close();
		return out;

	} 	
	
	/**
	 * <p><code>isTableExists</code> проверка существования таблицы</p>
	 * 
	 * @param tableName - название таблицы
	 * 
	 * @return boolean
	 */	
	public boolean isTableExists(String tableName) {

		// A null name returns false without opening the file.
		if(tableName == null) {
			return false;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		
		// Bound parameters restrict the match to entries of type table, so an index or view with
		// the same name does not count.
		Cursor cursor = db.rawQuery( "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?" , new String[] { "table", tableName });
		int count;
		try {
			if (!cursor.moveToFirst()) { return false; }
			count = cursor.getInt(0);
		} finally {
			cursor.close();
		}	
		db.close();
        this.close();
		return count > 0;
	}
	
	/**
	 * <p><code>getLastInsertRowId</code> возвращение id последней вставленной записи</p>
	 * 
	 * @param table - название таблицы
	 * 
	 * @return long
	 */	
	long getLastInsertRowId(String table) {
		long id = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		// The table name is concatenated without backquotes. Descending order with LIMIT 1 yields
		// the maximal ROWID.
		String query = "SELECT ROWID from "+ table +" order by ROWID DESC limit 1";
		
		Cursor cursor = db.rawQuery(query, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
		}
		finally {
			cursor.close();
		}

		db.close();
        	this.close();
		return id;
	}
	
	/**
	 * <p><code>removeAllDataBase</code></p>
	 */	
	private	void removeAllDataBase(){
		// Clears the contents of the configured subdirectory and of "databases" under the writable
		// app path.
		MRGSFileManager.removeContentOfDirectory(MRGSFileManager.getWritableAppPath() + _dataBasePath);
		MRGSFileManager.removeContentOfDirectory(MRGSFileManager.getWritableAppPath() + "databases");
	}
	
	/**
	 * <p><code>getWritableDatabase</code> открывает файл бд, при отсутствии создаёт его копированием</p>
	 * 
	 * @return SQLiteDatabase
	 */	
	public synchronized SQLiteDatabase getWritableDatabase() {		
		SQLiteDatabase db;
		
		// Checked on every call, so a target file deleted between calls is recreated.
		boolean dbExist = checkDataBase(_dataBaseFullPath);
		if(!dbExist){
			// The helper creates or opens its own file named in the constructor, and onCreate adds
			// nothing. That file is copied byte for byte to the target, so a new target starts as
			// an empty database.
			db = super.getWritableDatabase();
			this.copyDataBase(db.getPath(), _dataBaseFullPath);
			// Closed before the target is opened, so the helper's file is not held open.
			db.close();
            this.close();
		}
		
		// Each call returns a new read-write handle on the target, and every caller closes it
		// after its statement.
		db = this.openDataBase(_dataBaseFullPath);

		return db;
	}
	
	/**
	 * <p><code>checkDataBase</code> Проверка существования файла бд</p>
	 * 
	 * @param path - путь к бд
	 * 
	 * @return boolean
	 */	
	private boolean checkDataBase(String path){
		
		return MRGSFileManager.existFile(path);
	}
	
	/**
	 * No schema is created here; tables come from createTable.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		MRGSLog.v( "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MRGSLog.v( "onUpgrade");		
	}
	
	/**
	 * <p><code>copyDataBase</code> Копирование базы данных</p>
	 * 
	 * @param inPath - путь к исходному файлу
	 * @param outPath - путь к выходному файлу
	 */	
	private void _copyDataBase(String inPath, String outPath) throws IOException{
		
		InputStream myInput  = new FileInputStream(inPath);
		OutputStream myOutput = new FileOutputStream(outPath);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read signals end of file with -1.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * <p><code>copyDataBase</code> Копирование базы данных</p>
	 * 
	 * @param inPath - путь к исходному файлу
	 * @param outPath - путь к выходному файлу
	 */	
	private void copyDataBase(String inPath, String outPath){
		try {
			_copyDataBase(inPath, outPath);
		} catch (IOException e) {
			// The error is logged and not rethrown. openDataBase then throws if the target file
			// was never created, because it opens without a create flag.
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * <p><code>sqlValue</code> значение для строкового литерала SQL (кавычки удваиваются)</p>
	 * 
	 * @param value - значение
	 * 
	 * @return String
	 */
	private static String sqlValue(Object value){
		// Doubles single quotes so the value can sit inside '...'. For example, O'Neil becomes
		// O''Neil, and a null value becomes the four-letter text null.
		return String.valueOf(value).replace("'", "''");
	}

    public SQLiteDatabase openDataBase(String path2db){
        // Without a create flag the file must already exist; getWritableDatabase ensures that
        // before calling here.
        return SQLiteDatabase.openDatabase(path2db, null, SQLiteDatabase.OPEN_READWRITE);
    }    
	/**
	 * save maps an integer _mode to these by ordinal: 0 None, 1 Insert, 2 Update, 3 Replace.
	 */
	public enum MRGSSQLITEMODES {
		MRGSSqlModeNone,
		MRGSSqlModeInsert,
		MRGSSqlModeUpdate,
		MRGSSqlModeReplace
	};

	/**
	 * <p><code>get</code> получение записи по заданному идентификатору</p>
	 * 
	 * @param table - таблица
	 * @param ref - id
	 * 
	 * @return MRGSMap
	 */	
	public MRGSMap get(String table, Object ref){
		// Matches ref against the id column with no extra clause.
		return this.get(table, ref, "", "id");
	}
	
	/**
	 * <p><code>get</code> получение записи по заданному идентификатору</p>
	 * 
	 * @param table - таблица
	 * @param ref - id
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * 
	 * @return MRGSMap
	 */		
	public MRGSMap get(String table, Object ref, String add){		
		return this.get(table, ref, add, "id");
	}
	
	/**
	 * <p><code>get</code> получение записи по заданному идентификатору</p>
	 * 
	 * @param table - таблица
	 * @param ref - id
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * @param refName - имя столбца, для которого задаем id
	 * 
	 * @return MRGSMap
	 */		
	@SuppressWarnings({ "unused", "rawtypes" })
	public MRGSMap get(String table, Object ref, String add, String refName){		
		// null is returned only when the table does not exist.
		MRGSMap out = null;
		
		boolean isTableExist = this.isTableExists(table);
		
		if( !isTableExist ){
			return out;
		}

		// rowid is selected explicitly so every result carries it under the key "rowid". WHERE 1
		// lets each filter be appended with AND.
		String sql = String.format("SELECT rowid AS rowid, * FROM `%s` AS t WHERE 1 ", table);
		
		if(ref != null){
			if(ref instanceof MRGSMap){
				
				// An empty filter map yields an empty map without querying.
				if(((MRGSMap)ref).size() < 1){
					out = new MRGSMap();
					return out;
				}
				
				// For each key, null becomes IS NULL, an MRGSList becomes IN with items joined by
				// ", " and inserted without quoting, and anything else becomes a quoted equality.
				// For example, {"type":"a","id":[1,2]} adds `type` = 'a' and `id` IN (1, 2).
				for (Object k : ((MRGSMap)ref).keySet()) {
					Object vRef = ((MRGSMap)ref).objectForKey(k);
					if(vRef == null) {
						sql += String.format(" AND `%s` IS NULL ", k);
						continue;
					}
					if( vRef instanceof MRGSList ){
						String inValues = MRGS.join(((MRGSList)vRef), ", ");
						sql += String.format(" AND `%s` IN (%s) ", k, inValues);
						continue;
					} 
					sql += String.format(" AND `%s` = '%s' ", k, sqlValue(vRef));
				}
				
			} else if(ref instanceof MRGSList){
				String inValues = MRGS.join(((MRGSList)ref), ", ");
				sql += String.format(" AND `%s` IN (%s) ", refName, inValues);
			} else {
				// A scalar ref is always compared as a quoted string literal against refName.
				sql += String.format(" AND `%s` = '%s' ", refName, sqlValue(ref));
			}
		} else {
			// A null ref matches rows whose refName column IS NULL.
			sql += String.format(" AND `%s` IS NULL ", refName);
		}
		// add is appended raw before LIMIT 1, so it may hold extra AND conditions or ORDER BY but
		// not its own LIMIT.
		sql += add;	
		sql += " LIMIT 1;";
		
		MRGSLog.v( String.format("SQL GET = [%s]", sql));
		
		out =  this.getQueryRow(sql);
		this.close();
		return out;		
	}
	
	/**
	 * <p><code>list</code> получение списка записей по заданной выборке</p>
	 * 
	 * @param table - таблица
	 * 
	 * @return MRGSList
	 */			
	public MRGSList list(String table){
		// A null ref adds no filter, so every row of the table is returned.
		return this.list(table, null, "", "id");
	}	
	
	/**
	 * <p><code>list</code> получение списка записей по заданной выборке</p>
	 * 
	 * @param table - таблица
	 * @param ref - массив id
	 * 
	 * @return MRGSList
	 */			
	public MRGSList list(String table, Object ref){
		return this.list(table, ref, "", "id");
	}	
	
	/**
	 * <p><code>list</code> получение списка записей по заданной выборке</p>
	 * 
	 * @param table - таблица
	 * @param ref - массив id
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * 
	 * @return MRGSList
	 */	
	public MRGSList list(String table, Object ref, String add){		
		return this.list(table, ref, add, "id");
	}
	
	/**
	 * <p><code>list</code> получение списка записей по заданной выборке</p>
	 * 
	 * @param table - таблица
	 * @param ref - выборка в виде MRGSMap
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * @param fieldList - не используется
	 * 
	 * @return MRGSList
	 */			
	@SuppressWarnings({ "rawtypes", "unused" })
	public MRGSList list(String table, Object ref, String add, String fieldList){
		MRGSList out = null;

		boolean isTableExist = this.isTableExists(table);
		
		if( !isTableExist ){
			return out;
		}	
		
		String sql = String.format("SELECT rowid AS rowid, * FROM `%s` AS t WHERE 1 ", table);
		
		if(ref != null){
			// Only a non-empty MRGSMap filters. Any other ref, including an MRGSList, or an empty
			// map returns an empty list without querying.
			if(!(ref instanceof MRGSMap) || ((MRGSMap)ref).size() < 1){
				out = new MRGSList();
				return out;
			}
			
			for (Object k : ((MRGSMap)ref).keySet()) {
				Object vRef = ((MRGSMap)ref).objectForKey(k);
				if(vRef == null) {
					sql += String.format(" AND `%s` IS NULL ", k);
					continue;
				}
				if( vRef instanceof MRGSList ){
					String inValues = MRGS.join(((MRGSList)vRef), ", ");
					sql += String.format(" AND `%s` IN (%s) ", k, inValues);
					continue;
				} 
				sql += String.format(" AND `%s` = '%s' ", k, sqlValue(vRef));
			}
		} 
		sql += add;	
		// Unlike get, no LIMIT is added, so add may carry its own.
		sql += " ;";
		
		MRGSLog.v( String.format("SQL LIST = [%s]", sql));
		
		out =  this.getQueryArray(sql);
		this.close();
		return out;	
	}
	
	/**
	 * <p><code>count</code> получение количества записей по запросу</p>
	 * 
	 * @param table - таблица
	 * 
	 * @return int
	 */			
	public int count(String table){
		return this.count(table, null, "");
	}	
	
	/**
	 * <p><code>count</code> получение количества записей по запросу</p>
	 * 
	 * @param table - таблица
	 * @param ref - массив id
	 * 
	 * @return int
	 */		
	public int count(String table, Object ref){
		return this.count(table, ref, "");		
	}
	
	/**
	 * <p><code>count</code> получение количества записей по запросу</p>
	 * 
	 * @param table - таблица
	 * @param ref - массив id
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * 
	 * @return int
	 */			
	@SuppressWarnings({ "rawtypes", "unused" })
	public int count(String table, Object ref, String add){		
		int out = 0;
		
		boolean isTableExist = this.isTableExists(table);
		
		if( !isTableExist ){
			return out;
		}

		String sql = String.format("SELECT count(*) FROM `%s` AS t WHERE 1 ", table);	
		
		if(ref != null){
			// A non-map ref or an empty map returns 0 without querying.
			if(!(ref instanceof MRGSMap) || ((MRGSMap)ref).size() < 1){
				return out;
			}
			
			for (Object k : ((MRGSMap)ref).keySet()) {
				Object vRef = ((MRGSMap)ref).objectForKey(k);
				if(vRef == null) {
					sql += String.format(" AND `%s` IS NULL ", k);
					continue;
				}
				if( vRef instanceof MRGSList ){
					String inValues = MRGS.join(((MRGSList)vRef), ", ");
					sql += String.format(" AND `%s` IN (%s) ", k, inValues);
					continue;
				} 
				sql += String.format(" AND `%s` = '%s' ", k, sqlValue(vRef));
			}				
		} 
		sql += add;	
		sql += " ;";
		
		MRGSLog.v( String.format("SQL COUNT = [%s]", sql));
		
		// COUNT(*) always yields one row, so this is the match count.
		out =  this.getQueryInt(sql);
		this.close();		
		return out;					
	}	
	
	/**
	 * <p><code>remove</code> удаление по заданному идентификатору</p>
	 * 
	 * @param table - таблица
	 * @param ref - идентификатор
	 * 
	 * @return int
	 */
	public int remove(String table, Object ref){
		return remove(table, ref, "", "id");
	}
	
	/**
	 * <p><code>remove</code> удаление по заданному идентификатору</p>
	 * 
	 * @param table - таблица
	 * @param ref - идентификатор
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * 
	 * @return int
	 */	
	public int remove(String table, Object ref, String add){
		return remove(table, ref, add, "id");
	}	
	
	/**
	 * <p><code>remove</code> удаление записей по заданной выборке</p>
	 * 
	 * @param table - таблица
	 * @param ref - массив id
	 * @param add - дополнительная выборка запросом (ORDER BY ...)
	 * @param refName - имя столбца, для которого задаем id
	 * 
	 * @return int
	 */			
	@SuppressWarnings("rawtypes")
	public int remove(String table, Object ref, String add, String refName){
		int out = 0;

		boolean isTableExist = this.isTableExists(table);
		
		if( !isTableExist ){
			return out;
		}	
		
		// Checked after the existence test; both cases return 0.
		if( _readonly ){
			return out;
		}
		
		String sql = String.format("DELETE FROM `%s` WHERE 1 ", table);

		// A null ref returns 0 below, so this method never runs an unconditional DELETE.
		if(ref != null){
			if(ref instanceof MRGSMap){
				
				if(((MRGSMap)ref).size() < 1){
					return out;
				}
				
				for (Object k : ((MRGSMap)ref).keySet()) {
					Object vRef = ((MRGSMap)ref).objectForKey(k);
					if(vRef == null) {
						sql += String.format(" AND `%s` IS NULL ", k);
						continue;
					}
					if( vRef instanceof MRGSList ){
						String inValues = MRGS.join(((MRGSList)vRef), ", ");
						sql += String.format(" AND `%s` IN (%s) ", k, inValues);
						continue;
					} 
					// Integer, Double, Long and Boolean values go in unquoted, and everything else
					// is quoted. For example, Long 42 gives `id` = 42, while the string "42" gives
					// `id` = '42'.
					if( !(vRef instanceof Integer) && !(vRef instanceof Double) && !(vRef instanceof Long) && !(vRef instanceof Boolean)){
						sql += String.format(" AND `%s` = '%s' ", k, sqlValue(vRef));
					} else {
						sql += String.format(" AND `%s` = %s ", k, vRef);
					}
				}
				
			} else if(ref instanceof MRGSList){
				String inValues = MRGS.join(((MRGSList)ref), ", ");
				sql += String.format(" AND `%s` IN (%s) ", refName, inValues);
			} else {
				if( !(ref instanceof Integer) && !(ref instanceof Double) && !(ref instanceof Long) && !(ref instanceof Boolean)){
					sql += String.format(" AND `%s` = '%s' ", refName, sqlValue(ref));
				} else {
					sql += String.format(" AND `%s` = %s ", refName, ref);
				}
			}
		} else {
			// без условия ничего не удаляем
			return out;
		} 
		sql += add;	
		sql += " ;";	
		
		MRGSLog.v( String.format("SQL REMOVE = [%s]", sql));

		// DELETE yields no rows, so this returns the number of rows removed.
		out = this.execQueryWithChanges(sql);
		
		this.close();
		return out;	
	}	
	
	public int save(String table, MRGSMap params){
		// Read-only is checked in every overload, and the four-argument form checks again.
		return (_readonly)? 0 : save(table, params, "id", ""); 
	}
	public int save(String table, MRGSMap params, String refName){

		return (_readonly)? 0 : save(table, params, refName, ""); 		
	}
	
	public int save(String table, MRGSMap params, String refName, String add){
		int out = 0;
		if( _readonly ){
			return out;
		}			
		_tableName = table; // execQueryWithId reads the new row's id from this table
		
		// Read before the control keys are stripped; refName stays in params, so an UPDATE also
		// reassigns it to the same value.
		Object refId = params.objectForKey(refName);
		String set = "";
		MRGSSQLITEMODES mode = MRGSSQLITEMODES.MRGSSqlModeNone;
		
		if( params.objectForKey("_mode") != null ){
			// _mode is parsed from its string form and used as an ordinal, so "1" means Insert. A
			// value outside 0–3 throws ArrayIndexOutOfBoundsException, and non-numeric text throws
			// NumberFormatException.
			mode = MRGSSQLITEMODES.values()[Integer.parseInt(params.objectForKey("_mode").toString())];
			// Control keys are removed from the caller's map so they are not written as columns.
			params.remove("_mode");
		}		
		
		if( params.objectForKey("_set") != null ){
			// A raw assignment fragment, such as `n` = `n` + 1, appended to the SET list
			// unescaped.
			set = params.objectForKey("_set").toString();
			params.remove("_set");
		}
		
		// A _set with an add clause but no refId returns 0 without running anything.
		if( set.length() > 0 && refId == null && add.length() >= 1 ){
			return out;
		}
		
		// Auto mode inserts only when there is no _set, no refId and no add; anything else
		// updates. For example, {"name":"a"} inserts, while {"id":5,"name":"a"} updates the row
		// with id 5.
		if( mode == MRGSSQLITEMODES.MRGSSqlModeNone ){
			if( set.length() <= 0 && refId == null && add.length() <= 0  ){
				mode = MRGSSQLITEMODES.MRGSSqlModeInsert;
			} else {
				mode = MRGSSQLITEMODES.MRGSSqlModeUpdate;
			}
		}
		
		if( mode == MRGSSQLITEMODES.MRGSSqlModeInsert){
			MRGSList values = new MRGSList();
			for (Object k : params.keySet()) {
				values.add(sqlValue(params.objectForKey(k)));
			}
			// Columns and values both come from iterating keySet, so they line up. Every value is
			// quoted: {"a":1,"b":"x'y"} gives (`a`,`b`) VALUES ('1','x''y').
			String sql = String.format("INSERT INTO `%s` (`%s`) VALUES ('%s'); ", table, 
					MRGS.join(params.keySet(), "`,`"), 
					MRGS.join(values, "','"));	
			
			MRGSLog.v( String.format("SQL INSERT = [%s]", sql));
			
			Object rowId = this.execQueryWithId(sql);
			// The max ROWID is narrowed through parseInt of its text; an id above
			// Integer.MAX_VALUE throws NumberFormatException.
			out = Integer.parseInt(rowId.toString());
		} else if( mode == MRGSSQLITEMODES.MRGSSqlModeUpdate){
			String sql = String.format("UPDATE `%s` ",table);
			MRGSList assignments = new MRGSList();
			for (Object k : params.keySet()) {
				Object value = params.objectForKey(k);
				assignments.add(String.format(" `%s`='%s' ", k, sqlValue(value)));
			}
			if( set.length() > 0 ){
				assignments.add(set);
			}
			sql += String.format(" SET %s WHERE 1 ", MRGS.join(assignments, ","));
			// Without refId, the UPDATE covers every row that add selects, or the whole table when
			// add is empty.
			if(refId != null){
				sql += String.format(" AND `%s` = '%s' ", refName, sqlValue(refId));
			}
			sql += String.format("%s ;", add);
			
			MRGSLog.v( String.format("SQL UPDATE = [%s]", sql));

			// Returns the number of rows changed.
			out = this.execQueryWithChanges(sql);
		} else if( mode == MRGSSQLITEMODES.MRGSSqlModeReplace){
			MRGSList values = new MRGSList();
			for (Object k : params.keySet()) {
				Object value = params.objectForKey(k);
				values.add(sqlValue(value));
			}			
			String sql = String.format("REPLACE INTO `%s` (`%s`) VALUES ('%s') ;", table, MRGS.join(params.keySet(), "`,`"), MRGS.join(values, "','"));
			// The returned id is the table's highest ROWID after the replace, read by
			// execQueryWithId.
			Object rowId = this.execQueryWithId(sql);
			out = Integer.parseInt(rowId.toString());
		}
		
		// Reached with 0 only when an unrecognized mode skips every branch.
		this.close();
		return out;
	}
	
}
