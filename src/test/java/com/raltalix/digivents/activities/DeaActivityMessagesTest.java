/*
 * Robolectric tests of incoming messages. They cover push messages fed through the app's push
 * provider, taps on notifications, and live chat messages posted over HTTP to the stub server and
 * delivered back over the live connection. Each test loads event 101 first. Started screens are
 * read with EventTestSupport.next, and asynchronous work is awaited with waitFor or an explicit
 * main-looper idle.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.goapp.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ExpDigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.repositories.chat.UnreadChatRepositoryItem;
import com.raltalix.digivents.repositories.chat.UnreadChatsRepository;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class DeaActivityMessagesTest {

    /** The menu badge counts unread chats plus a push message received through the push stand-in. */
    @Test
    public void pushMessageShowsOnTheMenuBadge() throws Exception {
        Digivents app = EventTestSupport.loadEvent(101);
        UnreadChatsRepository repo = new UnreadChatsRepository(app);
        UnreadChatRepositoryItem room = new UnreadChatRepositoryItem();
        room.roomKey = "501_502";
        room.count = 2;
        // An unread room with count 2 is saved before Home is built, so the badge starts from
        // stored data; the push adds one, giving 3.
        repo.load().add(room);
        repo.save();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View menu = home.findViewById(R.id.menu_button);

        app.getPushProvider().receive(new PushMessage("77", "Benvenuti", "Il programma è online"));
        shadowOf(Looper.getMainLooper()).idle();
        // The badge view hangs off the menu button's tag.
        BadgeView badge = (BadgeView) menu.getTag();
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        PushMessage badged = new PushMessage("78", "Check-in", "Aperto");
        // A message naming a module to badge stores that module id in preferences, where Home's
        // buttons read it.
        badged.setModuleToBadge("206");
        app.getPushProvider().receive(badged);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("206", app.getPrefHelper().moduleToBadge());
    }

    /** SHOW_DIALOG's OK, a tapped push and a tapped chat notification open their screens. */
    @Test
    public void tappedNotificationsOpenTheirScreens() throws Exception {
        Digivents app = EventTestSupport.loadEvent(101);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // receive returns the notification id, which is reused below to simulate tapping that
        // notification.
        long id = app.getPushProvider().receive(new PushMessage("77", "Benvenuti", "Il programma è online"));
        AlertDialog d = DeaActivityCheckInTest.dialog();
        assertEquals("Benvenuti", shadowOf(d).getMessage().toString());
        // Earlier intents are dropped so next() returns the one the OK click starts.
        shadowOf(home).clearNextStartedActivities();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog shows the subject, while the opened message screen receives the body.
        Intent shown = EventTestSupport.next();
        assertEquals(MessaggioActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Il programma è online", shown.getStringExtra("body"));

        app.getPushProvider().open(id);
        Intent opened = EventTestSupport.next();
        assertEquals(MessaggioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Benvenuti", opened.getStringExtra("subject"));
        assertEquals("77", opened.getStringExtra("id"));

        app.getPushProvider().openChat(502);
        Intent chat = EventTestSupport.next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(502, chat.getLongExtra("idUser", 0));
    }

    /** Home's start gets a JWT and connects the live server; another user's message is counted, announced and opens the chat. */
    @Test
    public void liveMessageIsAnnouncedAndOpensTheChat() throws Exception {
        Digivents app = EventTestSupport.loadEvent(101);
        EventTestSupport.login("mario.rossi", "mario2024");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's start fetches a JWT and connects in the background. The test waits for the
        // connection, then checks that the stored token has not expired.
        EventTestSupport.waitFor(() -> app.getDigiventsLiveServer().isConnected());
        assertFalse(ExpDigiventsService.checkTokenExpiration(app.getPrefHelper().getJwtToken()));

        // A second user logs in through the service to get its own token and posts to room 501_502
        // as that user. The response is closed at once, since only the side effect matters.
        String giulia = ExpDigiventsService.login("giulia.bianchi", "giulia2024", "1234");
        ServiceFactory.getHttpClient().newCall(new Request.Builder().url(ApplicationData_V2.SERVER_URL + "/live/rooms/501_502/messages")
                .header("Authorization", "Bearer " + giulia)
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"text\":\"Ciao\"}")).build()).execute().close();
        View decor = home.getWindow().getDecorView();
        // The announcement is a Material Snackbar, found by the library's text id in the decor
        // view once the live event has been handled.
        EventTestSupport.waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Nuovo messaggio da Giulia Bianchi", ((TextView) decor.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The repository, reloaded from storage, holds the room with one unread message.
        assertEquals(1, new UnreadChatsRepository(app).load().get(0).count);

        shadowOf(home).clearNextStartedActivities();
        // The snackbar's action opens the new-chat screen, keyed by the room and the sender's user
        // id.
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent chat = EventTestSupport.next();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("501_502", chat.getStringExtra("ROOM_KEY"));
        assertEquals(502, chat.getLongExtra("ID_RECIPIENT", 0));
    }
}
