package com.misarel.happyfish;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 7, the offerwall: CallOfferWall reaches the offerwall controllers whose name the product id
 * holds (this build has none: the test adds one); the user id reaches them and, on the UI thread,
 * IPayManagerProxy's payment controllers.
 */
public class OfferwallTest extends GameCallTest {
    @Test
    public void offerwallCallAndUserId() throws Exception {
        game();
        List<String> calls = new ArrayList<>();
        List<IAdController> offerwalls = controllers(OfferwallManager.getInstance(), "offerwallProxys");
        assertTrue(offerwalls.isEmpty());
        offerwalls.add(recorder(IAdController.class, "tapjoy", calls));
        controllers(IPayManagerProxy.getInstance(), "lists").add(recorder(IPayManager.class, "pay", calls));

        ApplicationActivity.CallOfferWall("popcorn_gold");
        ApplicationActivity.CallOfferWall("tapjoy_gold");
        ApplicationActivity.initOfferWallWithUserId("tapjoy_gold", "u-42");
        idle();
        assertEquals(List.of("tapjoy callOfferwall tapjoy_gold", "tapjoy initWithUserId u-42",
                "pay initWithUserId u-42"), calls);
        assertEquals("u-42", OfferwallManager.getInstance().getGameUserId());
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> controllers(Object owner, String field) throws Exception {
        Field list = owner.getClass().getDeclaredField(field);
        list.setAccessible(true);
        return (List<T>) list.get(owner);
    }

    /** A controller named so that records the calls it gets. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, String name, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("getName")) {
                return name;
            }
            calls.add(name + " " + method.getName() + " " + args[0]);
            return null;
        });
    }
}
