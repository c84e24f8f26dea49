/*
 * Loads the seed content file of event 101 straight into ApplicationData_V2 through setContenuto
 * and checks the types and lookups the screens rely on. Objects come back as maps: ids are Long,
 * the Data field is a Date and @@ keys are Boolean. findOggetto and the type's object list share
 * one map instance. The seed file is read relative to the working directory, so the test must run
 * from the module root.
 */
package com.raltalix.digivents.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Oggetto;
import com.raltalix.digivents.domain.models.SessioneCheckin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApplicationData_V2Test {

    /**
     * The content contract the screens rely on: the seed content of event
     * 101 loads with Long ids, Date DATA values and Boolean flags, and is found by id.
     */
    @Test
    public void seedContentLoadsWithTheTypesTheScreensCast() throws Exception {
        ApplicationData_V2 data = new ApplicationData_V2();
        data.setContenuto(new String(Files.readAllBytes(Paths.get("stubs/seed/content-101.json")), StandardCharsets.UTF_8));

        List<Funzione> home = data.findFunzioniHome();
        assertEquals(11, home.size());
        assertEquals(201, home.get(0).getTipiOggetto().get(0).getIdTipoOggetto());
        assertTrue(data.findFunzione(19).getTipiOggetto().get(0).isRichiediLogin());
        assertEquals("Agenda", data.findTipoOggetto(202).getTipoBaseTipoOggetto());

        Map<String, Object> obj = data.findOggetto(3001);
        assertEquals(Long.valueOf(3001), obj.get("Id"));
        assertEquals(Long.valueOf(201), obj.get("IdTipoOggetto"));
        assertTrue(obj.get("Data") instanceof Date);
        assertEquals(Boolean.TRUE, obj.get("Titolo@@titolo"));
        // assertSame rather than assertEquals: lookup by id and by type must give one instance, so
        // a change made through one is seen through the other.
        assertSame(obj, data.findTipoOggetto(201).getOggetti().get(0));
        assertEquals(Long.valueOf(102), data.findOggetto(3008).get("Id Evento"));

        Oggetto oggetto = new Oggetto();
        for (String key : obj.keySet()) {
            // @@ keys are flags rather than fields, so they are left out when building the
            // Oggetto.
            if (!key.contains("@@")) oggetto.addFieldFromMap(key, obj);
        }
        oggetto.sortAttributi();
        // After sortAttributi, the repeated IdOggettoRelazionato attribute reads back as one list,
        // 3002 then 3003.
        assertEquals(Arrays.asList(3002L, 3003L), oggetto.attrValueByName("IdOggettoRelazionato"));

        assertEquals(3, data.findAgenda(202).size());
        assertEquals(Long.valueOf(3002), data.findAgenda(202).get(0).getOggetti().get(1).get("Id"));
        assertEquals(4001, data.findAppuntamentiRelatore(3002).get(0).getId());

        Calendar c = Calendar.getInstance();
        c.setTime(data.findSessioneCheckin(9101).getValidoDal());
        // Session 9101 must start in a long-past year and 9103 after now, so one is already open
        // and the other is not yet open.
        assertTrue(c.get(Calendar.YEAR) <= 2000);
        SessioneCheckin future = data.findSessioneCheckin(9103);
        assertTrue(future.getValidoDal().after(new Date()));
        assertTrue(data.findSessioneCheckin(9102).isCanCheckOut() && data.findSessioneCheckin(9102).isGreenPass());
        assertEquals("Guida dell'evento", data.findFsEntry("/public/guida.pdf").get(0).getDescrizione());
        // An unknown id gives null rather than throwing.
        assertNull(data.findOggetto(999));
    }
}
