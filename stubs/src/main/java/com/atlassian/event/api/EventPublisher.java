// Stand-in for the Atlassian Events API: delivers events at once to registered @EventListener methods; a listener's failure is only logged.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public class EventPublisher
{
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener)
    {
        listeners.add(listener);
    }

    public void unregister(Object listener)
    {
        listeners.remove(listener);
    }

    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    }
                    catch (IllegalAccessException | InvocationTargetException e)
                    {
                        LoggerFactory.getLogger(EventPublisher.class).error("Listener failed on " + event, e);
                    }
                }
            }
        }
    }
}
