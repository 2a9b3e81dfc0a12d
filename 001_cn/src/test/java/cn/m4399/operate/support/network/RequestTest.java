/*
 * Sends requests through Request to LocalServer under Robolectric and checks how each outcome maps
 * to an AlResult code, success flag and data. Each request's listener drops its result into a
 * list, and await polls that list while idling the main looper so that callbacks posted there get
 * delivered. setUp must init AlContext before starting the server, and tearDown stops the server
 * so every test starts a fresh one.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import local.server.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Before
    public void setUp() throws Exception {
        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        LocalServer.start();
    }

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 s in all, idling the main looper each round; if no
     * result came, box.get(0) throws IndexOutOfBoundsException and the test fails.
     */
    private static <T> AlResult<T> await(final List<AlResult<T>> box) throws InterruptedException {
        for (int i = 0; i < 1000 && box.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return box.get(0);
    }

    /**
     * Turns the listener form of execute into a blocking call that returns the one result
     * delivered.
     */
    private static AlResult<Response> send(Request request) throws InterruptedException {
        final List<AlResult<Response>> box = new ArrayList<>();
        request.execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                box.add(result);
            }
        });
        return await(box);
    }

    @Test
    public void requestGoesOutThroughHttpWorkerWithItsStatusCodes() throws Exception {
        // The server echoes method, host, path and form body; "v 1" comes back as "v+1", so the
        // body is form URL encoded.
        AlResult<Response> ok = send(Request.post().api("https://api.example/echo").body("k", "v 1"));
        assertTrue(ok.success());
        assertEquals(200, ok.code());
        assertEquals("POST api.example /echo\nk=v+1", new String(ok.data().data(), StandardCharsets.UTF_8));

        // HTTP error statuses are not passed through as the result code: 404 is expected as 182
        // and 403 as 181, with success false.
        AlResult<Response> notFound = send(Request.get().api("https://api.example/status/404"));
        assertFalse(notFound.success());
        assertEquals(182, notFound.code());
        assertEquals(181, send(Request.get().api("https://api.example/status/403")).code());

        // A host under the reserved .invalid domain never resolves, so the failure is reported as
        // a network error with code 184.
        AlResult<Response> unknown = send(Request.get().api("https://unknown.host.invalid/"));
        assertEquals(184, unknown.code());
        assertTrue(unknown.isNetworkError());

        // A JSON model: checked, parsed, and given as data even when the body is not JSON.
        final List<AlResult<JSONModel>> box = new ArrayList<>();
        Request.get().api("https://api.example/plain").execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                box.add(result);
            }
        });
        AlResult<JSONModel> notJson = await(box);
        // A plain-text body gives code 183, yet data still holds a model, whose json has zero
        // length.
        assertEquals(183, notJson.code());
        assertEquals(0, notJson.data().json().length());
    }
}
