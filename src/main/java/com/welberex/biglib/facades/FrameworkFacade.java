/*
 * Opens the subscriber screen by starting SubscriberActivity from the context the caller passes
 * in.
 */
package com.welberex.biglib.facades;

import android.content.Context;
import android.content.Intent;

import com.welberex.subscriber.SubscriberActivity;

public class FrameworkFacade 
{
	public static void showNewsLetter(Context context)
	{
		context.startActivity(new Intent(context, SubscriberActivity.class));
	}
}
