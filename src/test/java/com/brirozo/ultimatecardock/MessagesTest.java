/*
 * Robolectric tests that drive the messaging features from input to spoken result: an incoming SMS
 * broadcast, posted chat and mail notifications, and a queue of pending messages each open a
 * reader screen. The reader speaks through the speech stub and reacts to recognised words, which
 * the tests deliver as broadcasts. setUp grants permissions, binds the speech and recognizer
 * stubs, installs one contact and an SMS store, and registers a proxy telephony service so
 * SmsManager can send. Helpers turn the hex PDU into bytes, open a screen and idle, feed heard
 * words, count registered receivers, and collect what chat reply actions deliver. The tests read
 * and set static state in Functions (appList, replyActions, conversations, screenBusy and the
 * docked flag) before acting.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static com.brirozo.ultimatecardock.TestSupport.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.widget.ListView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.receivers.SmsReceiver;
import com.brirozo.ultimatecardock.services.RestartUcdService;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

public class MessagesTest extends AppTest {

    /** An SMS from +31641600986 saying "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    /**
     * Fake SMS store created in setUp; receive adds a message to a box, and box(n) returns that
     * box's rows as fields joined by | and ended by ;.
     */
    private SmsProvider sms;

    @Before
    public void setUp() {
        // Granted before any screen is built, so the screens find recording, contact and SMS
        // access already allowed.
        TestSupport.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS);
        TestSupport.bindSpeech();
        TestSupport.bindRecognizer();
        // A single mobile number for the contact, so a lookup of the incoming sender resolves to
        // the name the assertions expect.
        ContactsProvider.install("Ann Lee", "+31641600986", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        sms = SmsProvider.install();
        // the phone's SMS service, which SmsManager asks for the subscription to send with
        final android.os.Binder binder = new android.os.Binder();
        // The dynamic proxy answers every ISms call: asBinder returns the shared binder, int
        // methods return 1, boolean methods return false, and all others return null, so a
        // subscription query gets a fixed id.
        com.android.internal.telephony.ISms smsService = (com.android.internal.telephony.ISms) java.lang.reflect.Proxy.newProxyInstance(
                com.android.internal.telephony.ISms.class.getClassLoader(), new Class<?>[]{com.android.internal.telephony.ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? (Object) false : null);
        // With the interface attached, queryLocalInterface on this binder returns the proxy itself
        // instead of wrapping it in a remote stub.
        binder.attachInterface(smsService, "com.android.internal.telephony.ISms");
        // Registered under the name isms, so a ServiceManager lookup by that name returns this
        // binder.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class, smsService);
    }

    /**
     * Parses the PDU two hex digits at a time, so "F0" becomes 240 and then -16 as a signed byte.
     * It then calls onReceive on a new SmsReceiver directly with a 3gpp SMS_RECEIVED intent,
     * without going through broadcast dispatch.
     */
    private void smsArrives() {
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        new SmsReceiver().onReceive(app(), new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    /**
     * Builds the activity and runs its lifecycle through resume, then calls idle(2500) so work the
     * screen posts with a delay can run before the test asserts.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(2500);
        return activity;
    }

    /**
     * Plays the recogniser: it broadcasts com.brirozo.vrResult with result 1 and the words as the
     * data list, and idle(1500) gives the screen time to answer.
     */
    private void hear(Activity screen, String... words) {
        screen.sendBroadcast(new Intent("com.brirozo.vrResult").putExtra("result", 1)
                .putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(words))));
        idle(1500);
    }

    /**
     * Counts the receivers registered on the application whose filter holds the action. The counts
     * show whether a screen registered its listener once and whether it removed it.
     */
    private int registered(String action) {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers())
            if (receiver.getIntentFilter().hasAction(action)) count++;
        return count;
    }

    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = {"com.brirozo.ultimatecardock.Gmail", "com.brirozo.ultimatecardock.WhatsApp",
            "com.brirozo.ultimatecardock.SmsListener"})
    public void aReaderPausedAndResumedListensOnceAndSpeaksOverBluetoothAgain() {
        // Turned on before any screen is built, so each screen also registers for SCO audio state
        // updates, which the second count checks.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_fbt", true).apply();
        Intent message = new Intent().putExtra("contactName", "Bob").putExtra("msg", "Hi").putExtra("number", "5551234");
        // Each of the five screens goes through the same cycle. A pause and resume must not
        // register the recogniser receiver twice, destroy must remove it, and a screen finished
        // during setup must hold none once it pauses.
        for (Class<? extends Activity> screen : Arrays.asList(Gmail.class, WhatsApp.class, SmsListener.class, SmsReply.class, MessageQueue.class)) {
            ActivityController<? extends Activity> reader = Robolectric.buildActivity(screen, message).setup();
            reader.pause().resume();
            assertEquals(screen.getSimpleName(), 1, registered("com.brirozo.vrResult"));
            // The delay between the two resumes lets listeners that start late register too, so
            // they are counted against duplicates as well.
            idle(600);
            reader.pause().resume();
            assertEquals(screen.getSimpleName(), 1, registered(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            reader.pause().stop().destroy();
            assertEquals(screen.getSimpleName(), 0, registered("com.brirozo.vrResult"));
            // A fresh instance is finished at once, so its pause runs while it is already
            // finishing.
            reader = Robolectric.buildActivity(screen, message).setup();
            reader.get().finish();
            reader.pause();
            assertEquals(screen.getSimpleName() + " closed at once", 0, registered("com.brirozo.vrResult"));
            reader.stop().destroy();
        }
    }

    /**
     * Returns the newest phrase handed to the speech stub; the call fails if nothing has been
     * spoken yet.
     */
    private String lastSpoken() {
        return spoken().get(spoken().size() - 1);
    }

    @Test
    public void anSmsOpensTheReaderWhichSpeaksItMarksItReadAndReplies() {
        sms.receive("+31641600986", "How are you?", 1);
        // A notification from the same sender is posted first; once the message has been read, the
        // reader is expected to clear it, which the zero active-notification check confirms.
        UCDNotificationListener listener = Robolectric.setupService(UCDNotificationListener.class);
        post(listener, "com.google.android.apps.messaging", new NotificationCompat.Builder(app(), "sms").setContentTitle("Ann Lee"));
        Functions.markDocked();
        smsArrives();
        // idle(2100) lets any start that the receiver posts with a delay happen before the next
        // started activity is read.
        idle(2100);
        Intent reader = shadowOf(app()).getNextStartedActivity();
        assertEquals(SmsListener.class.getName(), reader.getComponent().getClassName());
        assertEquals("+31641600986", reader.getStringExtra("number"));
        assertEquals("How are you?", reader.getStringExtra("msg"));

        // Opens the reader with the exact intent the receiver started, so its extras match a real
        // start.
        SmsListener reading = open(SmsListener.class, reader);
        assertEquals(app().getString(R.string.sms_from) + "Ann Lee", ((TextView) reading.findViewById(R.id.from)).getText().toString());
        assertEquals(app().getString(R.string.sms_new) + "Ann Lee. " + app().getString(R.string.say_readorreply), spoken().get(0));
        // Row of box 1 after the reader has shown the message.
        assertEquals("+31641600986|How are you?|1;", sms.box(1));
        hear(reading, "read");
        assertEquals("How are you?" + app().getString(R.string.say_readorreply), lastSpoken());
        assertEquals(0, listener.getActiveNotifications().length);
        // "reply" hands the resolved contact name, not the number, to SmsReply.
        hear(reading, "reply");
        Intent reply = shadowOf(reading).getNextStartedActivity();
        assertEquals(SmsReply.class.getName(), reply.getComponent().getClassName());
        assertEquals("Ann Lee", reply.getStringExtra("contact"));
    }

    @Test
    public void whileAScreenIsBusyMessagesAreQueued() {
        // When screenBusy is true, an incoming SMS must go to Functions.appList rather than start
        // a reader, and readQueue is stored as true so the queue gets read out later.
        Functions.screenBusy = true;
        smsArrives();
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        // The queued item takes the contact name resolved from the sender and the package "sms".
        MessageItem queued = Functions.appList.get(0);
        assertEquals("sms", queued.packageName);
        assertEquals("Ann Lee", queued.contactName);
        assertEquals("How are you?", queued.message);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("readQueue", false));
    }

    @Test
    public void theLastMessageIsReadFromTheInbox() {
        sms.receive("+31641600986", "Old", 1);
        sms.receive("+31641600986", "Newest", 2);
        // checkLast makes the reader pull the message from the inbox itself, with no msg extra; of
        // the two rows it must show the later one.
        SmsListener listener = open(SmsListener.class, new Intent().putExtra("checkLast", true));
        assertEquals("Newest", ((TextView) listener.findViewById(R.id.message)).getText().toString());
        assertTrue(spoken().get(0).startsWith(app().getString(R.string.say_messagefrom) + "Ann Lee. "));
    }

    /**
     * Opens SmsReply; the number and contact extras select the SMS path, while replyID and pack
     * select a notification's reply action.
     */
    private SmsReply reply(Intent intent) {
        return open(SmsReply.class, intent);
    }

    @Test
    public void aDictatedReplyIsReadBackSentAndStored() {
        SmsReply reply = reply(new Intent().putExtra("number", "5551234").putExtra("contact", "Ann Lee"));
        assertEquals(app().getString(R.string.say_to) + "Ann Lee" + app().getString(R.string.say_afterbeep), spoken().get(0));
        // The first dictation is stored with each sentence capitalised, so "see you at six. bring
        // cake" becomes "See you at six. Bring cake".
        hear(reply, "see you at six. bring cake");
        // Called after the dictation to check that the typed text survives a configuration change.
        reply.onConfigurationChanged(reply.getResources().getConfiguration());
        assertEquals("See you at six. Bring cake", ((TextView) reply.findViewById(R.id.message)).getText().toString());
        // "continue" keeps the text, and the next dictation is appended after ". ", which gives
        // the text ending in "Bring cake. Thanks".
        hear(reply, "continue");
        hear(reply, "thanks");
        assertEquals("See you at six. Bring cake. Thanks", ((TextView) reply.findViewById(R.id.message)).getText().toString());
        hear(reply, "read");
        assertEquals("See you at six. Bring cake. Thanks. " + app().getString(R.string.say_readorsend), lastSpoken());
        hear(reply, "send");
        // The shadow SmsManager records each send instead of sending it, and that record is what
        // the assertions read.
        SmsManager manager = SmsManager.getDefault();
        assertEquals("5551234", shadowOf(manager).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("See you at six. Bring cake. Thanks", shadowOf(manager).getLastSentTextMessageParams().getText());

        // Sending the sent PendingIntent with RESULT_OK delivers the result the screen waits for.
        // After it, the test expects the success phrase, the row stored in box 2 and the screen
        // finishing.
        try {
            shadowOf(manager).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle(1500);
        assertEquals(app().getString(R.string.say_sms_sent), lastSpoken());
        assertEquals("5551234|See you at six. Bring cake. Thanks|0;", sms.box(2));
        assertTrue(reply.isFinishing());
    }

    @Test
    public void aLongReplyGoesInPartsAndAnEmptyOneIsNotSent() {
        SmsReply reply = reply(new Intent().putExtra("number", "5551234"));
        // With no contact extra, the number is spoken digit by digit: "5551234" becomes "5 5 5 1 2
        // 3 4".
        assertEquals(app().getString(R.string.say_to) + "5 5 5 1 2 3 4" + app().getString(R.string.say_afterbeep), spoken().get(0));
        // An empty dictation followed by send is refused with the empty-message phrase, and
        // nothing reaches SmsManager.
        hear(reply, "");
        hear(reply, "send");
        assertEquals(app().getString(R.string.say_emptymessage), lastSpoken());
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // 400 characters are more than one SMS holds, so the screen must use the multipart send;
        // the assertion expects three parts.
        char[] words = new char[400];
        Arrays.fill(words, 'a');
        hear(reply, new String(words));
        hear(reply, "send");
        assertEquals(3, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
    }

    /** The results that the replies sent through a chat notification's reply action carry. */
    private ArrayList<Bundle> chatReplies() {
        // The receiver is registered on the application and never unregistered, so it keeps
        // collecting for the rest of the test; the list grows as broadcasts are delivered on the
        // main looper.
        final ArrayList<Bundle> replies = new ArrayList<Bundle>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultsFromIntent extracts the RemoteInput results carried in the intent and
                // returns them as a Bundle keyed by each input's result key.
                replies.add(RemoteInput.getResultsFromIntent(intent));
            }
        }, new IntentFilter("chat.REPLY"));
        return replies;
    }

    private NotificationCompat.Action replyAction(String key) {
        // FLAG_MUTABLE lets whoever fires this PendingIntent add the reply text to it; request
        // code 0 identifies this particular PendingIntent.
        PendingIntent answer = PendingIntent.getBroadcast(app(), 0, new Intent("chat.REPLY"), PendingIntent.FLAG_MUTABLE);
        return new NotificationCompat.Action.Builder(0, "Reply", answer).addRemoteInput(new RemoteInput.Builder(key).build()).build();
    }

    @Test
    public void aChatReplyFillsTheNotificationsReplyAndReopensTheDock() {
        ArrayList<Bundle> replies = chatReplies();
        // The action is stored under id 7, the same replyID the reply screen is opened with, and
        // that id is how the screen finds the notification's reply.
        Functions.replyActions.put(7, replyAction("android_wear_voice_input"));

        SmsReply reply = reply(new Intent().putExtra("contact", "Ann Lee").putExtra("replyID", 7).putExtra("pack", "com.whatsapp"));
        hear(reply, "on my way");
        hear(reply, "send");
        // The dictated text arrives capitalised under the action's result key.
        assertEquals("On my way", replies.get(0).getCharSequence("android_wear_voice_input").toString());
        // The sent phrase is reused with the app's spoken name in place of SMS.
        assertEquals(app().getString(R.string.say_sms_sent).replace("SMS", "Whats App"), lastSpoken());
        Intent restart = null;
        // Drains every started service and keeps the last RestartUcdService intent, which is used
        // at the end to check that the dock reopens.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) if (i.getComponent().getClassName().equals(RestartUcdService.class.getName())) restart = i;
        assertTrue(reply.isFinishing());

        // Request code 1 keeps this PendingIntent separate from the one replyAction made with 0,
        // so cancelling it leaves the first action working.
        PendingIntent gone = PendingIntent.getBroadcast(app(), 1, new Intent("chat.REPLY"), PendingIntent.FLAG_MUTABLE);
        gone.cancel();
        // Id 8 exists only in conversations, and its reply PendingIntent is cancelled, so sending
        // fails and the error phrase is spoken.
        Functions.conversations.put(8, new com.brirozo.ultimatecardock.util.PickerItem(8, "com.whatsapp", new NotificationCompat.CarExtender.UnreadConversation
                .Builder("Ann Lee").setReplyAction(gone, new RemoteInput.Builder("voice_reply").build()).addMessage("Hi").build()));
        SmsReply late = reply(new Intent().putExtra("contact", "Ann Lee").putExtra("replyID", 8).putExtra("pack", "com.whatsapp"));
        hear(late, "on my way");
        hear(late, "send");
        assertEquals(app().getString(R.string.error), lastSpoken());

        Functions.markUndocked();
        // Once undocked, the restart service run with the captured intent is expected to start the
        // main dock activity after its delay.
        Robolectric.buildService(RestartUcdService.class, restart).create().startCommand(0, 1);
        idle(2600);
        assertEquals(UltimateCarDock.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theQueueIsReadOutOpensEachMessageDeletesAndIsCancelled() {
        // The last int of each MessageItem is the reply id; the check that the second item opens
        // its reader with replyID 3 shows this.
        Functions.appList.add(new MessageItem("sms", "Ann Lee", "Hi", "5551234", 1, 0));
        Functions.appList.add(new MessageItem("com.whatsapp", "Bob", "Yo", "+1555", 2, 3));
        Functions.appList.add(new MessageItem("com.google.android.gm", "Cat", "Mail", "", 3, 4));
        MessageQueue queue = open(MessageQueue.class, new Intent());
        // The spoken count is the number of queued items, 3 here.
        assertEquals("3" + app().getString(R.string.say_missedmsg) + app().getString(R.string.say_readmessage), spoken().get(0));

        ListView list = (ListView) queue.findViewById(R.id.lv);
        // Measuring and laying out the ListView creates its child views, and getChildAt needs them
        // before a row's delete button can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        // Deleting the third row removes that item from Functions.appList, which leaves 2.
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        assertEquals(2, Functions.appList.size());

        hear(queue, "read");
        Intent first = shadowOf(queue).getNextStartedActivity();
        assertEquals(SmsListener.class.getName(), first.getComponent().getClassName());
        assertEquals("Hi", first.getStringExtra("msg"));

        // Reading the first item removed it, so position 0 of the reopened list is the second item
        // and opens the chat reader with replyID 3.
        queue = open(MessageQueue.class, new Intent());
        list = (ListView) queue.findViewById(R.id.lv);
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(queue).getNextStartedActivity();
        assertEquals(WhatsApp.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("replyID", 0));

        // With readQueue true and one item queued, "cancel" must clear the flag and finish the
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("readQueue", true).apply();
        Functions.appList.add(new MessageItem("sms", "Ann Lee", "Hi", "5551234", 1, 0));
        queue = open(MessageQueue.class, new Intent());
        hear(queue, "cancel");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("readQueue", true));
        assertTrue(queue.isFinishing());
    }

    private void post(UCDNotificationListener listener, String pkg, NotificationCompat.Builder builder) {
        // Adds the notification to the shadow's active list with id 1, then passes the newest
        // active entry to onNotificationPosted, as the system would after posting.
        shadowOf(listener).addActiveNotification(pkg, 1, builder.build());
        listener.onNotificationPosted(listener.getActiveNotifications()[listener.getActiveNotifications().length - 1]);
    }

    @Test
    public void chatAndMailNotificationsOpenTheirReaderWithTheReplyCached() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_notifservice_whatsapp", true)
                .putBoolean("set_notifservice_gmail", true).putBoolean("set_notifservice_telegram", true).apply();
        Functions.markDocked();
        UCDNotificationListener listener = Robolectric.setupService(UCDNotificationListener.class);
        // The reply action sits on the WearableExtender behind an action with no RemoteInput, so
        // the cached action must be the one with a RemoteInput rather than the first.
        post(listener, "com.whatsapp", new NotificationCompat.Builder(app(), "chat").setContentTitle("Bob").setContentText("Lunch?")
                .extend(new NotificationCompat.WearableExtender().addAction(new NotificationCompat.Action(0, "Mark read", null))
                        .addAction(replyAction("android_wear_voice_input"))));
        Intent chat = shadowOf(app()).getNextStartedActivity();
        assertEquals(WhatsApp.class.getName(), chat.getComponent().getClassName());
        assertEquals("Bob", chat.getStringExtra("contactName"));
        assertEquals("Lunch?", chat.getCharSequenceExtra("msg").toString());
        assertEquals("android_wear_voice_input", Functions.replyActions.get(chat.getIntExtra("replyID", 0)).getRemoteInputs()[0].getResultKey());
        // A notification that opened its reader is removed from the active list.
        assertEquals(0, listener.getActiveNotifications().length);

        // Reset before each post that should open a reader. The last post is left without a reset
        // and is queued instead of opened, which shows that opening a reader leaves the flag set.
        Functions.screenBusy = false;
        post(listener, "com.google.android.gm", new NotificationCompat.Builder(app(), "mail").setContentTitle("Cat")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Meeting at 3")));
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Gmail.class.getName(), mail.getComponent().getClassName());
        assertEquals("Meeting at 3", mail.getCharSequenceExtra("msg").toString());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_notifservice_bluemail", true).apply();
        Functions.screenBusy = false;
        post(listener, "me.bluemail.mail", new NotificationCompat.Builder(app(), "mail").setContentTitle("Eve").setStyle(new NotificationCompat.BigTextStyle().bigText("Invoice"))
                .addAction(replyAction("extra_voice_reply")).extend(new NotificationCompat.WearableExtender()));
        assertEquals(Gmail.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        post(listener, "org.telegram.messenger", new NotificationCompat.Builder(app(), "chat").setContentTitle("Dan").setContentText("Hey"));
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        assertEquals("Dan", Functions.appList.get(0).contactName);
        assertEquals("org.telegram.messenger", Functions.appList.get(0).packageName);
    }

    @Test
    public void aSkypeMessageQueuedWhileTheScreenIsBusyKeepsItsReplyWhichIsSent() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_notifservice_skype", true).apply();
        Functions.markDocked();
        // The screen is busy, so the notification is queued. The queued item's replyId and package
        // are all SmsReply receives, and they are enough to reach the cached reply action.
        Functions.screenBusy = true;
        ArrayList<Bundle> replies = chatReplies();
        UCDNotificationListener listener = Robolectric.setupService(UCDNotificationListener.class);
        post(listener, "com.skype.raider", new NotificationCompat.Builder(app(), "chat").setContentTitle("Eve").setContentText("Call me")
                .addAction(replyAction("key_text_reply")));
        MessageItem queued = Functions.appList.get(0);
        assertEquals("Call me", queued.message);

        SmsReply reply = reply(new Intent().putExtra("contact", "Eve").putExtra("replyID", queued.replyId).putExtra("pack", queued.packageName));
        hear(reply, "later");
        hear(reply, "send");
        assertEquals("Later", replies.get(0).getCharSequence("key_text_reply").toString());
    }

    @Test
    public void theChatAndMailReadersSpeakTheMessageAndReplyThroughTheNotification() {
        // msg is passed as a SpannableString, a CharSequence rather than a String.
        WhatsApp chat = open(WhatsApp.class, new Intent().putExtra("contactName", "Bob").putExtra("msg", new SpannableString("Lunch?"))
                .putExtra("pack", "com.whatsapp").putExtra("replyID", 3));
        assertEquals(app().getString(R.string.new_whatsapp) + "Bob. " + app().getString(R.string.say_readorreply), spoken().get(0));
        hear(chat, "read");
        assertTrue(lastSpoken().startsWith("Lunch?"));
        hear(chat, "reply");
        Intent reply = shadowOf(chat).getNextStartedActivity();
        assertEquals(SmsReply.class.getName(), reply.getComponent().getClassName());
        assertEquals(3, reply.getIntExtra("replyID", 0));

        Gmail mail = open(Gmail.class, new Intent().putExtra("contactName", "Cat").putExtra("msg", "Réunion à 3")
                .putExtra("pack", "com.google.android.gm").putExtra("replyID", 4).putExtra("autoread", true));
        assertEquals(app().getString(R.string.new_gmail) + "Cat. Réunion à 3. " + app().getString(R.string.say_readorreply), lastSpoken());
        // "Read" is heard with a capital R and must still be matched as the read command.
        hear(mail, "Read");
        assertEquals("Réunion à 3" + app().getString(R.string.say_readorreply), lastSpoken());
        hear(mail, "reply");
        assertEquals(4, shadowOf(mail).getNextStartedActivity().getIntExtra("replyID", 0));
    }
}
