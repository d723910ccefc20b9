/*
 * Feeds failure bodies shaped like ApiClient's through ServerResponse into NXPatcher.Error.build
 * and checks the SDK codes that result. It also checks that a success body builds no error. The
 * JSON uses unquoted keys, which org.json's lenient parser accepts.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2's rule: what ApiClient builds on a failure maps to the SDK's error codes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {
    private static int codeFor(String failureJson) throws Exception {
        // Reads status and error exactly as the SDK does with a real reply, then returns the
        // mapped code.
        ServerResponse response = new ServerResponse(RuntimeEnvironment.getApplication(), new JSONObject(failureJson));
        return NXPatcher.Error.build(RuntimeEnvironment.getApplication(), response.getStatusCode(), response.getError()).getCode();
    }

    @Test
    public void mapsHttpStatusAndServerKind() throws Exception {
        // With status 400, the server code decides: 90001, 90103 and 90104 map to distinct codes,
        // and any other falls to CodeETC. 401 and 403 map by status alone. With no status, 80001
        // and 80002 map to timeout and no connection.
        assertEquals(NXPatcher.Error.CodeWrongFormat, codeFor("{status:400,error:{code:90001,message:m}}"));
        assertEquals(NXPatcher.Error.CodeUnsupportedMarket, codeFor("{status:400,error:{code:90103,message:m}}"));
        assertEquals(NXPatcher.Error.CodeUnregisteredVersion, codeFor("{status:400,error:{code:90104,message:m}}"));
        assertEquals(NXPatcher.Error.CodeETC, codeFor("{status:400,error:{code:12345,message:m}}"));
        assertEquals(NXPatcher.Error.CodeAuthFail, codeFor("{status:401,error:{code:1,message:m}}"));
        assertEquals(NXPatcher.Error.CodeServiceDenied, codeFor("{status:403,error:{code:1,message:m}}"));
        assertEquals(NXPatcher.Error.CodeTimeout, codeFor("{error:{code:80001,message:Timeout}}"));
        assertEquals(NXPatcher.Error.CodeNoConnection, codeFor("{error:{code:80002,message:'Connection Error'}}"));
    }

    @Test
    public void successBodyIsNoError() throws Exception {
        ServerResponse response = new ServerResponse(RuntimeEnvironment.getApplication(), new JSONObject("{latest_build_number:3}"));
        // No status and no error field: Error.build must return null.
        assertNull(NXPatcher.Error.build(RuntimeEnvironment.getApplication(), response.getStatusCode(), response.getError()));
    }
}
