/*
 * Receives Firebase push messages and turns them into status-bar notifications, stored records and
 * bus events. System notifications need no device and are shown and saved as SystemNotification.
 * Auto-discovery replies are posted on the EventBus as SmsDataMessage. Other messages are matched
 * to a stored Central by the cleaned device key and, if the filter allows, shown and saved as
 * Notification; pushes for unknown devices lead to unregistration with the push server. The event
 * type number maps the same way in every mapping (1-3 alarm, 4 arming, 5 blocking, 6 diagnostics,
 * anything else rest) to colour, channel and ringtone.
 */
package pl.bralelix.gxcontrol.features.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.noties.debug.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.format.ISODateTimeFormat;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Notification;
import pl.bralelix.gxcontrol.database.domain.SystemNotification;
import pl.bralelix.gxcontrol.features.managment.sms.message.SmsDataMessage;
import pl.bralelix.gxcontrol.features.systemNotification.HandleSystemNotifClickService;
import pl.bralelix.push_client_android.PushConfig;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;

@SuppressWarnings("deprecation")
@EService
public class MyGcmListenerService extends FirebaseMessagingService implements UnregisterPushHandler, RegisterPushHandler {

    private static final String ALARM_CHANNEL = "alarm_channel";
    private static final String ARMING_CHANNEL = "arming_channel";
    private static final String BLOCKING_CHANNEL = "blocking_channel";
    private static final String DIAGNOSTICS_CHANNEL = "diagnostics_channel";
    private static final String REST_CHANNEL = "rest_channel";
    private static final String SYSTEM_CHANNEL = "system_channel";

	public static final String NOTIF_INTENT = "pl.bralelix.gxcontrol.NOTIFICATION_INTENT";
	/**
	 * Key of the device in the push data, also used as the extra on the click intent that
	 * HandleNotifClickService reads.
	 */
	public static final String IMEI_OR_MAC = "mac";

	private static final String TYPE = "type";
	private static final String TEXT = "text";
	private static final String TITLE = "title";
	private static final String DATETIME = "datetime";
	private static final String ZONED_DATETIME = "zoned_datetime";
	private static final String EVENT_TYPE = "event_type";
	private static final String RESULT = "result";
	private static final String ID = "id";
	private static final String TOKEN = "authorizationKey";
	private static final String PHONE_NUMBER = "phoneNumber";
	/**
	 * A key longer than MAX_MAC_LENGTH is treated as an IMEI; both lengths are also used to cut
	 * the padded key that the push server sends.
	 */
	private static final int MAX_IMEI_LENGTH = 15;
	private static final int MAX_MAC_LENGTH = 12;
	@Pref
	protected Prefs_ prefs;

	@App
	protected Gx app;
	@SystemService
    protected NotificationManager notificationManager;

    /**
     * Fetched lazily in write.
     */
    private EventBus bus;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Debug.i("GCM token changed, registering again for notifications. New Token: " + token);
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(MyGcmListenerService.this);
            List<Central> centrals = dbHelper.getCentralsDao().getCentralsWithNotificationsOn();

