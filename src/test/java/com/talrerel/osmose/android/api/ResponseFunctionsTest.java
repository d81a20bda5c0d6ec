/*
 * Checks the two Retrofit response mappers as plain JUnit tests. The result mapper returns the
 * "result" header of a successful response and throws ValidationException for an error response.
 * The success mapper throws LookupException for an error response.
 */
package com.talrerel.osmose.android.api;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.android.exceptions.LookupException;
import com.talrerel.osmose.android.exceptions.ValidationException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import retrofit2.Response;

public class ResponseFunctionsTest {

    @Test
    public void quoteIdComesFromTheResultHeader() throws Exception {
        // The body is ignored; only the header value comes back as the id.
        final Response<String> created = Response.success("{}", Headers.of("result", "1001"));
        assertEquals("1001", ResponseResultFunction.getInstance().apply(created));
    }

    @Test(expected = ValidationException.class)
    public void refusedQuoteThrows() throws Exception {
        ResponseResultFunction.getInstance().apply(Response.error(500, ResponseBody.create(MediaType.get("text/plain"), "down")));
    }

    @Test(expected = LookupException.class)
    public void refusedEventThrows() throws Exception {
        ResponseSuccessFunction.getInstance().apply(Response.error(403, ResponseBody.create(MediaType.get("text/plain"), "no")));
    }
}
