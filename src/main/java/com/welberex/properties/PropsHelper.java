/*
 * Reads java.util.Properties from a plain file or from one entry inside a zip archive, and writes
 * properties into one entry of a zip archive. Both loaders parse the same bytes twice, first in
 * the XML properties format and then in the key=value text format. They keep the XML result
 * whenever it is non-empty. Neither loader throws: a missing file or entry, an unreadable archive,
 * or content that gives no keys is logged and returns an empty Properties. The writer streams
 * every existing entry into a fresh archive and reports success as a boolean.
 */
package com.welberex.properties;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PropsHelper {
    
    private static final String TAG             = PropsHelper.class.getSimpleName();
    
    /**
     * Returns an empty Properties for a null file, a missing file, or content that gives no keys
     * under either parser; it never returns null.
     */
    public static Properties loadPropertiesFromFile(File file) {
        
        Properties ret                          = new Properties();
        Properties propsFromXML                 = new Properties();
        Properties propsFromKeyValuePairsFile   = new Properties();
                
        if(file != null) {
            // The XML pass comes first because its result wins. On a key=value file it throws
            // InvalidPropertiesFormatException, so parsing moves on to the text pass. That catch
            // must come before IOException because it is a subclass of it.
            try (InputStream instream = new FileInputStream(file)) {
                propsFromXML.loadFromXML(instream);
            } catch (InvalidPropertiesFormatException e1) {
                // XML load failed, will try to parse as key-values file
            } catch (FileNotFoundException e1) {
                Log.w(TAG, "Failed to load properties from file : Properties file not found");
                return ret;
            } catch (IOException e1) {
    
            }
            try {
                // A second stream is opened because the XML pass consumed the first, so the file
                // is read again from the start.
                InputStream instream = new FileInputStream(file);
                propsFromKeyValuePairsFile.load(instream);
                instream.close();
            } catch (FileNotFoundException e1) {
                Log.w(TAG, "Failed to load properties from file : Properties file not found");
                return ret;
            } catch (IOException e1) {
            
            }
            try {
                if(propsFromXML.isEmpty() && propsFromKeyValuePairsFile.isEmpty()) {
                    // Thrown only to reach the catch below, so input that is empty under both
                    // parsers is logged and the empty set is returned.
                    throw new InvalidPropertiesFormatException("Invalid properties format or empty");
                }
                // Example: a file holding "a=1" fails the XML pass, the text pass gives {a=1}, and
                // that set is returned.
                ret = !propsFromXML.isEmpty() ? propsFromXML : propsFromKeyValuePairsFile;
                Log.d(TAG, "Properties successfully loaded");
            } catch(InvalidPropertiesFormatException e) {
                Log.w(TAG, "Failed to load properties from file : Invalid properties format or empty");
            }
        }
        return ret;
    }
    

    /**
     * Looks up propsFilePath by exact entry name inside the archive at zipFilePath. Any failure,
     * from opening the archive to parsing the entry, is logged and gives an empty Properties.
     */
    public static Properties loadPropertiesFromZip(String zipFilePath, String propsFilePath) {
        
        Properties ret                          = new Properties();
        Properties propsFromXML                 = new Properties();
        Properties propsFromKeyValuePairsFile   = new Properties();
        
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(new File(zipFilePath));
        
            try {
                final ZipEntry entry = zipFile.getEntry(propsFilePath);
                if(entry == null) {
                    zipFile.close();
                    // Caught a few lines down and logged as "not found", not as an archive error.
                    throw new FileNotFoundException(); // file isn't found
                } 
                InputStream instream;
                try {
                    instream = zipFile.getInputStream(entry);
                    propsFromXML.loadFromXML(instream);
                    instream.close();
                } catch (InvalidPropertiesFormatException e1) {
                    // XML load failed, will try to parse as key-values file
                } catch (IOException e1) {
                    
                }
                try {
                    // getInputStream is called again to get a fresh stream at the entry's first
                    // byte, because the XML pass consumed the previous one.
                    instream = zipFile.getInputStream(entry);
                    propsFromKeyValuePairsFile.load(instream);
                    instream.close();
                } catch (IOException e1) {
                    // files parsing failed
                }
                if(propsFromXML.isEmpty() && propsFromKeyValuePairsFile.isEmpty()) {
                    zipFile.close();
                    throw new InvalidPropertiesFormatException("Invalid properties format or empty");
                }
                ret = !propsFromXML.isEmpty() ? propsFromXML : propsFromKeyValuePairsFile;
                Log.d(TAG, "Properties successfully loaded");
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Failed to load properties from file : Properties file not found");
            } catch (InvalidPropertiesFormatException e) {
                Log.w(TAG, "Failed to load properties from file : Invalid properties format or empty");
            }
        
            zipFile.close();
        
        } catch (ZipException e1) {
            // ZipException extends IOException and is caught first, so a malformed archive gets
            // its own log line.
            Log.w(TAG, "Failed access zipFile : ZipException occured");
            e1.printStackTrace();
        } catch (IOException e1) {
            Log.w(TAG, "Failed access zipFile : IOException occured");
            e1.printStackTrace();
        }
    
        return ret;
    }
    
    /**
     * Replaces or adds the entry propsFilePath in zipFile by renaming the archive to a temp file
     * and rebuilding it entry by entry. Returns true only after the rebuilt archive is closed.
     * Returns false if the rename or any IO step fails.
     */
    public static boolean storePropertiesToZip(File zipFile, String propsFilePath, Properties properties) {
        boolean ret = false;
        boolean isPropsStored = false;
        File tempFile = null;
        try {
            // createTempFile only reserves a unique name; the empty file is deleted at once so the
            // rename below can move the archive onto that name.
            tempFile = File.createTempFile(zipFile.getName(), null);
            tempFile.delete();
            if(zipFile.renameTo(tempFile)) {
                byte[] buf = new byte[1024];
                ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
                ZipOutputStream zout = new ZipOutputStream (new FileOutputStream(zipFile));
                ZipEntry entry = zin.getNextEntry();
                while (entry != null) {
                    // Matches ignoring case, but the replacement is always written under the
                    // spelling of propsFilePath. For example, an entry
                    // "meta-inf/WELBEREX.properties" comes back as "META-INF/welberex.properties".
                    if(entry.getName().equalsIgnoreCase(propsFilePath)) { 
                        Log.d(TAG, "Props file found, updating");
                        // The old entry's bytes are never read; the next getNextEntry skips what
                        // is left of them.
                        zout.putNextEntry(new ZipEntry(propsFilePath));
                        properties.store(zout, null);
                        zout.closeEntry();
                        isPropsStored = true;
                    } else {
                       // Only the name is carried over, so each copied entry is written with
                       // ZipOutputStream's default method and a fresh timestamp.
                       zout.putNextEntry(new ZipEntry(entry.getName()));
                       int len;
                       // read returns -1 at the end of the current entry, which ends the copy of
                       // that entry.
                       while ((len = zin.read(buf)) > 0) {
                           zout.write(buf, 0, len);
                       }
                       zout.closeEntry();
                    }
                    entry = zin.getNextEntry();
                }
    
                // No entry matched, so the properties are appended as the last entry.
                if(!isPropsStored) {
                    Log.d(TAG, "No props file found, writing new props file");
                    zout.putNextEntry(new ZipEntry(propsFilePath));
                    properties.store(zout, null);
                    zout.closeEntry();
                }
            
                // The new archive is complete only once zout.close writes the zip directory. If an
                // IOException occurs after the rename, the temp file still holds the original and is
                // moved back.
                zin .close();
                zout.close();
                // The temp copy of the original archive is removed only after the new archive is
                // fully written.
                tempFile.delete();
                ret = true;
            } else {
                Log.w(TAG, "Moving to temp file failed");
            }
        } catch (IOException e) {
            Log.w(TAG, "Error while storing poperties");
            if (tempFile != null && tempFile.exists())
                tempFile.renameTo(zipFile);
        }
        return ret;
    }
}
