/*
 * Capacitor plugin "GxFailover" that keeps the brand's list of allowed https origins. load reads a
 * bundled config holding the brand, name, backup base, built-in domains and an EC public key. It
 * then restores the last stored signed list, but only if verify still accepts it. setSignedList
 * lets JavaScript replace that list with a newer, correctly signed one for the same brand,
 * persists it and registers the Capacitor bridge script for any new origin. shouldOverrideLoad
 * keeps https pages on listed hosts, or their www twin, inside the WebView, and getState reports
 * the merged configuration to JavaScript.
 */
package com.priberel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "GxFailover")
public class GxFailoverPlugin extends Plugin {

    private static final String PREFS = "gx_failover";
    private static final String KEY_DOC = "signed_doc";

    private final List<String> builtIn = new ArrayList<>();
    private String brandId, name, backupBase;
    private PublicKey publicKey;
    /**
     * Origins that already have the bridge document-start script. It is held only in memory, so
     * each origin is registered at most once per plugin instance.
     */
    private final Set<String> bridged = new HashSet<>();
    /**
     * Volatile, and each reader copies it into a local first, so a list swapped in by
     * setSignedList is never seen half-way through a method.
     */
    private volatile JSONObject signed;

    @Override
    public void load() {
        try {
            JSONObject cfg = new JSONObject(readAsset("public/failover-config.json"));
            // An explicit JSON null becomes Java null, so effectiveBrandId falls back to the brand
            // in the signed document.
            brandId = cfg.isNull("brandId") ? null : cfg.optString("brandId", null);
            name = cfg.optString("name", "");
            backupBase = cfg.optString("backupBase", "");
            JSONArray d = cfg.optJSONArray("domains");
            if (d != null) for (int i = 0; i < d.length(); i++) builtIn.add(d.getString(i));
            // If any step throws, fields set before it keep their values and publicKey stays null,
            // which makes verify reject every document.
            publicKey = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(cfg.getString("publicKey"), Base64.DEFAULT)));
        } catch (Exception ignore) {
            // A missing or broken config is ignored.
        }
        String stored = prefs().getString(KEY_DOC, null);
        // A stored document that no longer verifies leaves signed null, so only built-in domains
        // are used.
        if (stored != null) signed = verify(stored);
        // The domains known at start need the bridge script too.
        exposeBridgeToBrandDomains();
    }

    private List<String> domains() {
        // Keeps first-seen order and drops duplicates, e.g. signed [A,B] plus built-in [B,C] gives
        // [A,B,C].
        LinkedHashSet<String> out = new LinkedHashSet<>();
        JSONObject s = signed;
        if (s != null) {
            JSONArray d = s.optJSONArray("domains");
            if (d != null) for (int i = 0; i < d.length(); i++) out.add(d.optString(i));
        }
        out.addAll(builtIn);  // built-in domains come after the signed ones.
        return new ArrayList<>(out);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("brandId", effectiveBrandId());
        ret.put("name", name);
        ret.put("backupBase", backupBase);
        ret.put("domains", new JSArray(domains()));
        JSONObject cur = signed;
        // Reports 0 when no signed list is held.
        ret.put("issuedAt", cur != null ? cur.optLong("issuedAt", 0) : 0L);
        call.resolve(ret);
    }

    @PluginMethod
    public void setSignedList(PluginCall call) {
        String doc = call.getString("doc");
        JSONObject list = doc == null ? null : verify(doc);
        JSObject ret = new JSObject();
        // Every outcome resolves the call rather than rejecting it; a refusal carries reason
        // "signature", "brand" or "older".
        if (list == null) { ret.put("stored", false); ret.put("reason", "signature"); call.resolve(ret); return; }

        String expected = effectiveBrandId();
        // When neither the config nor a held list gives a brand, the brand check is skipped.
        if (expected != null && !expected.equals(list.optString("brand"))) {
            ret.put("stored", false); ret.put("reason", "brand"); call.resolve(ret); return;
        }
        JSONObject cur = signed;
        // issuedAt must strictly increase, with a missing value read as 0, so resubmitting the
        // currently held document is refused as older.
        if (cur != null && list.optLong("issuedAt", 0) <= cur.optLong("issuedAt", 0)) {
            ret.put("stored", false); ret.put("reason", "older"); call.resolve(ret); return;
        }
        signed = list;
        // Stores the raw signed text rather than the parsed payload, so load can verify it again
        // on the next start.
        prefs().edit().putString(KEY_DOC, doc).apply();
        // Inject the bridge into any newly listed domains.
        getActivity().runOnUiThread(this::exposeBridgeToBrandDomains);
        ret.put("stored", true);
        call.resolve(ret);
    }

    private String effectiveBrandId() {
        if (brandId != null && !brandId.isEmpty()) return brandId;
        JSONObject s = signed;
        return s != null ? s.optString("brand", null) : null;
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Returning null leaves the URL to Capacitor's default handling. Returning false makes the
        // WebView load it itself, and only https URLs with a host can reach that branch.
        if (url == null || !"https".equals(url.getScheme()) || url.getHost() == null) return null;
        String host = url.getHost().toLowerCase();
        for (String d : domains()) {
            String h = Uri.parse(d).getHost();
            if (h == null) continue;
            h = h.toLowerCase();
            String twin = h.startsWith("www.") ? h.substring(4) : "www." + h;
            if (host.equals(h) || host.equals(twin)) return false;   // ours, load in the WebView
        }
        return null;
    }

    /**
     * Adds Capacitor's bridge script as a document-start script for every known
     * domain and its www twin. The script string is taken from the bridge's JS
     * injector via reflection since that API is not public.
     */
    void exposeBridgeToBrandDomains() {
        try {
            if (!androidx.webkit.WebViewFeature.isFeatureSupported(
                    androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) return;

            // Collects the https origin, with the listed port if any, for each listed host and its
            // twin that is not yet in bridged.
            LinkedHashSet<String> fresh = new LinkedHashSet<>();
            for (String d : domains()) {
                Uri u = Uri.parse(d);
                String h = u.getHost();
                if (h == null) continue;
                int port = u.getPort();
                h = h.toLowerCase();
                String twin = h.startsWith("www.") ? h.substring(4) : "www." + h;
                for (String host : new String[]{h, twin}) {
                    String origin = "https://" + host + (port != -1 ? ":" + port : "");
                    if (!bridged.contains(origin)) fresh.add(origin);
                }
            }
            // When no origin is new, nothing is registered, so repeated calls never add the script
            // twice.
            if (fresh.isEmpty()) return;   // already set, per host

            com.getcapacitor.Bridge b = getBridge();
            // Any lookup or invoke failure lands in the catch, and no origin is marked as bridged.
            java.lang.reflect.Method getJSInjector =
                    com.getcapacitor.Bridge.class.getDeclaredMethod("getJSInjector");
            getJSInjector.setAccessible(true);
            Object jsInjector = getJSInjector.invoke(b);
            if (jsInjector == null) return;
            java.lang.reflect.Method getScriptString =
                    jsInjector.getClass().getDeclaredMethod("getScriptString");
            getScriptString.setAccessible(true);
            String script = (String) getScriptString.invoke(jsInjector);

            androidx.webkit.WebViewCompat.addDocumentStartJavaScript(
                    b.getWebView(), script, fresh);
            // Origins are recorded only after registration succeeds, so a failed attempt is
            // retried on the next call.
            bridged.addAll(fresh);
        } catch (Exception ignore) {
            // Failing to inject the bridge should not affect playback.
        }
    }

    JSONObject verify(String docJson) {
        try {
            if (publicKey == null) return null;
            JSONObject doc = new JSONObject(docJson);
            // The signature covers the exact UTF-8 bytes of the payload string, which is parsed
            // only after it verifies.
            String payload = doc.getString("payload");
            // The signature is raw R||S in unpadded URL-safe Base64.
            byte[] sigBytes = Base64.decode(doc.getString("sig"),
                    Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(publicKey);
            v.update(payload.getBytes(StandardCharsets.UTF_8));
            if (!v.verify(rawToDer(sigBytes))) return null;          // tampered
            JSONObject list = new JSONObject(payload);
            JSONArray d = list.optJSONArray("domains");
            // The domains list must not be empty, and every entry must be an https origin with an
            // optional port and no path. One bad entry rejects the whole document.
            if (d == null || d.length() == 0) return null;
            for (int i = 0; i < d.length(); i++)
                if (!d.optString(i).matches("^https://[A-Za-z0-9.-]+(:\\d+)?$")) return null;
            return list;
        } catch (Exception ignore) {
            // Parse, decode and crypto failures all give null, just like a bad signature.
            return null;
        }
    }

    /**
     * Converts a raw 64-byte R||S P-256 signature to DER.
     * Java's SHA256withECDSA wants a DER SEQUENCE { INTEGER r, INTEGER s }.
     */
    static byte[] rawToDer(byte[] raw) throws Exception {
        // The first 32 bytes are R and the next 32 are S. toByteArray gives minimal two's
        // complement, so leading zero bytes are dropped and a zero byte is prepended when the top
        // bit is set. For example, a 32-byte R whose top bit is set becomes 33 bytes.
        if (raw.length != 64) throw new IllegalArgumentException("P-256 signature must be 64 bytes");
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();   // positive
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream seq = new ByteArrayOutputStream();
        seq.write(0x02); seq.write(r.length); seq.write(r);
        seq.write(0x02); seq.write(s.length); seq.write(s);
        byte[] body = seq.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each INTEGER is at most 33 bytes, so the body is at most 2+33+2+33 = 70 bytes. All
        // lengths stay below 128, which lets a single length byte serve as the DER short form.
        out.write(0x30); out.write(body.length); out.write(body);
        return out.toByteArray();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String readAsset(String path) throws Exception {
        // Reads the whole asset into memory in 4 KB chunks and decodes it as UTF-8. A missing
        // asset throws, which load swallows.
        try (InputStream in = getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
