/*
 * Checks how the BaseModel subclasses turn server replies into the codes read back through
 * getErrorCode. Error replies go through parseErrorResponseData with a type marker, and normal
 * replies go through parseResponseData. One test sends a whole request through ConnectionUtil to a
 * server that StandIn answers, then reads the parsed result off the model. Robolectric supplies
 * the Application that the connection needs.
 */
package com.ixvano.android.library.aplbasepush.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.ixvano.android.library.aplbasepush.util.OcspCheckUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

    /**
     * Type markers passed to parseErrorResponseData; the fallback codes carry the marker's name
     * without its brackets, so XFW gives "SVR_ERRXFWERROR0".
     */
    private static final String X21 = "[X21ERROR]";
    private static final String XFW = "[XFWERROR]";

    /**
     * Builds a new PushOpenModel on every call, so no code left by an earlier parse can carry over
     * into the result.
     */
    private static String afterError(String reply, String type) {
        BaseModel model = new PushOpenModel();
        model.parseErrorResponseData(reply, type);
        return model.getErrorCode();
    }

    @Test
    public void errorRepliesOfBothTypesGiveTheirCodes() {
        // For XFW the code comes from the top-level systemErrorCode with SRV_ERR in front; the
        // next line shows that spacing and newlines in the JSON change nothing.
        assertEquals("SRV_ERRE01", afterError("{\"systemErrorCode\":\"E01\"}\n", XFW));
        assertEquals("SRV_ERRE02", afterError("{\n  \"systemErrorCode\": \"E02\"\n}\n", XFW));
        assertEquals("SVR_ERRXFWERROR0", afterError("{\"errorLevel\":\"ERROR\"}", XFW));
        // For X21 the code is taken from business.responseErrorCode, and the empty
        // framework.systemErrorCode does not get in the way.
        assertEquals("SRV_ERRRA0400003", afterError("{\"errorLevel\":\"ERROR\",\"framework\":{\"systemErrorCode\":\"\"},"
                + "\"business\":{\"responseErrorCode\":\"RA0400003\",\"embeddedString\":[]}}\n", X21));
        // With no code field in the reply, the result is SVR_ERR, then the marker's name, then
        // "0"; an empty reply below gives the same.
        assertEquals("SVR_ERRX21ERROR0", afterError("{\"errorLevel\":\"ERROR\",\"business\":{}}", X21));
        assertEquals("SVR_ERRXFWERROR0", afterError("", XFW));
        assertEquals("SVR_ERRX21ERROR0", afterError("", X21));
        // Text that is not JSON gives LIB_ERR999999999, unlike the empty reply, which gets the
        // marker fallback.
        assertEquals("LIB_ERR999999999", afterError("<html>Bad Gateway</html>", X21));
    }

    @Test
    public void eachModelTurnsTheResultIntoACode() {
        // Each of the three models runs the same sequence on one instance, so every assertion also
        // shows that a later parse replaces the earlier code.
        for (BaseModel model : List.of(new PushKeyModel(false), new InquiryPermissionModel(), new PushOpenModel())) {
            model.parseResponseData("{\"result\":\"999999999\"}\n");
            assertEquals("SRV_ERR999999999", model.getErrorCode());
            model.parseResponseData("{\"result\":\"100000000\"}\n");
            assertEquals("SRV_ERR100000000", model.getErrorCode());
            // A reply without result gives LIB_ERR800000004, the same code as the text that is not
            // JSON below.
            model.parseResponseData("{\"data_id\":\"D1\"}\n");
            assertEquals("LIB_ERR800000004", model.getErrorCode());
            // Fields a model does not use, such as permission_flag, are accepted by all three
            // models.
            model.parseResponseData("{\"result\":\"000000002\",\"data_id\":\"D1\",\"permission_flag\":\"1\"}\n");
            assertEquals("SUCCESS000000002", model.getErrorCode());
            model.parseResponseData("not json\n");
            assertEquals("LIB_ERR800000004", model.getErrorCode());
            model.parseResponseData("{\n  \"result\": \"000000001\",\n  \"data_id\": \"D1\"\n}\n");
            assertEquals("SUCCESS000000001", model.getErrorCode());
        }
        // PushKeyModel also keeps the parsed fields, which getPushKeyResponse exposes.
        PushKeyModel pushKey = new PushKeyModel(false);
        pushKey.parseResponseData("{\"result\":\"000000000\",\"data_id\":\"D1\",\"permission_flag\":\"1\"}\n");
        assertEquals("D1", pushKey.getPushKeyResponse().data_id);
        assertEquals("1", pushKey.getPushKeyResponse().permission_flag);
    }

    @Test
    public void theServersRefusalOfARequestLackingARequiredFieldIsAParameterError() {
        // Starts the servers with no requests recorded and gives the device a data connection.
        AppDriver.setUp();
        Application app = RuntimeEnvironment.getApplication();
        PushKeyModel model = new PushKeyModel(false); // no registration_id: left out of the request
        model.setServiceId("DJOBSW00001");
        model.setPackageName(app.getPackageName());
        model.setPermissionFlag("1");

        // The call has to finish parsing into model before it returns, because the assertions read
        // model straight after it.
        new ConnectionUtil(app).doConnection(model, Base64.getEncoder().encodeToString(
                "djobsw:djobsw-push".getBytes(StandardCharsets.UTF_8)), null, null, new OcspCheckUtil());

        // The first request recorded for service.example must not contain the field at all.
        assertFalse(StandIn.received("service.example").get(0).body.contains("registration_id"));
        // The server's refusal comes back as SRV_ERR plus its code, and response.responseErrorCode
        // keeps the code on its own.
        assertEquals("SRV_ERRRA0400001", model.getErrorCode());
        assertEquals("RA0400001", model.response.responseErrorCode);
    }
}
