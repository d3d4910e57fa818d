/*
 * Loads system notifications from the database and pushes them to the activity. On create it
 * deletes old notifications, logging any SQLException. When a view is attached, the list is loaded
 * and shown, and the top-refresh indicator is set from refreshingTop. The DatabaseHelper is
 * fetched lazily, the first time either path needs it.
 */
package pl.bralelix.gxcontrol.features.systemNotification;

import android.os.Bundle;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.List;

import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.SystemNotification;
import pl.bralelix.gxcontrol.features.SecuredPresenter;

public class SystemNotificationsPresenter extends SecuredPresenter<SystemNotificationsActivity> {

	/**
	 * Passed to the view's setTopRefreshing on each refresh, then reset to false by
	 * displayNotifications.
	 */
	private boolean refreshingTop = false;

	private List<SystemNotification> systemNotificationsList;
	private DatabaseHelper databaseHelper;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		try {
			if (databaseHelper == null) {
				databaseHelper = DatabaseHelper.getInstance(getView());
			}

			databaseHelper.getSystemNotifsDao().deleteOldNotifications();
		} catch (SQLException e) {
			Debug.e(e, "Deleting old System notifications failed.");
		}
	}

	@Override
	protected void onTakeView(SystemNotificationsActivity view) {
		super.onTakeView(view);
		displayNotifications();
	}

	public void refreshSystemNotifications() {
		systemNotificationsList = getNotificationFromDB();
		if (getView() != null) {
			getView().showSystemNotifications(systemNotificationsList);
			getView().setTopRefreshing(refreshingTop);
		}
	}

	/**
	 * Returns null if any exception is thrown while loading, after logging it, so callers may get
	 * null instead of an empty list.
	 */
	public List<SystemNotification> getNotificationFromDB() {
		List<SystemNotification> systemNotifsList = null;
		try {
			if (databaseHelper == null) {
				databaseHelper = DatabaseHelper.getInstance(getView());
			}

			systemNotifsList = databaseHelper.getSystemNotifsDao().getSystemNotifs();

		} catch (Exception e) {
			Debug.e(e, "Loading central data from DB exception.");
		}
		return systemNotifsList;
	}


	/**
	 * The list is handed to the view twice: once inside refreshSystemNotifications, when a view is
	 * attached, and once here.
	 */
	public void displayNotifications() {
		refreshSystemNotifications();
		getView().showSystemNotifications(systemNotificationsList);
		refreshingTop = false;
	}

}
