/*
 * Service that hands each widget list request a new NotificationWidgetFactory, built with the
 * application context and that request's intent.
 */
package com.tibco.tibbr.android.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new NotificationWidgetFactory(this.getApplicationContext(), intent));
	}
}
