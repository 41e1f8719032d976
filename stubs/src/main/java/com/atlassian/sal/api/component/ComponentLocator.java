// Stand-in for the Shared Access Layer's ComponentLocator: looks components up in the stand-in host's Spring context.
package com.atlassian.sal.api.component;

import org.springframework.beans.factory.BeanFactory;

public class ComponentLocator
{
    private static BeanFactory beanFactory;

    public static void setBeanFactory(BeanFactory factory)
    {
        beanFactory = factory;
    }

    public static <T> T getComponent(Class<T> type)
    {
        return beanFactory.getBean(type);
    }

    public static <T> T getComponent(Class<T> type, String name)
    {
        return beanFactory.getBean(name, type);
    }
}
