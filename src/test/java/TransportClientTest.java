/*
 * Checks how an answer is sorted. A null answer or an error record goes to onError, a -127 record
 * goes to onPending and other frames go to onData. Also checks that a failed fetch yields null and
 * that session values are read from an answer's records. Answers are built with CodecTest.frame.
 * branch runs BackgroundFetcher.dispatchResult on the UI thread and reports which callback it
 * called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** How answers are told apart: failed request, server error, pending, good frame. */
public class TransportClientTest {

    @BeforeClass
    public static void startApp() throws Exception {
        App.start();
    }

    @Test
    public void answersGoToTheirBranch() {
        assertEquals("error", branch(CodecTest.frame(new Object[][] { { -109, "Oops", "Down" } })));
        // A null answer, as from a failed fetch, takes the error branch just like an error record.
        assertEquals("error", branch(null));
        assertEquals("pending", branch(CodecTest.frame(new Object[][] { { -127 } })));
        assertEquals("data", branch(CodecTest.frame(new Object[][] { { 1, "Weather" } })));
    }

    @Test
    public void failedRequestIsAnErrorFrameAndAnErrorResponse() {
        // With the server stopped, fetchBytes returns null, and that null must count as both an
        // error frame and an error response.
        App.stub.stop();
        byte[] none = TransportClient.fetchBytes(ApiUrls.VERSION_URL);
        boolean online = TransportClient.isOnline(); // before the app's own requests reach the restarted stand-in
        App.stub.start();
        assertNull(none);
        assertTrue(TransportClient.isErrorFrame(none));
        assertTrue(TransportClient.isErrorResponse(none));
        // Bytes that start with '<' also count as an error frame.
        assertTrue(TransportClient.isErrorFrame(new byte[] { '<', 'h' }));
        assertFalse(online);
    }

    @Test
    public void sessionConfigIsReadFromTheAnswer() {
        // The -126 record holds the URL-encoded config, and the -124 record's text is what
        // extractTokenValue returns.
        byte[] answer = CodecTest.frame(new Object[][] {
                { -126, "menu=12&tz_offset=-300&todoist=a%26b" }, { -124, "1.0.1" }, { 1, "Menu" } });
        String config = TransportClient.extractSessionValue(answer);
        assertEquals("12", TransportClient.findParam(config, "menu"));
        assertEquals("-300", TransportClient.findParam(config, "tz_offset"));
        // findParam decodes %26 to &, and it returns null for a key that is absent.
        assertEquals("a&b", TransportClient.findParam(config, "todoist"));
        assertNull(TransportClient.findParam(config, "habits"));
        assertEquals("1.0.1", TransportClient.extractTokenValue(answer));
    }

    /** Which callback BackgroundFetcher gives an answer to. */
    private static String branch(byte[] answer) {
        String[] got = new String[1];
        FetchCallback cb = new FetchCallback() {
            public void onData(byte[] data) { got[0] = "data"; }
            public void onPending() { got[0] = "pending"; }
            public void onError() { got[0] = "error"; }
        };
        // got[0] is read right after onUi, so the callback is expected to have run by then.
        App.onUi(() -> {
            Display display = Display.getDisplay(App.main);
            Displayable current = display.getCurrent();
            BackgroundFetcher.dispatchResult(display, current, cb, answer);
        });
        return got[0];
    }
}
