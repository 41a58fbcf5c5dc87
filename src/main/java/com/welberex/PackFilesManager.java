/*
 * Finds and opens game data files by name, looking in turn in a versioned folder on external
 * storage, at the name taken as a full path, in an updatable-resources folder, inside an APK
 * expansion or OBB zip, and in the APK assets. Init must run first because every path and lookup
 * needs the stored context. SetUpAndCheckResolutions picks the resolution that names the data
 * folder and filters download URLs. GetDataFolder caches its path on first use, so the resolution
 * should be set before that call. SetUpGLExtensionsString picks the texture set. IsNeedFile and
 * IsDataReady decide whether downloads are still needed, and opened descriptors are kept in a map
 * keyed by file name.
 */
package com.welberex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.welberex.obb.OBBSupportHelper;
import com.welberex.obb.XAPKFile;
import com.welberex.obb.XAPKFileColl;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.azakh.zge.AssetsFileDescriptorData;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("WorldReadableFiles") public class PackFilesManager 
{
	/**
	 * Texture type codes, with 0 meaning no known compression was found. TEXTURE_NAME is indexed
	 * by type minus one, and types 0 and 1 both map to its first entry.
	 */
	private final static int ETC_TEXTURE = 1;
	private final static int PVRTC_TEXTURE = 2;
	private final static int ATC_TEXTURE = 3;
	private final static int DXT_TEXTURE = 4;
	private static final String LOG_TAG = "Pack Files Manager";
	
	/**
	 * Holds the main and patch expansion descriptions. It is built in Init only when expansions
	 * are supported, and every use below sits behind that same check.
	 */
	private XAPKFileColl m_xAPKS;
	/**
	 * Opened lazily by InitExpansionFile. While it is null, each lookup that reaches the zip step
	 * tries again to open it.
	 */
	private ZipResourceFile mExpansionFile = null;
	
	private Context mContext = null;
	private String mDataFolder=null,mUpdatableResourcesDataFolder=null;
	/**
	 * mResolution is a "WxH" string for the chosen platform slot. When mUrlResolution is set, it
	 * wins in GetDataResolution and is copied over mResolution by IsNeedFile.
	 */
	private String mResolution=null,mUrlResolution=null;
	private String mTexturesName=null;
	private int mTexturesType=ETC_TEXTURE; 
	
	/**
	 * Index into mResolutions and mResSize chosen by SetUpAndCheckResolutions.
	 */
	private int mPlatformType = 0;
	
	/**
	 * One Point per listed platform plus one spare slot, used when the display matches no listed
	 * size.
	 */
	private Point[] mResolutions = null;
	private Point[] mResSize = null;
	/**
	 * Actual display size as "WxH", with width and height swapped for a portrait activity.
	 */
	private String mDisplayResolution = null;
	
	private static String[] TEXTURE_NAME = {"uni","pvr","atc","dxt"};
	
	public void Init(Context context)
	{
		this.mContext = context;
		
		if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
			m_xAPKS = new XAPKFileColl(GetXApkFiles(mContext));
		}
	}
	
	public String GetResolution()
	{
		return mResolution;
	}
	
	/**
	 * Open descriptors keyed by the name that was asked for. A null result is stored too, but it
	 * is looked up again next time because a null entry can't be told apart from a missing one.
	 */
	private Map<String, AssetFileDescriptor> mAssetsFileDescriptors = new HashMap<String, AssetFileDescriptor>();

	
	/**
	 * External storage root, then "/android/data/", then the lowercased package name. Both the
	 * versioned data folder and the updatable folder are built under this base.
	 */
	private String GetAppDataSDFolder()
	{
		String path = Environment.getExternalStorageDirectory().getPath();
		return path + "/android/data/" + mContext.getPackageName().toLowerCase();
	}
	
	/**
	 * Built once. It ends with a slash so callers can append a file name directly.
	 */
	public String GetDataSDFolderForUpdatableResources()
	{
		if (mUpdatableResourcesDataFolder == null)
			mUpdatableResourcesDataFolder = GetAppDataSDFolder()+"/updatable_resources/";
		
		return mUpdatableResourcesDataFolder;
	}
	
	public String GetTextureName()
	{
		return mTexturesName;
	}
	
	/**
	 * Builds base/versionName/app_name/data/resolution/, for example ".../1.4/<app
	 * name>/data/1280x720/" for version "1.4". The result is cached, so a later change of
	 * mResolution does not move it. If the package lookup fails, null is returned and the next
	 * call tries again.
	 */
	public String GetDataFolder()
	{
		if (mDataFolder != null)
			return mDataFolder;
        
        Resources resources = mContext.getResources();
		
		try 
		{
			String ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			mDataFolder = GetAppDataSDFolder() + "/" + ver + "/" + resources.getString(R.string.app_name) + "/data/" + mResolution + "/";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		
		return mDataFolder;
	}
	
	/**
	 * The result of mkdirs is not used; existence is checked instead, because mkdirs also returns
	 * false when the folder is already there.
	 */
	private void InitDataDirectory()
	{
		String strTmpPath = GetDataFolder();
		
		Log.w("GameActivity", "sdcardpath : "+strTmpPath);
		
		File newPath = new File(strTmpPath);
		newPath.mkdirs();
		
		if (!newPath.exists())
		{
			Log.w("GameActivity", "ERROR : Resources directory not created!");
		}
	}
	
	private void InitDataDirectoryForUpdatableResources()
	{
		String strTmpPath = GetDataSDFolderForUpdatableResources();
		
		Log.w("GameActivity", "sdcardpath for updatable resources: "+strTmpPath);
		
		File newPath = new File(strTmpPath);
		newPath.mkdirs();		
	}
	
	/**
	 * Accepts only names of the form major.minor that come back unchanged after parsing. "1.4"
	 * passes, "1.04" fails because it becomes "1.4", and "1.4.2" fails because it has three parts.
	 * A part that is not an integer makes parseInt throw NumberFormatException to the caller.
	 */
	private boolean ValidateVersionPair(String version)
	{
		String [] numbers = version.split("\\.");
		boolean result = false;
		if (numbers.length == 2)
		{
			int major = Integer.parseInt(numbers[0]);
			int minor = Integer.parseInt(numbers[1]);		
			
			result = version.equals(major +"." + minor);
		}
		return result;
	}
	
	/**
	 * Deletes children before their parent, because File.delete removes only empty directories.
	 */
	private void DeleteDirectoryRecursive(File path)
	{
		Log.v("engine", "Clearing directories" + path.getAbsolutePath());
		if (path.isDirectory())			
		{
			for (File child : path.listFiles())
			{
				DeleteDirectoryRecursive(child);
			}
		}		
		path.delete();
	}
		
	/**
	 * Deletes only the version-named folders directly under the base folder. "updatable_resources"
	 * splits into one part and is kept, while "1.3" is removed.
	 */
	public void CleanUpDataDirectory()
	{
		File baseFolder = new File(GetAppDataSDFolder());

	    if (baseFolder.exists())
	    {
	    	for (File path : baseFolder.listFiles())
			{
				if (ValidateVersionPair(path.getName()))
				{
					DeleteDirectoryRecursive(path);				
				}
			}			
	    }
	}

	/**
	 * With expansions enabled, data is read from the zip, so old version folders are deleted.
	 * Without them, the versioned folder is created instead. Either way the database file is then
	 * copied into the app's private files directory.
	 */
	public void PrepareDataDirectory()
	{
		if (!SupportedFeaturesHelper.isApkExpansionsSupported())
		{
			InitDataDirectory();
		}
		else
		{
			// Remove old apk data directories
			CleanUpDataDirectory();
		}
		
		if(SupportedFeaturesHelper.isResourcesUpdatable())
		{
			InitDataDirectoryForUpdatableResources();
		}
		
		try 
		{
			// Uses the full lookup chain, so a loose copy in the data folder is preferred over the
			// expansion zip or the assets.
			AssetFileDescriptor fd = GetAssetFileDescriptor("TOMBLITZ2.db", null);
			if (fd != null)
			{
				// Reads the whole file into memory, so its length must fit in an int. readFully
				// fails with an exception if fewer bytes are available.
				int fSize = (int) fd.getLength();
				byte[] buffer = new byte[fSize];
				FileInputStream in = fd.createInputStream();
				new DataInputStream(in).readFully(buffer);
				in.close();
				
				mContext.getFilesDir().getPath();
				// MODE_PRIVATE overwrites any earlier copy.
				FileOutputStream fOut = mContext.openFileOutput("TOMBLITZ2.db", Context.MODE_PRIVATE);
				fOut.write(buffer);
				fOut.close();
			} 
			
		} 
		catch (IOException e) 
		{
			Log.e("PackFilesManager", e.toString());
		}
	}
	
	/**
	 * Stops at the first URL that needs a download. An empty array returns false.
	 */
	public boolean CheckIfNeedToDownloadAnyPackFile(String[] urls)
	{
		boolean result = false;
		for (int i=0;i<urls.length;i++)
		{
			String url = urls[i];
			result = IsNeedFile(url);
			if (result == true)
				break;
		}
		return result;
	}
	
	public String GetDestinationFileName(String resFileName)
	{
		return GetDataFolder()+resFileName;
	}	

	public String GetDestinationFilePathForUpdatableResources(String resFileName)
	{
		return GetDataSDFolderForUpdatableResources() + resFileName;
	}
	
	/**
	 * Returns "" when there is no dot, when the only or last dot is at index 0, or when the dot is
	 * the last character. For example, "localization.en.afgpack" gives "localization.en".
	 */
	public String GetFileNameWithoutExtension(String file) 
	{
	    String name = "";
	    int i = file.lastIndexOf('.');

	    if (i > 0 &&  i <= file.length()-2 ) 
	    {
	        name = file.substring(0,i);
	    }
	    
	    return name;
	}
	
	/**
	 * Returns the text after the last dot, or "" when there is none. For example, "a." gives "".
	 */
	public final String GetFileExtension(String fileName) 
	{
		String ext = "";
	    int i = fileName.lastIndexOf('.');

	    if (i >= 0) 
	    {
	        ext = fileName.substring(i+1);
	    }
	    return ext;
	}
	
	public String GetDataResolution()
	{
		if (mUrlResolution != null) 
			return mUrlResolution;
		else
			return mResolution;
	}

    public String GetTexturesName()
    {		
    	return mTexturesName;
    }
    
    /**
     * Maps the detected type to a folder name. PVRTC (2) gives TEXTURE_NAME[1] "pvr", while ETC or
     * no match gives "uni".
     */
    public void SetUpGLExtensionsString(String sGLExt)
    {
    	mTexturesType = GetTextureCompressionType(sGLExt);
    	mTexturesName = mTexturesType <= ETC_TEXTURE ? TEXTURE_NAME[0] : TEXTURE_NAME[mTexturesType-1];
    	Log.w("GameActivity", "--------- setup textures for activity tcType:"+mTexturesType + " tcName:"+mTexturesName);
    }
    
    private static final Map<String, Integer> textureCompressionTypes;
    
    static
    {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("GL_OES_compressed_ETC1_RGB8_texture", ETC_TEXTURE);
        aMap.put("GL_IMG_texture_compression_pvrtc", PVRTC_TEXTURE);
        aMap.put("GL_AMD_compressed_ATC_texture", ATC_TEXTURE);
        aMap.put("GL_EXT_texture_compression_s3tc", DXT_TEXTURE);
        
        textureCompressionTypes = aMap;
    }
	    
	//**********Texture Compression method********
    public int GetTextureCompressionType(String sGLExt)
	{
    	String[] exts = sGLExt.split(" ");
    	int tcType = 0;
	    for(int i = 0;i < exts.length;i++)
	    { 
	    	Log.w("GL", "................GL_EXTENSION: <"+exts[i]+">"); 
	        Integer value = textureCompressionTypes.get(exts[i]);
	        
	        if (value != null)
	        	tcType = value;
	        
	    	if(tcType > ETC_TEXTURE)
	    		break;
	    }
	    
	    Log.w("GL", "................TEXTURE COMPRESSION: " + tcType);
	    return tcType;
	}

	/**
	 * Decides whether one URL's file is still missing from the data folder. Only URLs for the
	 * current resolution or audio count, and the last path segment is the local file name. Any
	 * exception makes the answer false.
	 */
	public boolean IsNeedFile(String url)
	{
		boolean bNeedFile=false;
		
		try 
		{
			String curLanguage = GetSupportedLanguage();
			if (mUrlResolution != null) 
			{
				// Overwrites mResolution for good, so GetResolution and any data folder built
				// later use the URL resolution.
				mResolution = mUrlResolution;
			}
			
			/*
			Skipping all urls except of resolution and audio
			*/
			if (!url.contains("/"+mResolution+"/") && !url.contains("dataAudio")) {
				return false;
			}
			
			int offset=url.lastIndexOf('/');
			url=url.substring(offset+1);
			String sdcardfile = GetDestinationFileName(url);
			File destinationFile= new File(sdcardfile);
            
			if (!destinationFile.exists())
			{
                String name = destinationFile.getName();
                String fName = GetFileNameWithoutExtension(name);
                // A missing file is needed unless it is a language pack for another language.
                // "main.afgpack" is needed because "main" has no dot. "localization.de.afgpack"
                // with language "en" is skipped because "localization.de" has a dot, the extension
                // is afgpack and it doesn't end with "en".
                if (fName.lastIndexOf(".") == -1 ||  GetFileExtension(name).compareToIgnoreCase("afgpack")!= 0 || fName.endsWith(curLanguage))
				{
					bNeedFile=true;
					Log.v("engine", "Need to download file " + sdcardfile);
				}
			}
		} catch (Exception e) 
		{
			
		}
		
		return bNeedFile;
	}
	
	/**
	 * Tries language plus country first, then the language alone, then falls back to "en". For
	 * example, pt_BR tries "ptbr", then "pt". With no country, both checks test the same string.
	 */
	public String GetSupportedLanguage()
	{
		Locale locale = this.mContext.getResources().getConfiguration().locale;
		String country = locale.getCountry().toLowerCase(locale);
		String lang = locale.getLanguage().toLowerCase(locale);
		
		String withCountryLanguage = lang + country;
		
		if (IsLanguageSupported(withCountryLanguage) == true)
			lang += country;
		else
		if (IsLanguageSupported(lang) == false)
			lang = "en";
		
		return lang;
	}
	
	/**
	 * The answer comes from a different source in each mode. With expansion or OBB packs, a
	 * descriptor is opened for any of three name forms and closed again. Otherwise "en" is always
	 * accepted. With no download URL list, the same three names are looked up but the descriptor
	 * is left open. With a URL list, the language counts when any URL contains ".<lang>.afgpack".
	 */
	public boolean IsLanguageSupported(String language)
	{
		if (SupportedFeaturesHelper.isApkExpansionsSupported() || SupportedFeaturesHelper.isOBBPacksSupported()) 
		{
			try
			{
				AssetFileDescriptor fd;
				if ((fd = GetAssetFileDescriptor("localization." + language + ".afgpack", null)) != null || 
					(fd = GetAssetFileDescriptor("localization." + language, null)) != null ||
					(fd = GetAssetFileDescriptor("retina_localization." + language, null)) != null)
				{
					fd.close();
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (IOException ioe)
			{
				return false;
			}
		}
		else if (language.compareToIgnoreCase("en") == 0) 
		{
			return true;
		}
		else 
		{
			String[] urls = ResValuesManager.getUrls(mContext, this);
			if (urls == null) {
				try {
					if (GetAssetFileDescriptor("localization." + language + ".afgpack", null) != null || 
							GetAssetFileDescriptor("localization." + language, null) != null ||
							GetAssetFileDescriptor("retina_localization." + language, null) != null) {
						
						return true;
					}
					else {
						return false;
					}
				} catch (IOException e) {
					return false;
				}
			}
			else {
				String pattern=null;
				try {
					pattern = "." + language + ".afgpack";
				}
				catch (Throwable e) {
					Log.e(LOG_TAG, e.getMessage());
					e.printStackTrace();
				}
				
				if (pattern != null) {
					for (int i = 0; i < urls.length; i++) 
					{
						String url = urls[i];
						if (url.indexOf(pattern) != -1) 
						{
							return true;
						}
					}
				}
				
				return false;
			}
		}
	}
	
	/**
	 * Returns the raw locale language, unlike GetSupportedLanguage, which checks what data exists.
	 * An empty code becomes "en".
	 */
	public String GetActualLanguage()
	{
		Locale locale = this.mContext.getResources().getConfiguration().locale;		
		String lang = locale.getLanguage();		
		
		if (lang.length() <= 0)
			lang = "en";
		
		return lang;
	}			
	
	/**
	 * Data counts as ready when the APK assets already hold the raw pack files. Otherwise it is
	 * ready when the expansion files have been delivered, or, without expansions, when no listed
	 * URL needs a download. An IOException while listing the assets is treated as no assets
	 * included.
	 */
	public boolean IsDataReady() 
	{
		boolean apk_contain_pack_files_as_assets = false;
		
		try {
			apk_contain_pack_files_as_assets = GameResourcesHasher.IsRawDataIncludedInProject(mContext.getAssets().list("Files"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (!apk_contain_pack_files_as_assets) {
			if (SupportedFeaturesHelper.isApkExpansionsSupported()) 
			{
				return OBBSupportHelper.IsExpansionFilesDelivered(mContext, m_xAPKS.GetXApksArray());
			} 
			else 
			{
				String urls[] = ResValuesManager.getUrls(mContext, this);
				return !CheckIfNeedToDownloadAnyPackFile(urls);
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Builds the main (true) and patch (false) expansion entries from app metadata. The version
	 * defaults to the app's versionCode, or 0 if the package lookup failed, and the size defaults
	 * to -1 when its key is absent.
	 */
	static XAPKFile[] GetXApkFiles(Context context)
	{
		int mainXAPKVersion = 0;
		
		try 
		{
			mainXAPKVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e(LOG_TAG, "Failed to get PackageInfo");
			e.printStackTrace();
		}
		
		Bundle meta = GameActivity.GetAppMetadata(context);
		if (meta==null) 
		{
			Log.e(LOG_TAG, "Failed to get PackageInfo: Metadata is null");
			meta = new Bundle();
		}
		
		XAPKFile[] xAPKS = 
			{
			        new XAPKFile(
			                true, 
			                meta.getInt("EXPANSION_VERSION_CODE_MAIN",mainXAPKVersion),
			                meta.getInt("EXPANSION_SIZE_MAIN",-1)),
			        new XAPKFile(
			                false, 
			                meta.getInt("EXPANSION_VERSION_CODE_PATCH",mainXAPKVersion),
			                meta.getInt("EXPANSION_SIZE_PATCH",-1))
			};
		
		return xAPKS;
	}
	
    private final ParcelFileDescriptor GetParcelFilDescriptor(File file,int mode) throws IOException
	{
        return ParcelFileDescriptor.open(file,mode);
	}
    
    /**
     * Opens the expansion zip for the versions in m_xAPKS when expansions are supported.
     * Otherwise, when OBB packs are supported, it opens main.obb from the data folder. When
     * neither is supported, the field stays null.
     */
    private final void InitExpansionFile() throws IOException
    {
		if (mExpansionFile == null)
		{
			if (SupportedFeaturesHelper.isApkExpansionsSupported()) {
				mExpansionFile = 
					APKExpansionSupport.getAPKExpansionZipFile(mContext,m_xAPKS.GetXApk(true).mFileVersion,m_xAPKS.GetXApk(false).mFileVersion);
			}
			else {
				if (SupportedFeaturesHelper.isOBBPacksSupported()) {
					String[] obbFiles = new String[1];
					obbFiles[0] = GetDestinationFileName("main.obb");
					mExpansionFile = APKExpansionSupport.getResourceZipFile(obbFiles);
				}
			}
		}
    }
   	
   	/**
   	 * Searches the sources in priority order, so loose files on storage override packaged ones.
   	 * optResolution only picks the asset subfolder in the last step. Returns null when nothing
   	 * matches, and IOException comes from opening a file, opening the zip or listing assets.
   	 */
   	public final AssetFileDescriptor GetAssetFileDescriptor(String fileTailName,String optResolution) throws IOException
   	{
   		String filePath = GetDestinationFileName(fileTailName);
   		Log.v("pack man", "folder "+filePath);
   		AssetFileDescriptor afd;
        File file = new File(filePath);
        Log.v("pack man", "folder " + file.exists() + "read " + file.canRead());
        
        // 1. Looking through regular files dir.
        if (file.exists() && file.canRead())
        	afd = new AssetFileDescriptor(GetParcelFilDescriptor(file, ParcelFileDescriptor.MODE_READ_ONLY),0,file.length());
        else
        {	
        	// 2. Looking through directories given that pack files have full path (for ex. main.xpk)
        	file = new File(fileTailName);
        	Log.v("pack man", "folder "  + file.exists() + "read " + file.canRead());
        	if (file.exists() && file.canRead())
        	{
        		// It could contain full path for files in sdcard
        		afd = new AssetFileDescriptor(GetParcelFilDescriptor(file, ParcelFileDescriptor.MODE_READ_ONLY),0,file.length());
        	}        		
        	else
        	{
        		// 3. Looking through updatable resources dir.
        		if(SupportedFeaturesHelper.isResourcesUpdatable())
        		{
        			filePath = GetDestinationFilePathForUpdatableResources(fileTailName);
        			file = new File(filePath);
        			if (file.exists() && file.canRead())
        			{
        				afd = new AssetFileDescriptor(GetParcelFilDescriptor(file, ParcelFileDescriptor.MODE_READ_ONLY),0,file.length());
        				// Returns at once, so an updatable file hides any zip entry with the same
        				// name.
        				return afd;
        			}        			
        		}
        		// 4. Looking into the APK expansion file
        		InitExpansionFile();
        		if (mExpansionFile!=null)
        		{           			
        			Log.d("TAG", "Filename b4:" + fileTailName);
        			Log.d("TAG", "upd_res:" + GetDataSDFolderForUpdatableResources());
        			// Turns an absolute updatable-resources path into a zip entry name. For
        			// example, ".../updatable_resources/a.pak" becomes "a.pak".
        			if(fileTailName.contains(GetDataSDFolderForUpdatableResources()))
        			{
        				fileTailName = fileTailName.replace(GetDataSDFolderForUpdatableResources(), "");
        			}
        			Log.d("TAG", "Filename after:" + fileTailName);
        			
        			afd = mExpansionFile.getAssetFileDescriptor(fileTailName);
        			if (afd!=null)
        				return afd;
        		}
        		// 5. Looking though asset dir in APK
        		String fullPath;
        		
       			if(optResolution!=null)	fullPath = "Files/" + optResolution;        			
       			else					fullPath = "Files";
       			
       			// Computed once, from whichever asset folder the first call uses. Later calls with
       			// another optResolution reuse that answer.
       			if (mIsRawDataIncluded == null) {
       				mIsRawDataIncluded = GameResourcesHasher.IsRawDataIncludedInProject(mContext.getAssets().list(fullPath));	
       			}

       			if (mIsRawDataIncluded) {
       				try {
       					// openFd also throws FileNotFoundException for an asset stored compressed,
       					// and this treats that case as not found.
       					afd = mContext.getAssets().openFd(fullPath+"/"+fileTailName);       					
       				} catch (FileNotFoundException e){
       					Log.d("TAG", "File not found: " + fullPath+"/"+fileTailName);
       					afd = null;
       				}
       			} else {
       				afd = null;
       			}
       		}	
      	}
           
        return afd;
    }

    /**
     * Null until the first asset-step lookup, then holds whether raw data is present in the
     * assets.
     */
    public Boolean mIsRawDataIncluded = null;
    
    /**
     * Returns a cached descriptor, or looks one up and caches it. show_exception only controls
     * logging of an IOException, while a NullPointerException is always logged. In both failure
     * cases the result is null.
     */
    public final AssetFileDescriptor GetAssetFileDescriptorByName(String filename, boolean show_exception)
    {
		AssetFileDescriptor cur_afd = mAssetsFileDescriptors.get(filename);
		
        if (cur_afd == null) 
        {
            try 
            {
        		cur_afd = GetAssetFileDescriptor(filename,null);
        		mAssetsFileDescriptors.put(filename,cur_afd);
        		return cur_afd;
            }
            catch (IOException e) 
            {
            	if (show_exception) {
            		Log.w(LOG_TAG, "GetAssetFileDescriptor exception---------------------- "+filename);
            		e.printStackTrace();
            	}            		
            }
            catch (NullPointerException e) {
            	Log.e(LOG_TAG, "NullPointerException at GetAssetFileDescriptorByName "+filename + " : " + e.getMessage());
            	e.printStackTrace();
            }
        }
        
        return cur_afd;
    }

	/**
	 * Always does a fresh lookup and replaces the cache entry. The descriptor it replaces is not
	 * closed here.
	 */
	public final AssetFileDescriptor GetAssetFileDescriptorForClose(String filename)
	{
	    AssetFileDescriptor cur_afd;
		
	    try 
	    {
			cur_afd = GetAssetFileDescriptor(filename,null);
			mAssetsFileDescriptors.put(filename,cur_afd);
	    }
	    catch (IOException e) 
	    {
	    	Log.w("gameview", "GetAssetFileDescriptor exception---------------------- "+filename);
	    	cur_afd = null;
	    	e.printStackTrace();
	    }
	        
	    return cur_afd;
	}    

	/**
	 * Packs the descriptor, start offset and length together, so a reader can seek to Offset and
	 * read Length bytes. This matters when the file lies inside a zip or the APK and shares a
	 * descriptor with other entries.
	 */
	public AssetsFileDescriptorData GetAssetsFileDescriptorData(String name) 
	{
		AssetsFileDescriptorData data = null;
		AssetFileDescriptor assets_fd = GetAssetFileDescriptorByName(name,true);
		if (assets_fd != null)
		{
			data = new AssetsFileDescriptorData();
			data.FD = assets_fd.getFileDescriptor();
			data.Offset = assets_fd.getStartOffset();
			data.Length = assets_fd.getLength();
		}
		
		return data;
	}

	boolean IsPlatformResourcesAvaible(int[] availablePlatforms, int platform)
	{
		boolean result = false;
		
		for (int i=0;i<availablePlatforms.length;i++)
			if (availablePlatforms[i] == platform)
			{
				result = true;
				break;
			}
		
		return result;
	}
	
	String GetDisplayResolutionString()
	{
		return mDisplayResolution;
	}
	
	/**
	 * Chooses the platform slot for the display and sets mResolution, mUrlResolution and
	 * mDisplayResolution. It returns false and shows a dialog that finishes the activity when the
	 * display is too small. The resolution and size arrays are read as width,height pairs of
	 * matching length.
	 */
	public boolean SetUpAndCheckResolutions(final Activity activity)
	{
		int[] resolutions = ResValuesManager.getResolutions(mContext);
		int[] resourceSizes = ResValuesManager.getResourcesSize(mContext);
		
		// resolutions holds width,height pairs, so there are resolutions.length/2 listed platforms
		// plus one spare slot for an unlisted display; for example {800,480,1280,720} gives slots 0
		// and 1, with slot 2 spare. The spare slot of availablePlatforms stays 0.
		int[] availablePlatforms = new int[resolutions.length / 2 + 1];
		
		mResolutions = new Point[resolutions.length/2 + 1];
		mResSize = new Point[resolutions.length/2 + 1];
		
		for (int i=0;i<resolutions.length/2;i++) 
		{
			mResolutions[i] = new Point(resolutions[2*i],resolutions[2*i+1]);
			mResSize[i] = new Point(resourceSizes[2*i], resourceSizes[2*i+1]);
			availablePlatforms[i] = i;
		}
							
		WindowManager wm = activity.getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    	    
	    Integer xRes = Math.max(display.getWidth(), display.getHeight());
	    	    
	    // Only the longer display side is compared, and only with the first listed width. For
	    // example, an 800x480 display against a first entry of 1024x600 shows the dialog.
	    if (xRes < mResolutions[0].x) 
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	builder.setMessage(mContext.getString(R.string.wrong_resolution_message))
	    	.setCancelable(false)
	    	.setPositiveButton(mContext.getString(R.string.wrong_resolution_button), new DialogInterface.OnClickListener() 
	    	{				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					activity.finish();					
				}
			});
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    	return false;
	    }
	    
	    Integer yRes = Math.min(display.getWidth(), display.getHeight());   
	    // For a portrait activity the pair is swapped. For example, 1920x1080 becomes xRes 1080,
	    // yRes 1920, and mDisplayResolution is "1080x1920".
	    if (activity.getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
	    {
	    	// We are in portrait mode which means width and height are reversed
	    	int temp = xRes;
	    	xRes = yRes;
	    	yRes = temp;
	    }
	    mDisplayResolution = xRes.toString()+"x"+yRes.toString();
	    
	    // A first entry of 0x0 selects slot 0 directly. Otherwise only an exact width and height
	    // match sets the slot, and the spare last slot is not searched.
	    if (!(mResolutions[0].x == 0 && mResolutions[0].y == 0))
    	{
	    	mPlatformType = -1;
		    for (int i=0;i<mResolutions.length-1;i++)
		    {
		    	if (xRes==mResolutions[i].x && yRes==mResolutions[i].y)
		    	{
		    		mPlatformType = i;
		    		break;
		    	}
		    }    	
    	}
	    else
	    		mPlatformType = 0;
    	// An unmatched display fills the spare slot with its own size and copies the previous
    	// slot's resource size. Because the spare slot's availablePlatforms entry is 0, the descent
    	// below then settles on the highest listed platform.
    	if (mPlatformType == -1) 
    	{
    		mPlatformType = mResolutions.length-1;
    		mResolutions[mPlatformType] = new Point(xRes,yRes);
    		mResSize[mPlatformType] = new Point(mResSize[mPlatformType-1].x, mResSize[mPlatformType-1].y);
    	}
	    	
	    // pick the highest available platform not above the current one
	    if (availablePlatforms.length != 0)
	    {
	    	// Walks down from the chosen slot to the first index found in availablePlatforms. For
	    	// example, with two listed platforms and a 1920x1080 display, the spare slot 2 is skipped
	    	// and slot 1 wins, so mResolution becomes "1280x720".
	    	for (int i=mPlatformType;i>=0;i--)
	    		if (IsPlatformResourcesAvaible(availablePlatforms, i))
	    		{
	    			mPlatformType = i;
	    			break;
	    		}
	    } else {
	    	mPlatformType = 0;
	    }
		    		
		    		
	    // The URL resolution is taken by slot index and clamped to the last entry when the list is
	    // shorter.
	    String[] urlsResolutions = ResValuesManager.getUrlsResolutions(mContext);
		if (urlsResolutions!=null) {
			mUrlResolution = mPlatformType<urlsResolutions.length ? 
					urlsResolutions[mPlatformType] : urlsResolutions[urlsResolutions.length-1];
		}

		mResolution = mResolutions[mPlatformType].x+"x"+mResolutions[mPlatformType].y;

		Log.w("PackFilesManager", "Platform type=" + mPlatformType + " width=" + mResolutions[mPlatformType].x+" height="+mResolutions[mPlatformType].y);
	
		return true;
	}
	
	public int GetTexturesType()
	{
		return mTexturesType;		
	}
	
	public int GetPlatformType()
	{
		return mPlatformType;
	}

	/**
	 * Valid only after SetUpAndCheckResolutions has filled mResSize and set mPlatformType.
	 */
	Point GetPlatformResourceSize() {	
		return mResSize[mPlatformType];
	}
	
}
