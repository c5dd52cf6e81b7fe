/*
 * Stand-in for the home screen's widget host (the system's AppWidgetService), which a device has
 * and Robolectric lacks: Robolectric's AppWidgetManager shows the views pushed to a widget id but
 * drops those pushed to a provider with updateAppWidget(ComponentName, RemoteViews). Here they go
 * to every widget of that provider, as on a device. A test that shows widgets runs with
 * @Config(shadows = WidgetHost.class).
 */
package nc.zimme.widgethost;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
