/*
 * Checks the statistics path end to end against the test server. Events are read back by parsing
 * every form post to /dc/collect, URL-decoding its fields and flattening each _batch_value JSON
 * array into one ordered list. Events are sent in three states: normally, while the server refuses
 * posts, and with the privacy policy cleared. In the last two, the test waits for two sender
 * passes, counted by calls to the native process hook, checks that the event is held back, then
 * restores the state and waits for it. It ends with the AD GET request and the load step sequence.
 */
package com.misarel.happyfish;


import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.permission.AccountPrivacyMgr;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * Job 3, statistics: DCProcessor keeps the events and its thread (every second, by the launch
 * setting DCSendInterval=1) posts them in batches to DCServerHost with the device fields; the load
 * steps go out once each in order; a batch the server did not take, and events made while the
 * policy is not agreed, are kept and sent later; postADToDC asks the server at once.
 */
public class StatisticsTest extends InGameHost {

    /** The form fields of each batch posted to the DC server. */
    private List<Map<String, String>> batches() throws Exception {
        // Rebuilt from the server's whole post log on every call, so each call sees posts made
        // since the last one, in post order.
        List<Map<String, String>> batches = new ArrayList<>();
        for (StandInServer.Post post : server.posts) {
            if (post.path.equals("/dc/collect")) {
                Map<String, String> fields = new HashMap<>();
                for (String field : new String(post.body, "UTF-8").split("&")) {
                    // Split at the first '=' only, and decoded after the split, so an encoded '&'
                    // or '=' inside a value such as the JSON batch stays in that value.
                    String[] pair = field.split("=", 2);
                    fields.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                }
                batches.add(fields);
            }
        }
        return batches;
    }

    /** Every event posted so far, in order. */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Map<String, String> batch : batches()) {
            JSONArray array = new JSONArray(batch.get("_batch_value"));
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * Returns the first posted event whose sub_category matches, or null when none has been posted
     * yet; optString gives "" instead of throwing for events without that key.
     */
    private JSONObject event(String subCategory) throws Exception {
        for (JSONObject event : events()) {
            if (subCategory.equals(event.optString("sub_category"))) {
                return event;
            }
        }
        return null;
    }

    private void waitForEvent(String subCategory) throws InterruptedException {
        waitFor(subCategory + " posted", () -> {
            try {
                return event(subCategory) != null;
            } catch (Exception e) {
                // Parsing errors are rethrown unchecked so the lambda needs no checked exceptions,
                // and a malformed post fails the test instead of reading as not yet posted.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eventsArePostedInBatches() throws Exception {
        startGame();
        // The referrer and user id are set before the event is sent because they are expected
        // inside it, as sub_platform and _user_id.
        MainApplicationWrapper.saveReferrerValue("store_x");
        AppLifeTimeMgr.getInstance().onCurUserIdChange(5150);
        Map<String, String> data = new HashMap<>();
        data.put("item", "net");
        DCProcessor.sendDCForJava("shop", "open", data);
        waitForEvent("open");

        Map<String, String> batch = batches().get(batches().size() - 1);
        assertEquals("happyfish_cn", batch.get("appid"));
        assertEquals("happyfish_cn", batch.get("appname"));
        assertEquals("androidfish_cn_prod", batch.get("_uniq_key"));
        assertEquals("cnsa", batch.get("platform"));
        assertEquals("zh", batch.get("language"));
        JSONObject open = event("open");
        assertEquals("101", open.getString("_ac_type"));
        assertEquals("shop", open.getString("category"));
        assertEquals("net", open.getString("item"));
        assertEquals("5150", open.getString("_user_id"));
        assertEquals("store_x", open.getString("sub_platform"));
        assertEquals(MetaInfo.getInstallKey(), open.getString("install_key"));

        // Step 50 is posted by hand here so it must show up in the step list checked at the end,
        // between 45 and 55.
        DCProcessor.postAppLoadStepToDC(50);
        // While the server refuses, each pass fails to deliver; two more process calls mean at
        // least one full pass ran after the refusal and the kept event still did not arrive.
        server.unavailable = true;
        DCProcessor.sendDCForJava("shop", "kept", null);
        int before = nativeCalls("process").size();
        waitFor("a refused post", () -> nativeCalls("process").size() >= before + 2);
        assertEquals(null, event("kept"));
        server.unavailable = false;
        waitForEvent("kept");

        // With the policy cleared, events stay queued: two passes show the sender ran yet held
        // back "later", and agreeing again releases it.
        AccountPrivacyMgr.debug_clearAgreePolicy();
        DCProcessor.sendDCForJava("shop", "later", null);
        int passes = nativeCalls("process").size();
        waitFor("two passes", () -> nativeCalls("process").size() >= passes + 2);
        assertEquals(null, event("later"));
        AccountPrivacyMgr.getInstance().setAgreePolicy();
        waitForEvent("later");

        // Unlike the batched events, the AD event goes out as a GET with its fields in the query
        // string, carrying the user id set earlier.
        DCProcessor.postADToDC("ad_show", "ch9");
        waitFor("the AD request", () -> server.requests.stream().anyMatch(r -> r.startsWith("GET /dc/collect?_ac_type=ad_show&")
                && r.contains("&_user_id=5150&") && r.contains("&channel_id=ch9&")));
        List<String> steps = new ArrayList<>();
        for (JSONObject event : events()) {
            if ("load_step".equals(event.optString("sub_category"))) {
                steps.add(event.getString("step"));
            }
        }
        // The full ordered list shows each step was posted exactly once, in rising order, and that
        // none was lost while posts were refused.
        assertEquals("[1, 10, 15, 17, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 96]", steps.toString());
    }
}