            if (centrals != null && !centrals.isEmpty()) {
                for (Central central : centrals)
                    new PushServerRegistrationAT(this, getFormattedImeiOrMac(central.getImeiOrMac()),
                            central.getCode(), this, central.getNotificationsFilter(),
                            PushConfig.CentralType.GX.toString());
            }
        } catch (Exception e) {
            Debug.e("Register with new token failed.", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Debug.d("Received FCM message from %s: %s", from, data);

        String type = data.get(TYPE);
        String imeiOrMac = data.get(MyGcmListenerService.IMEI_OR_MAC);

        // Handled before the device-key check, so system notifications need no device key.
        if (type != null && type.equals("system-notification")) {
            String notificationText = data.get(TEXT);
            String notificationTitle = data.get(TITLE);
            // A missing datetime is passed on empty, which fails to parse and keeps time 0.
            String notificationDatetime = data.get(ZONED_DATETIME) != null ? data.get(ZONED_DATETIME) : "";
            buildAndShowSystemNotification(notificationTitle, notificationText, notificationDatetime);

            Intent intent = new Intent();
            intent.setAction(NOTIF_INTENT);
            sendBroadcast(intent);
            return;
        }

        // Every branch below needs a device key.
        if (imeiOrMac == null) {
            Debug.w("GCM message had no IMEI set.");
            return;
        } else {
            imeiOrMac = getCleanedImeiOrMac(imeiOrMac);
        }

        String result = data.get(RESULT);
        if (type != null && result != null && type.equals("auto-discovery")) {
            // For any result other than SUCCESS, id, token and phone number are null, so the
            // subscriber receives only the key.
            String id = (result.equals("SUCCESS") ? data.get(ID) : null);
            String token = (result.equals("SUCCESS") ? data.get(TOKEN) : null);
            String phoneNumber = (result.equals("SUCCESS") ? data.get(PHONE_NUMBER) : null);
            write(new SmsDataMessage(imeiOrMac, id, token, phoneNumber));
        } else {
            Central central = findCentral(imeiOrMac);

            if (central != null) {
                String text = data.get(TEXT);
                if (text != null) {
                    // A missing datetime is passed on empty; showTextNotification then takes the
                    // time of receipt.
                    String datetime = data.get(DATETIME) != null ? data.get(DATETIME) : "";
                    // A missing or non-numeric event type stays 0 and falls into the rest mapping;
                    // parseInt also throws NumberFormatException on null.
                    int eventType = 0;
                    try {
                        eventType = Integer.parseInt(data.get(EVENT_TYPE));
                    } catch (NumberFormatException ignore) {}
                    String centralFilter = central.getNotificationsFilter();
                    // Type 7 is always shown; any other type only if the central's filter contains
                    // a "1". For example, filter "0000" with type 4 shows nothing and saves
                    // nothing.
                    if ((eventType == 7) || centralFilter.contains("1")) {
                        showTextNotification(central, text, datetime, eventType);
                    }
                } else {
                    Debug.w("Unrecognized GCM message.");
                }
                // The broadcast is sent even when the text was missing or the type was filtered
                // out.
                Intent intent = new Intent();
                intent.setAction(NOTIF_INTENT);
                sendBroadcast(intent);
            } else { //push na urzadzenie, którego nie ma w bazie
                // The key is padded as in getFormattedImeiOrMac before unregistering, so the
                // server sees the same form used at registration.
                unregisterCentral(imeiOrMac.length() > MAX_MAC_LENGTH ? imeiOrMac + "1" : imeiOrMac + "0000");
            }
        }
    }

    private void unregisterCentral(String key) {
        // Unregistration uses a fixed code rather than the central's own code.
        new PushServerUnregistrationAT(this, key, "0000000000000000", this, PushConfig.CentralType.GX.toString());
    }

    /**
     * A key is read as a padded MAC when "0000" sits at index 12; otherwise it is read as an IMEI.
     * For example, "AABBCCDDEEFF0000" gives "AABBCCDDEEFF", and a 16-char IMEI key gives its first
     * 15 chars. A key shorter than 15 chars without that padding makes substring throw.
     */
    private String getCleanedImeiOrMac(String imeiOrMac) {
        if (!imeiOrMac.startsWith("0000", MAX_MAC_LENGTH)) {
            return imeiOrMac.substring(0, MAX_IMEI_LENGTH).toUpperCase(Locale.getDefault());
        } else {
            return imeiOrMac.substring(0, MAX_MAC_LENGTH).toUpperCase(Locale.getDefault());
        }
    }

    @Nullable
    private Central findCentral(String imeiOrMac) {
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(MyGcmListenerService.this);
            return dbHelper.getCentralsDao().getCentralForImeiOrMac(imeiOrMac);
        } catch (Exception e) {
            Debug.e("Failed to find central for notification", e);
            return null;
        }
    }

	private void showTextNotification(Central central, String text, String datetime, int type) {
        // getColorForType returns a resource id, which is resolved here.
        int color = getResources().getColor(getColorForType(type));
        // The datetime is parsed as a local date with optional time (an empty one gives the time
        // of receipt); the result becomes the notification's "when".
        Long time = datetime.isEmpty() ? System.currentTimeMillis()
                : ISODateTimeFormat.localDateOptionalTimeParser().parseMillis(datetime);
        buildAndShowNotification(central, text, null, time, color, type);
    }

    /**
     * The central's id serves as both the PendingIntent request code and the notification id, so
     * each central has one notification that later pushes replace. FLAG_UPDATE_CURRENT refreshes
     * the extra on the reused intent.
     */
    private void buildAndShowNotification(Central central, String text, String subText, Long time, int color, int type) {
        Intent intent = new Intent(this, HandleNotifClickService.class);
        intent.putExtra(IMEI_OR_MAC, central.getImeiOrMac());
        PendingIntent pendingIntent = PendingIntent.getService(this, central.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = getLargeIcon(central, color);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_simple_white_24dp)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setLargeIcon(largeIcon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLights(Color.WHITE, 300, 200)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(time)
                .setContentTitle(central.getName())
                .setContentText(text);
        // From Android O on, the sound belongs to the channel; before that it is set on the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotificationChannel(type);
            builder.setChannelId(getNotificationChannelID(type));
        } else {
            builder.setSound(getSoundForNotificationType(type));
        }
        if (subText != null)
            builder.setSubText(subText);
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(MyGcmListenerService.this);
			List<pl.bralelix.gxcontrol.database.domain.Notification> unseenNotifs = dbHelper.getNotifsDao().getUnseenNotifs(central);
			// Unseen notifications stored for this central are stacked under the new text. The new
			// one is saved only after notify, so it is not yet among them. With 2 unseen, the
			// inbox shows 3 lines and the number is 3.
			if (unseenNotifs.size() > 0) {
				NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
						.setBigContentTitle(central.getName())
						.setSummaryText(" ");
				style.addLine(text);
				for (pl.bralelix.gxcontrol.database.domain.Notification unseenNotif : unseenNotifs) {
					style.addLine(unseenNotif.getText());
				}
				builder.setNumber(unseenNotifs.size()+1).setStyle(style);
			}
			notificationManager.notify(central.getId().intValue(), builder.build());

            // The bitmap is recycled only after build has taken it.
            largeIcon.recycle();
			// The stored record keeps both the event time from the push and the time of receipt.
			pl.bralelix.gxcontrol.database.domain.Notification notification =
					new pl.bralelix.gxcontrol.database.domain.Notification(null, text, time, new Date(), central);
			dbHelper.getNotifsDao().create(notification);
		} catch (Exception e) {
			Debug.e("Failed to create notification in database.", e);
		}
    }

    private void buildAndShowSystemNotification(String notificationTitle, String notificationText, String datetime) {
	    // Stays 0 when parsing fails, which also becomes the notification's "when".
	    Long time = 0L;
        try {
            // Expects milliseconds and a zone offset; any other form throws ParseException and is
            // only printed.
            time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ").parse(datetime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, HandleSystemNotifClickService.class);
        // Request code 0 and notification id 0 mean each system notification replaces the previous
        // one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_simple_white_24dp)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLights(Color.WHITE, 300, 200)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setWhen(time)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(SYSTEM_CHANNEL,
                    "GX Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(SYSTEM_CHANNEL);
        }
        try {
            notificationManager.notify(0, builder.build());
            pl.bralelix.gxcontrol.database.domain.SystemNotification notification =
                    new pl.bralelix.gxcontrol.database.domain.SystemNotification(null, notificationText, notificationTitle, time, new Date());
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(MyGcmListenerService.this);
            dbHelper.getSystemNotifsDao().create(notification);
        } catch (Exception e) {
            Debug.e("Failed to create notification in database.", e);
        }
    }

    /**
     * Draws a circle filled with the type colour, sized to the smaller large-icon dimension, and
     * centres the central's icon on it.
     */
    private Bitmap getLargeIcon(Central central, int color) {
        int largeIconWidth = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int largeIconHeight = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int size = Math.min(largeIconWidth, largeIconHeight);
        size = Math.min(size, largeIconHeight);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                getResources().obtainTypedArray(R.array.central_icons_white_48dp).getResourceId(central.getIcon(), 0));
        canvas.drawBitmap(icon, (size / 2) - (icon.getWidth() / 2), (size / 2)- (icon.getHeight() / 2), null);
        return bitmap;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setNotificationChannel(int type) {
        String channelID = getNotificationChannelID(type);
        NotificationChannel channel;
        if (notificationManager.getNotificationChannel(channelID) != null) {
            notificationManager.deleteNotificationChannel(channelID);
        }

        channel = new NotificationChannel(channelID, getNotificationChannelName(type),
                NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(getSoundForNotificationType(type), audioAttributes);
        notificationManager.createNotificationChannel(channel);
    }

    private String getNotificationChannelName(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
                return getString(R.string.alarm_ringtone);
            case 4:
                return getString(R.string.arming_ringtone);
            case 5:
                return getString(R.string.block_ringtone);
            case 6:
                return getString(R.string.diagnostics_ringtone);
            default:
                return getString(R.string.rest_ringtone);
        }
    }

    /**
     * Reads the ringtone URI stored for the type's group. It falls back to the default
     * notification sound when no ringtone can be resolved from the URI.
     */
    private Uri getSoundForNotificationType(int type) {
        String uriString;
        switch (type) {
            case 1:
            case 2:
            case 3:
                uriString = prefs.alarmRingtone().get();
                break;
			case 4:
				uriString = prefs.armingRingtone().get();
				break;
            case 5:
				uriString = prefs.blockRingtone().get();
				break;
            case 6:
				uriString = prefs.diagnosticsRingtone().get();
				break;
			default:
				uriString = prefs.restRingtone().get();
				break;
		}
		Uri uri = Uri.parse(uriString);
		if (uri == null || RingtoneManager.getRingtone(this, uri) == null) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		return uri;
	}

    /**
     * Posts to the default EventBus, which is fetched on first use.
     */
    private void write(Object message) {
        if (bus == null) {
            bus = EventBus.getDefault();
        }
        bus.post(message);
    }

    /**
     * Results reported by the push client are not acted on.
     */
    @Override
    public void PushUnregisterSuccess(String key) {

    }

    @Override
    public void PushUnregisterFail(String key) {

    }

    @Override
    public void PushRegisterSuccess(String key) {

    }

    @Override
    public void PushRegisterFail(String key) {

    }

    @Override
    public void PushRegisterWrongCentralType(String key) {

    }

    @Override
    public void PushRegisterDisabled(String key) {

    }

    @Override
    public void PushRegisterUnexpectedFail(String key) {

    }

    /**
     * Pads a key to the form the push server uses and is the inverse of getCleanedImeiOrMac. A
     * 15-char IMEI gets "1" appended, so index 12 can never start "0000". A 12-char MAC gets
     * "0000" appended.
     */
    private String getFormattedImeiOrMac(String imeiOrMac) {
        if (imeiOrMac.length() > MAX_MAC_LENGTH) {
            return imeiOrMac + "1";
        } else {
            return imeiOrMac + "0000";
        }
    }

    /**
     * Returns a color resource id, not a color value.
     */
    private int getColorForType(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
                return R.color.event_red;
            case 4:
                return R.color.event_green;
            case 5:
                return R.color.event_magenta;
            case 6:
                return R.color.event_yellow;
            default:
                return R.color.event_gray;
        }
    }

    /**
     * Uses the same grouping as getNotificationChannelName and getSoundForNotificationType, so
     * each channel has one name and one sound.
     */
    private String getNotificationChannelID(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
                return ALARM_CHANNEL;
            case 4:
                return ARMING_CHANNEL;
            case 5:
                return BLOCKING_CHANNEL;
            case 6:
                return DIAGNOSTICS_CHANNEL;
            default:
                return REST_CHANNEL;
        }
    }
}
