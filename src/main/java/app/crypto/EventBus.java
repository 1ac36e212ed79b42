/*
 * Delivers posted objects on the main thread to receivers registered for the object's exact
 * runtime class. post queues a handler message only when that class has receivers. The main-looper
 * handler then calls dispatch, which looks the set up again and calls each onEvent. The static
 * receiver map is guarded by its own monitor, across threads.
 */
package app.crypto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventBus.class);

    /**
     * Created once and lazily under LOCK, so the context of any later call is ignored.
     */
    private static EventBus instance;
    private static final Object LOCK = new Object();

    private final Handler handler;

    private static final Map<Class<?>, Set<EventReceiver>> receivers = new HashMap<>();

    private EventBus(Context context) {
        Looper looper = context.getMainLooper();

	class MainHandler extends Handler{

		public MainHandler(Looper l){
			super(l);
		}

		@Override
		public void handleMessage(Message message){

			Event event = (Event) message.obj;

			// dispatch returns false when no receiver remains for the class, for example after an
			// unregister between post and delivery. The message then goes to the base Handler.
			if (!dispatchTo(EventBus.this, event)){
			 super.handleMessage(message);
			}
			
		  }
		}


        handler = new MainHandler(looper);
    }

    public static EventBus getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new EventBus(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void post(Object payload) {
        synchronized (receivers) {
            // Matches only the exact class, not its superclasses or interfaces, and a null payload
            // throws here.
            Class<?> payloadClass = payload.getClass();
            Set<EventReceiver> set = receivers.get(payloadClass);
            if (set != null) {
                Event event = new Event();
                event.payload = payload;
                Message message = handler.obtainMessage(0, event);
                handler.sendMessage(message);
            }
        }
    }

    public void register(EventReceiver receiver, Class<?> eventClass) {
        synchronized (receivers) {
            Set<EventReceiver> set = receivers.get(eventClass);
            if (set == null) {
                set = new HashSet<>();
                receivers.put(eventClass, set);
            }
            // A receiver added twice for the same class is kept once.
            set.add(receiver);
        }
    }

    public void unregister(EventReceiver receiver, Class<?> eventClass) {
        synchronized (receivers) {
            Set<EventReceiver> set = receivers.get(eventClass);
            if (set != null) {
                set.remove(receiver);

                // Dropping an empty set lets post skip that class entirely.
                if (set.isEmpty()) {
                    receivers.remove(eventClass);
                }
            }
        }
    }

    private boolean dispatch(Event event) {
        boolean dispatched = false;
        synchronized (receivers) {
            Set<EventReceiver> set = receivers.get(event.payload.getClass());
            if (set != null && !set.isEmpty()) {
                // Iterates over a copy, so an onEvent that registers or unregisters on this
                // thread, which the reentrant lock allows, does not disturb the loop.
                List<EventReceiver> list = new ArrayList<>(set);

                for (EventReceiver eventReceiver : list) {
                    dispatched = true;
                    eventReceiver.onEvent(event.payload);
                }
            }
        }
        return dispatched;
    }

    public static boolean dispatchTo(EventBus instance, EventBus.Event event) {
	   
		return instance.dispatch(event);
    }

    private static class Event {
        public Object payload;
    }
}
