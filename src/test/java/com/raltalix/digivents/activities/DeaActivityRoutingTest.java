/*
 * Robolectric tests of DeaActivity's routing from modules (TipoOggetto) to screens: Home buttons,
 * the login gate, tag-based and base-type routing, and web modules. Most tests call
 * createIntentForTO directly and inspect the returned intent. Where a click or a built screen
 * starts the activity, next() takes the started intent. Module ids such as 202 or 209 refer to the
 * data of event 101 loaded by loadEvent.
 */
package com.raltalix.digivents.activities;

import static com.raltalix.digivents.activities.EventTestSupport.alert;
import static com.raltalix.digivents.activities.EventTestSupport.loadEvent;
import static com.raltalix.digivents.activities.EventTestSupport.next;
import static com.raltalix.digivents.activities.EventTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeaActivityRoutingTest {

    /** A home button opens its one module (tabbed agenda), clearing its badge; several modules open the module list, a row each. */
    @Test
    public void homeButtonsOpenTheirFunction() throws Exception {
        Digivents app = loadEvent(101);
        // The badge for module 202 with count 2 is set before Home is built, so the agenda button
        // shows tv_badge from the start.
        app.getPrefHelper().moduleToBadge("202");
        app.getPrefHelper().moduleToBadgeCount(2);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ViewGroup buttons = home.findViewById(R.id.home_buttons);
        View agenda = buttons.getChildAt(1);
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.tv_badge).getVisibility());

        // The click both opens the agenda and clears the badge: the view goes GONE and the stored
        // count drops to 0.
        agenda.performClick();
        Intent i = next();
        assertEquals(AgendaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(202, i.getLongExtra("IdTipoOggetto", 0));
        assertEquals(View.GONE, agenda.findViewById(R.id.tv_badge).getVisibility());
        assertEquals(0, app.getPrefHelper().moduleToBadgeCount());

        buttons.getChildAt(5).performClick();
        i = next();
        assertEquals(TipoOggettoListaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(16, i.getLongExtra("IdFunzione", 0));
        View rows = Robolectric.buildActivity(TipoOggettoListaActivity.class, i).setup().get().findViewById(R.id.content_frame);
        // texts lists the row texts in order. Each module row gives its name followed by a marker,
        // so two modules give four entries.
        assertEquals(List.of("Sessioni check-in", "●", "Lettore QR", "●"), OggettoActivityTest.texts(rows));
    }

    /** A login-gated module goes to Signin with clazz and the String extras; logged in, a menu tap opens it and the next onStart uploads its statistic. */
    @Test
    public void loginGateThenStatisticIsUploaded() throws Exception {
        Digivents app = loadEvent(101);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Intent target = new Intent(home, ProfileActivity.class).putExtra("titolo", "Profilo").putExtra("MOSTRA_HEADER", true);
        // With no user logged in, avviaActivity redirects to Signin. The target's class name
        // travels as clazz and only its String extras are copied, so the boolean MOSTRA_HEADER is
        // dropped.
        DeaActivity.avviaActivity(home, null, app.getApplicationData().findTipoOggetto(209), target);
        Intent gate = next();
        assertEquals(SigninActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), gate.getStringExtra("clazz"));
        assertEquals("Profilo", gate.getStringExtra("titolo"));
        assertFalse(gate.hasExtra("MOSTRA_HEADER"));

        // After login, the drawer row at index 2 opens the profile without the gate.
        EventTestSupport.login("mario.rossi", "mario2024");
        ((ViewGroup) home.findViewById(R.id.drawer_list)).getChildAt(2).performClick();
        Intent opened = next();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The count is read before the screen is built. Building it runs onStart, whose upload is
        // asynchronous, so the test waits for exactly one more.
        double before = statsOnServer();
        Robolectric.buildActivity(ProfileActivity.class, opened).setup();
        waitFor(() -> statsOnServer() == before + 1);
    }

    /** The statistics count of the stand-in (an empty upload answers the totals). */
    private static double statsOnServer() {
        try {
            // An empty map serves as a query: the response's result map holds the total under
            // "stats", which Gson yields as a Double.
            return (Double) ((Map<?, ?>) ServiceFactory.getService().sendStats(new HashMap<>()).execute().body().result).get("stats");
        } catch (IOException e) {
            // IOException is rethrown unchecked so callers need not declare it.
            throw new AssertionError(e);
        }
    }

    /** Tags route to feature screens: the profile behind the login gate, networking with ONLY_CHAT, or its alert. */
    @Test
    public void tagsRouteToFeatureScreens() throws Exception {
        Digivents app = loadEvent(101);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        TipoOggetto profile = app.getApplicationData().findTipoOggetto(209);
        Intent i = DeaActivity.createIntentForTO(home, profile);
        assertEquals(SigninActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), i.getStringExtra("clazz"));
        // Here the Signin intent carries MOSTRA_HEADER set to true.
        assertTrue(i.getBooleanExtra(DeaActivity.PARAM_NAME_MOSTRA_HEADER, false));

        // Setting a full user with chat enabled lifts the gate, so the same module now routes
        // straight to ProfileActivity.
        app.getApplicationData().USER_FULL(WebApiGateway.gson().fromJson("{\"Id\":501,\"Chat\":true}", EvtUser.class));
        assertEquals(ProfileActivity.class.getName(), DeaActivity.createIntentForTO(home, profile).getComponent().getClassName());
        // A module built from JSON with only an id and the tag NETWORKING routes by its tag alone.
        TipoOggetto networking = WebApiGateway.gson().fromJson("{\"Id\":1,\"Tag\":\"NETWORKING\"}", TipoOggetto.class);
        i = DeaActivity.createIntentForTO(home, networking);
        assertEquals(NetworkingActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("ONLY_CHAT", false));

        // With both NETWORKING and LEAD_RETRIEVAL off, no intent is returned and an alert is
        // posted instead. The idle lets the alert show before alert() reads it.
        app.getConfigConstants().NETWORKING = false;
        app.getConfigConstants().LEAD_RETRIEVAL = false;
        assertNull(DeaActivity.createIntentForTO(home, networking));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.networking_not_available), alert());
    }

    /** Base types route to the agenda, module list (an object's idList goes on to the object list), media, object list and object screens. */
    @Test
    public void baseTypesRouteToScreens() throws Exception {
        Digivents app = loadEvent(101);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ApplicationData_V2 data = app.getApplicationData();
        Intent i = DeaActivity.createIntentForTO(home, data.findTipoOggetto(202));
        assertEquals(AgendaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Agenda", i.getStringExtra("titolo"));
        i = DeaActivity.createIntentForTO(home, data.findTipoOggetto(210));
        assertEquals(TipoOggettoListaActivity.class.getName(), i.getComponent().getClassName());
        // Building the module list for 210 starts the object list itself, so its idList comes from
        // next(), not from the returned intent.
        Robolectric.buildActivity(TipoOggettoListaActivity.class, i).setup();
        i = next();
        assertEquals(OggettoListaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("3002,3008", i.getStringExtra("idList"));
        assertEquals(MediaActivity.class.getName(), DeaActivity.createIntentForTO(home, data.findTipoOggetto(204)).getComponent().getClassName());
        i = DeaActivity.createIntentForTO(home, data.findTipoOggetto(203));
        assertEquals(OggettoListaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(203, i.getLongExtra("IdTipoOggetto", 0));
        // Module 201 routes to a single object, id 3001.
        i = DeaActivity.createIntentForTO(home, data.findTipoOggetto(201));
        assertEquals(OggettoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3001, i.getLongExtra("IdOggetto", 0));
    }

    /** A web module opens HtmlActivity on its link with its title; an empty Url opens the local web archive. */
    @Test
    public void webModulesOpenTheWebPage() throws Exception {
        Digivents app = loadEvent(101);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Intent i = DeaActivity.createIntentForTO(home, app.getApplicationData().findTipoOggetto(205));
        assertEquals(HtmlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://digivents.example/expo", i.getStringExtra("url"));
        assertEquals("Il sito dell'evento", i.getStringExtra("titolo"));
        // Because the default is true, the assertion passes only if the extra is present and
        // false.
        assertFalse(i.getBooleanExtra("HIDE_HTML_TOOLBAR", true));
        i = DeaActivity.createIntentForTO(home, app.getApplicationData().findTipoOggetto(208));
        // Module 208 has an empty Url, so the page is the file path of web archive 3006 in the
        // app's storage.
        assertEquals("file://" + IoUtils.getWebArchivePath(app, 3006), i.getStringExtra("url"));
    }
}
