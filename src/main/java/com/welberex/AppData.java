/*
 * Holds one process-wide PackFilesManager, created and initialised only on the first Init call;
 * later Init calls keep that instance.
 */
package com.welberex;

import android.content.Context;

public class AppData
{
	private static PackFilesManager mPackFilesManager = null;
	
	public static void Init(Context context)
	{
		if (mPackFilesManager == null) {
			mPackFilesManager = new PackFilesManager();
			mPackFilesManager.Init(context);
		}
	}
	
	/**
	 * Returns null until Init has run once.
	 */
	public static PackFilesManager GetPackFilesManager()
	{
		return mPackFilesManager;
	}
}
