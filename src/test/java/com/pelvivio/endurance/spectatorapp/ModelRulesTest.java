package com.pelvivio.endurance.spectatorapp;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvivio.endurance.spectatorapp.model.event.EventService;
import com.pelvivio.endurance.spectatorapp.model.internet.EventError;
import com.pelvivio.endurance.spectatorapp.model.internet.Result;
import com.pelvivio.endurance.spectatorapp.model.xtify.NotificationDBA;
import com.pelvivio.endurance.spectatorapp.model.xtify.RichNotification;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    static class Base {
    }

    static class Sub extends Base {
    }

    @SuppressWarnings("unchecked")
    private static TestSubscriber<String> unwrap(String json) throws Exception {
        Result<String> result = new Gson().fromJson(json, new TypeToken<Result<String>>() {}.getType());
        Constructor<?> ctor = Class.forName(EventService.class.getName() + "$ResultTransformer").getDeclaredConstructor();
        ctor.setAccessible(true);
        TestSubscriber<String> subscriber = new TestSubscriber<>();
        Observable.just(result).compose((Observable.Transformer<Result<String>, String>) ctor.newInstance()).subscribe(subscriber);
        return subscriber;
    }

    @Test
    public void envelopeSuccessGivesData() throws Exception {
        TestSubscriber<String> s = unwrap("{\"success\":true,\"data\":\"payload\"}");
        s.assertValue("payload");
        s.assertCompleted();
    }

    @Test
    public void envelopeFailureGivesEventError() throws Exception {
        TestSubscriber<String> s = unwrap("{\"success\":false,\"errorMessage\":\"limit\",\"errorCode\":1001}");
        s.assertNoValues();
        EventError error = (EventError) s.getOnErrorEvents().get(0);
        assertEquals("limit", error.getMessage());
        assertEquals(Integer.valueOf(1001), error.getErrorCode());
    }

    @Test
    public void busDeliversSubclassesOnOneStream() {
        TestSubscriber<Base> bases = new TestSubscriber<>();
        TestSubscriber<Sub> subs = new TestSubscriber<>();
        RxBus.receive(Base.class).subscribe(bases);
        RxBus.getDefault().toObserverable(Sub.class).subscribe(subs);
        Sub sub = new Sub();
        RxBus.getDefault().post(sub);
        RxBus.send(new Base());
        RxBus.send("other");
        assertEquals(2, bases.getOnNextEvents().size());
        subs.assertValue(sub);
        bases.unsubscribe();
        subs.unsubscribe();
    }

    @Test
    public void messageStoreKeepsReadStateAndDeletes() {
        NotificationDBA store = new NotificationDBA(RuntimeEnvironment.getApplication());
        List<RichNotification> inbox = RichNotification.getRnFronJsonString(
                "[{\"mid\":\"m1\",\"subject\":\"Start\",\"content\":\"<b>Go</b>\",\"date\":\"2030-05-01T08:00:00+0000\","
                        + "\"actionType\":\"WEB\",\"actionData\":\"https://events.example\",\"actionLabel\":\"Open\"},"
                        + "{\"mid\":\"m2\",\"subject\":\"Old\",\"expirationDate\":\"2000-01-01T00:00:00+0000\"}]");
        for (RichNotification rn : inbox) {
            store.insertNotif(rn);
        }
        assertEquals(2, store.getUnreadNotifCount());

        RichNotification m1 = store.getNotifByMid("m1");
        assertEquals("Start", m1.getSubject());
        assertTrue(m1.getHasAction());
        assertEquals("WEB", m1.getActionType());
        assertEquals(1, store.getUnreadNotifCount());

        store.insertNotif(inbox.get(0));
        assertEquals(1, store.getUnreadNotifCount());
        assertTrue(store.getAllNotifs().get(1).isExpired());

        store.deleteNotif("m2");
        assertNull(store.getNotifByMid("m2"));
        assertEquals(0, store.getUnreadNotifCount());
        ArrayList<RichNotification> left = store.getAllNotifs();
        assertEquals(1, left.size());
        assertEquals("m1", left.get(0).getMid());
    }
}
