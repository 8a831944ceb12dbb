/*
 * Tests the activity and its GxFailover plugin under Robolectric by calling plugin methods through
 * the bridge as the page would, with JSON options in and JSON back. Signed domain lists are built
 * here with a test key, so setSignedList can be fed valid, tampered and wrong-brand documents and
 * its refusal reasons checked. Other tests cover the merged state, a list that outlives its
 * activity, the raw-to-DER signature conversion and which URLs the WebView keeps.
 */
package com.priberel.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Test data only: the private half of the publicKey in the bundled failover-config.json. */
    private static final String PRIVATE_KEY =
            "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCAbvpmOOezkxL6JRVxh/Fzy5lPcthNAtZ3etQKe0NsIuQ==";

    /**
     * Runs the activity through setup, so onCreate has registered the plugin, installed the client
     * and loaded the launcher before a test sees it.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Uses callPluginMethod the way the page script does: the options go in as a JSON string and
     * the resolved JSON string is parsed back.
     */
    static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        return new JSONObject(activity.getBridge().callPluginMethod("GxFailover", method, options.toString()));
    }

    /**
     * Only the URL and the main-frame flag vary; the request is never a redirect, is always a GET
     * with a gesture and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A list document signed as the brand's server signs it: raw R||S in unpadded URL-safe Base64. */
    private static String signedList(String brand, long issuedAt, String... domains) throws Exception {
        // The signature covers this exact string, which is also stored under payload, so any
        // change to it, as in the tampered test, breaks the signature.
        String payload = new JSONObject().put("brand", brand).put("issuedAt", issuedAt)
                .put("domains", new JSONArray(Arrays.asList(domains))).toString();
        // This algorithm gives R and S as fixed-width concatenated halves rather than DER, the raw
        // form that rawToDer converts.
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
        return new JSONObject().put("payload", payload).put("sig", sig).toString();
    }

    private static JSONObject setSignedList(MainActivity activity, String doc) throws Exception {
        return call(activity, "setSignedList", new JSONObject().put("doc", doc));
    }

    /**
     * Besides the brand fields read through getState, the first load is the bridge's local URL
     * with no trailing slash.
     */
    @Test
    public void startLoadsPluginInstallsFailoverClientAndOpensLauncher() throws Exception {
        MainActivity activity = start();
        JSONObject state = call(activity, "getState", new JSONObject());
        assertEquals("priberel", state.getString("brandId"));
        assertEquals("Priberel Player", state.getString("name"));
        assertEquals("https://backup.example.com", state.getString("backupBase"));
        WebView webView = activity.getBridge().getWebView();
        assertTrue(webView.getWebViewClient() instanceof FailoverWebViewClient);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Copies the domains array into a list so order and contents compare in one assertEquals.
     */
    private static List<Object> domains(JSONObject state) throws Exception {
        JSONArray domains = state.getJSONArray("domains");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < domains.length(); i++) out.add(domains.get(i));
        return out;
    }

    @Test
    public void getStateMergesSignedDomainsFirstWithoutRepeats() throws Exception {
        MainActivity activity = start();
        JSONObject state = call(activity, "getState", new JSONObject());
        // With no signed list yet, issuedAt is 0 and only the bundled domains appear.
        assertEquals(0, state.getLong("issuedAt"));
        assertEquals(List.of("https://play.example.com", "https://www.example.com"), domains(state));

        // Worked merge: signed [new, www] with bundled [play, www] gives new, www, play, with
        // signed entries first in their order, then bundled ones not already present, so www
        // appears once.
        setSignedList(activity, signedList("priberel", 5, "https://new.example.com", "https://www.example.com"));
        state = call(activity, "getState", new JSONObject());
        assertEquals(5, state.getLong("issuedAt"));
        assertEquals(List.of("https://new.example.com", "https://www.example.com", "https://play.example.com"),
                domains(state));
    }

    @Test
    public void setSignedListStoresANewerListAndARestartRestoresIt() throws Exception {
        JSONObject ret = setSignedList(start(), signedList("priberel", 7, "https://new.example.com"));
        assertTrue(ret.getBoolean("stored"));

        // A second start() builds a new activity, so issuedAt 7 showing up there means the stored
        // list outlives the activity that stored it.
        JSONObject state = call(start(), "getState", new JSONObject());
        assertEquals(7, state.getLong("issuedAt"));
        assertEquals("https://new.example.com", domains(state).get(0));
    }

    @Test
    public void setSignedListRefusesWithItsReason() throws Exception {
        MainActivity activity = start();
        // Keeps the valid signature but swaps in a payload naming another domain.
        JSONObject tampered = new JSONObject(signedList("priberel", 9, "https://new.example.com"))
                .put("payload", "{\"brand\":\"priberel\",\"issuedAt\":9,\"domains\":[\"https://evil.example.org\"]}");
        assertRefused("signature", setSignedList(activity, tampered.toString()));
        // This http list is signed correctly yet refused as signature, so a non-https domain is
        // reported under that reason too.
        assertRefused("signature", setSignedList(activity, signedList("priberel", 9, "http://new.example.com")));
        // A validly signed list for another brand is refused as brand.
        assertRefused("brand", setSignedList(activity, signedList("other", 9, "https://new.example.com")));

        String doc = signedList("priberel", 9, "https://new.example.com");
        assertTrue(setSignedList(activity, doc).getBoolean("stored"));
        // The same document again has issuedAt 9, equal to the stored 9, and is refused as older,
        // so a list must be strictly newer; the stored issuedAt stays 9.
        assertRefused("older", setSignedList(activity, doc));
        assertEquals(9, call(activity, "getState", new JSONObject()).getLong("issuedAt"));
    }

    private static void assertRefused(String reason, JSONObject ret) throws Exception {
        assertFalse(ret.getBoolean("stored"));
        assertEquals(reason, ret.getString("reason"));
    }

    @Test
    public void rawSignatureBecomesMinimalDer() throws Exception {
        byte[] raw = new byte[64];
        raw[0] = (byte) 0x80;   // R's top bit is set: it needs a leading zero byte
        raw[63] = 1;            // S is 1: its leading zero bytes go
        byte[] der = GxFailoverPlugin.rawToDer(raw);
        // Worked size: R becomes 33 bytes (a zero, then 32) and S shrinks to 1 byte; with a tag
        // and length byte each that is 35 + 3 = 38 body bytes, and the 2-byte sequence header
        // makes 40.
        assertEquals(40, der.length);
        assertArrayEquals(new byte[]{0x30, 38, 0x02, 33, 0, (byte) 0x80}, Arrays.copyOf(der, 6));
        // S's integer starts at 37, right after the 2-byte header and R's 35 bytes.
        assertArrayEquals(new byte[]{0x02, 1, 1}, Arrays.copyOfRange(der, 37, 40));
    }

    @Test
    public void listedHostsAndTheirWwwTwinsStayAndOtherHostsGoToTheSystem() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = webView.getWebViewClient();
        // A listed host, its www form, its www-less form in other case and the local launcher all
        // stay in the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://play.example.com/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.play.example.com/a", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://EXAMPLE.com/", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/?to=%2F", true)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // An unlisted host goes to the system as ACTION_VIEW with the same URL, and the WebView
        // does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example.org/x", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://other.example.org/x"), intent.getData());
        // A listed host over http is also kept out of the WebView, so only https matches.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://play.example.com/a", true)));
    }
}
