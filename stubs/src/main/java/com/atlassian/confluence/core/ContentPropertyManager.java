// Stand-in for Confluence's ContentPropertyManager: string and text properties of content, rows of the stand-in store.
package com.atlassian.confluence.core;

import java.util.List;
import java.util.function.Function;
import javax.persistence.EntityManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ContentPropertyManager
{
    private final EntityManager entityManager;
    private final TransactionTemplate transactionTemplate;

    public ContentPropertyManager(EntityManager entityManager, PlatformTransactionManager transactionManager)
    {
        this.entityManager = entityManager;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    public String getStringProperty(ContentEntityObject content, String key)
    {
        return read(content, key, BucketPropertySetItem::getStringVal);
    }

    /** An empty or null value removes the property. */
    public void setStringProperty(ContentEntityObject content, String key, String value)
    {
        write(content, key, item -> item.setStringVal(value), value);
    }

    public String getTextProperty(ContentEntityObject content, String key)
    {
        return read(content, key, BucketPropertySetItem::getTextVal);
    }

    public void setTextProperty(ContentEntityObject content, String key, String value)
    {
        write(content, key, item -> item.setTextVal(value), value);
    }

    public void removeProperty(ContentEntityObject content, String key)
    {
        write(content, key, item -> {}, null);
    }

    private String read(ContentEntityObject content, String key, Function<BucketPropertySetItem, String> value)
    {
        return transactionTemplate.execute(status -> {
            List<BucketPropertySetItem> items = find(content, key);
            return items.isEmpty() ? null : value.apply(items.get(0));
        });
    }

    private void write(ContentEntityObject content, String key, java.util.function.Consumer<BucketPropertySetItem> setter, String value)
    {
        transactionTemplate.executeWithoutResult(status -> {
            List<BucketPropertySetItem> items = find(content, key);
            // A string and a text value under one key share one row here, so setting either leaves
            // the other in place and clearing either removes both; Confluence keeps one typed
            // value per key.
            if (value == null || value.isEmpty())
            {
                items.forEach(entityManager::remove);
                return;
            }
            BucketPropertySetItem item = items.isEmpty() ? new BucketPropertySetItem(content.getId(), key) : items.get(0);
            setter.accept(item);
            if (items.isEmpty())
                entityManager.persist(item);
        });
    }

    private List<BucketPropertySetItem> find(ContentEntityObject content, String key)
    {
        return entityManager.createQuery("from BucketPropertySetItem where entityId = :id and key = :key", BucketPropertySetItem.class)
                .setParameter("id", content.getId()).setParameter("key", key).getResultList();
    }
}
