/*
 * Handles Firebase Cloud Messaging data messages by turning their data map into JSON and routing
 * on flags. If push_to_mobile_record is "1", it relaunches the app straight into a record.
 * Otherwise, if push_to_mobile_call is "1", it dials push_to_mobile_number. Otherwise it posts a
 * notification whose tap opens MainActivity, and plays a sound chosen from preferences stored by
 * the app. Missing keys read as empty strings through optString, and any exception is printed and
 * ends handling of that message.
 */
package com.zalsavel.salezrobot.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zalsavel.salezrobot.MainActivity;
import com.zalsavel.salezrobot.R;

import java.util.Random;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Every incoming message goes through handleMessage.
        handleMessage(message);


    }

 /**
  * ACTION_CALL dials at once without the dialer confirmation screen and needs the CALL_PHONE
  * permission; NEW_TASK is required to start an activity from a service.
  */
 private void placeCall(String mobile_number) {

        String dial="tel:"+mobile_number;
        Intent intent=new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(dial));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }


    /**
     * Plays a sound only in normal ringer mode; silent and vibrate modes only print a line.
     */
    private void playNotificationSound(String moduleId) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        MediaPlayer mp;

        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                System.out.println("****** Silent");
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                System.out.println("****** Vibrate");
                break;

            case AudioManager.RINGER_MODE_NORMAL:

                // Sound names are lowercased and stripped of spaces to match raw resource names,
                // so "Bell Ring" looks up raw "bellring".
                SharedPreferences sharedPreferences =getSharedPreferences( "FlutterSharedPreferences" , MODE_PRIVATE);
                String lead_sound=sharedPreferences.getString("flutter.lead_sound","");
                lead_sound=lead_sound.toLowerCase().replace(" ","");

                String ticket_sound=sharedPreferences.getString("flutter.ticket_sound","");
                ticket_sound=ticket_sound.toLowerCase().replace(" ","");

                String attendance_sound=sharedPreferences.getString("flutter.attendance_sound","");
                attendance_sound=attendance_sound.toLowerCase().replace(" ","");


                // Module ids "18", "28" and "11" each pick their own preferred sound unless it is
                // set to "default"; any other id, or "default", uses the system notification
                // sound.
                if(moduleId.equals("18") && !lead_sound.equals("default")){
                    mp=MediaPlayer.create(getBaseContext(),getResources().getIdentifier(lead_sound, "raw", this.getPackageName()));
                }else if (moduleId.equals("28") && !ticket_sound.equals("default")){
                    mp=MediaPlayer.create(getBaseContext(),getResources().getIdentifier(ticket_sound, "raw", this.getPackageName()));
                }else if (moduleId.equals("11") && !attendance_sound.equals("default")){
                    mp=MediaPlayer.create(getBaseContext(),getResources().getIdentifier(attendance_sound, "raw", this.getPackageName()));
                }
                else{
                    Uri tone = Settings.System.DEFAULT_NOTIFICATION_URI;
                    mp=MediaPlayer.create(getBaseContext(),tone);
                }

                // MediaPlayer.create returns null when it cannot prepare the source; the
                // completion listener releases each player once it finishes.
                if (mp != null) {
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                }


                break;
        }
    }




    private void handleMessage(@NonNull RemoteMessage message) {



        try {

            // Payload values are strings, so flags are compared to "1" and ids are passed on as
            // strings.
            JSONObject payloadJson=new JSONObject(message.getData());
            String push_to_mobile_record=payloadJson.optString("push_to_mobile_record");
              if(push_to_mobile_record.equals("1")){

                  // Relaunches the app's launch activity with a fresh task and record extras; no
                  // notification is posted on this path.
                  Intent intent = getBaseContext().getPackageManager()
                          .getLaunchIntentForPackage(getBaseContext().getPackageName());

                  if (intent != null) {
                      intent.setFlags(
                              Intent.FLAG_ACTIVITY_NEW_TASK |
                                      Intent.FLAG_ACTIVITY_CLEAR_TASK
                      );
                  }
                  intent.putExtra("from", "notification");
                  intent.putExtra("record_id", payloadJson.optString("recordid"));
                  intent.putExtra("module_id", payloadJson.optString("moduleid"));
                  intent.putExtra("module_title", payloadJson.optString("modulelabel"));
                  intent.putExtra("module_col_name", payloadJson.optString("module_col_name"));
                  intent.putExtra("db_name", payloadJson.optString("dbname"));
                  intent.putExtra("user_id", payloadJson.optString("curUserId"));
                  intent.putExtra("module_type",payloadJson.optString("module_type"));
                  getBaseContext().startActivity(intent);
                  return;
             }

              String push_to_mobile_call=payloadJson.optString("push_to_mobile_call");
              if (push_to_mobile_call.equals("1")){

                  placeCall(payloadJson.optString("push_to_mobile_number"));
                  return;
              }

            // Default path: CLEAR_TOP brings an existing MainActivity forward instead of stacking
            // another one, with a fixed module id and title.
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "notification");
            intent.putExtra("record_id", payloadJson.optString("recordid"));
            intent.putExtra("module_id", "12");
            intent.putExtra("module_title", "Notification");
            intent.putExtra("db_name",  payloadJson.optString("current_database"));
            intent.putExtra("user_id", payloadJson.optString("userid"));

            NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Random random = new Random();
            // nextInt(8999) gives 0 to 8998, so ids range from 1000 to 9998. The same id is the
            // notification id and the PendingIntent request code, which keeps each notification's
            // tap intent separate; a repeated id replaces the earlier notification.
            int notificationId = random.nextInt(8999) + 1000;
            intent.putExtra("notification_id", notificationId );

            NotificationCompat.Builder builder;

            String moduleId=payloadJson.optString("moduleid");

            // On Android O and later a channel is required. It is created only once, and since a
            // channel's settings are fixed after creation, changing its vibration or sound needs a
            // new channel id. The channel sound is null, so audible output comes only from
            // playNotificationSound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId="Salezrobot@1";

                if(notificationManager.getNotificationChannel(channelId)==null){
                    NotificationChannel channel=new NotificationChannel(channelId,"Salezrobot",
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(true);
                    channel.setSound(null, null);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    // Create the notification channel
                    notificationManager.createNotificationChannel(channel);
                }


                builder=new NotificationCompat.Builder(getBaseContext(),channelId);
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent,
                        PendingIntent.FLAG_IMMUTABLE);

               // On this path the action button is labelled with current_database and priority is
               // MAX.
               builder.setContentTitle(payloadJson.optString("title")).setSmallIcon(R.drawable.app_icon_new)
                       .setContentText(payloadJson.optString("message")).setDefaults(8).setAutoCancel(true)
                       .setContentIntent(pendingIntent).setTicker(payloadJson.optString("message")).setSound(null).setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).addAction(R.drawable.app_icon_new, payloadJson.optString("current_database"), pendingIntent).setPriority(NotificationCompat.PRIORITY_MAX);


            }else{
                // Before O the channel id is ignored; this path uses DEFAULT_ALL, a "Custom
                // Action" label and HIGH priority.
                builder=new NotificationCompat.Builder(getBaseContext(),"Salezrobot@1");

                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent,
                        PendingIntent.FLAG_IMMUTABLE);

                // Build notification
                builder.setContentTitle(payloadJson.optString("title")).setSmallIcon(R.drawable.app_icon_new)
                                .setContentText(payloadJson.optString("message")).setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setAutoCancel(true).setContentIntent(pendingIntent).setTicker(payloadJson.optString("message")).setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400}).addAction(R.drawable.app_icon_new, "Custom Action", pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH)
                ;
            }


            // The sound is played separately, just before the notification is posted.
            playNotificationSound(moduleId);

            // Display notification
            notificationManager.notify(notificationId, builder.build());

        }catch (Exception ex){
            // A malformed payload or any failure while building or posting is only printed, so the
            // message is dropped.
            ex.printStackTrace();
        }


    }
}
