/*
 * Robolectric tests for FirebaseMessagingService.onMessageReceived, fed data messages built from
 * key/value pairs. A record flag opens MainActivity at that record, a call flag places a phone
 * call, and any other message posts a notification whose tap opens the app. Both candidate sounds
 * are registered with ShadowMediaPlayer and every created player is collected, so tests can check
 * which source played and that silent or vibrate ringer modes play nothing.
 */
package com.zalsavel.salezrobot.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.zalsavel.salezrobot.MainActivity;
import com.zalsavel.salezrobot.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    /**
     * Resource URI of the bundled chime, the source expected when a module's setting is Chime.
     */
    private static final String CHIME = "android.resource://com.zalsavel.salezrobot/" + R.raw.chime;

    /**
     * The system default notification sound, expected for any module whose setting is not Chime.
     */
    private static final Uri TONE = Settings.System.DEFAULT_NOTIFICATION_URI;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Registers both sounds so players given them can prepare and start, and collects each created
     * player's shadow in players.
     */
    @Before
    public void registerSounds() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHIME), info);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Takes alternating keys and values, stores them as strings in a bundle, and delivers it to a
     * freshly set-up service.
     */
    private void receive(String... fields) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < fields.length; i += 2) {
            bundle.putString(fields[i], fields[i + 1]);
        }
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void recordMessageOpensTheAppAtTheRecord() {
        receive("push_to_mobile_record", "1", "recordid", "41", "moduleid", "18", "modulelabel", "Leads",
                "module_col_name", "lead_name", "dbname", "acme", "curUserId", "7", "module_type", "2");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly a new, cleared task, and several keys are renamed, such as
        // recordid to record_id and curUserId to user_id.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        String[][] extras = {{"from", "notification"}, {"record_id", "41"}, {"module_id", "18"},
                {"module_title", "Leads"}, {"module_col_name", "lead_name"}, {"db_name", "acme"},
                {"user_id", "7"}, {"module_type", "2"}};
        for (String[] extra : extras) {
            assertEquals(extra[1], intent.getStringExtra(extra[0]));
        }
    }

    @Test
    public void callMessagePlacesTheCall() {
        receive("push_to_mobile_call", "1", "push_to_mobile_number", "+15550100");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        // The number becomes a tel: URI on an ACTION_CALL intent.
        assertEquals(Uri.parse("tel:+15550100"), intent.getData());
    }

    @Test
    public void otherMessagePostsANotificationThatOpensTheApp() {
        receive("title", "New ticket", "message", "Printer down", "current_database", "acme",
                "recordid", "41", "userid", "7", "moduleid", "5");
        Notification notification = notifications().get(0);
        // The notification is posted on a fixed channel id, and the current database becomes the
        // title of its first action.
        assertEquals("Salezrobot@1", notification.getChannelId());
        assertEquals("New ticket", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Printer down", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("acme", notification.actions[0].title);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getStringExtra("from"));
        assertEquals("41", tap.getStringExtra("record_id"));
        // The tap intent carries module_id "12" and title "Notification" instead of the message's
        // moduleid "5".
        assertEquals("12", tap.getStringExtra("module_id"));
        assertEquals("Notification", tap.getStringExtra("module_title"));
        assertEquals("acme", tap.getStringExtra("db_name"));
        assertEquals("7", tap.getStringExtra("user_id"));
        // Notification ids start at 1000 or above.
        assertTrue(tap.getIntExtra("notification_id", 0) >= 1000);

        receive("title", "Second", "message", "Again");
        assertEquals(2, notifications().size());
        // A second message adds a second notification but reuses the single channel.
        assertEquals(1, shadowOf(notificationManager).getNotificationChannels().size());
    }

    @Test
    public void modulesPlayTheirSoundsFromTheSettings() {
        String[] settings = {"flutter.lead_sound", "flutter.ticket_sound", "flutter.attendance_sound"};
        // Module 18 reads lead_sound, 28 reads ticket_sound and 11 reads attendance_sound, while 5
        // has no setting here and never chimes.
        String[] modules = {"18", "28", "11", "5"};
        for (int chimed = 0; chimed < settings.length; chimed++) {
            SharedPreferences.Editor editor = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
            for (int i = 0; i < settings.length; i++) {
                editor.putString(settings[i], i == chimed ? "Chime" : "default");
            }
            editor.commit();
            for (int i = 0; i < modules.length; i++) {
                players.clear();
                receive("title", "t", "moduleid", modules[i]);
                assertEquals(1, players.size());
                // Only the module set to Chime plays the chime, every other module plays the
                // default tone, and exactly one player starts per message.
                assertEquals(i == chimed ? DataSource.toDataSource(CHIME) : DataSource.toDataSource(app, TONE),
                        players.get(0).getDataSource());
                assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            }
        }
        // Three settings times four modules gives 12 notifications.
        assertEquals(12, notifications().size());

        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        // With no saved settings, a message still notifies, bringing the total to 13.
        receive("title", "t", "moduleid", "18");
        assertEquals(13, notifications().size());
    }

    @Test
    public void silentAndVibrateRingersPlayNothingButStillNotify() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int mode : new int[]{AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
            audioManager.setRingerMode(mode);
            receive("title", "t", "moduleid", "18");
        }
        // Silent and vibrate modes create no player, yet both messages still post.
        assertTrue(players.isEmpty());
        assertEquals(2, notifications().size());
    }

    @Test
    public void recordFlagWinsOverCallFlagAndNeitherNotifies() {
        receive("push_to_mobile_record", "1", "push_to_mobile_call", "1", "push_to_mobile_number", "5");
        // With both flags set, only the record activity starts; no call follows and nothing is
        // posted.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(notifications().isEmpty());

        // Flags of "0" count as unset, so the message falls through to a notification.
        receive("push_to_mobile_record", "0", "push_to_mobile_call", "0", "title", "t");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, notifications().size());
    }
}
