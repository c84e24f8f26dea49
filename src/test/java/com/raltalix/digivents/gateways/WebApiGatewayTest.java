package com.raltalix.digivents.gateways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebApiGatewayTest {

    /** The check-in error paths rest on this: a server {Message} is a WebApiError, any other failure is not. */
    @Test
    public void serverMessageBecomesWebApiError() throws Exception {
        StubServer.shared();
        Digivents app = (Digivents) RuntimeEnvironment.getApplication();
        String auth = WebApiGateway.getBasicAuthKey("app-101", "client-101");
        Map<String, Object> body = new HashMap<>();
        body.put("IdSessione", 9101L);
        body.put("QrCode", "SCONOSCIUTO");
        try {
            WebApiGateway.post(app, auth, "CheckIn/setMovement", body, new TypeToken<JsonElement>() { });
            fail();
        } catch (WebApiGateway.WebApiError e) {
            assertEquals("user not found", e.getErrorMessage());
        }
        body.put("IdSessione", 9104L);
        body.put("QrCode", "QR-MARIO-501");
        try {
            WebApiGateway.post(app, auth, "CheckIn/setMovement", body, new TypeToken<JsonElement>() { });
            fail();
        } catch (Exception e) {
            assertFalse(e instanceof WebApiGateway.WebApiError);
        }
    }
}
