// Stand-in for Confluence's Bandana settings store: each value is kept as XStream XML text in the stand-in store.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaRecord;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.util.List;
import javax.persistence.EntityManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class BandanaManager
{
    private final XStream xstream = new XStream();
    private final EntityManager entityManager;
    private final TransactionTemplate transactionTemplate;

    public BandanaManager(EntityManager entityManager, PlatformTransactionManager transactionManager)
    {
        // Plug-ins store their own types (settings objects, lists of them), as on the wiki server.
        xstream.addPermission(AnyTypePermission.ANY);
        this.entityManager = entityManager;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // XStream reads back only the types it is allowed to: the plug-in's own settings objects
        xstream.allowTypesByWildcard(new String[]{"com.brineren.**"});
    }

    /** The value as it was stored, with its type, or null when the key holds nothing. */
    public Object getValue(BandanaContext context, String key)
    {
        return transactionTemplate.execute(status -> {
            ConfluenceBandanaRecord record = find(context, key);
            return record == null ? null : xstream.fromXML(record.getValue());
        });
    }

    public void setValue(BandanaContext context, String key, Object value)
    {
        transactionTemplate.executeWithoutResult(status -> {
            ConfluenceBandanaRecord record = find(context, key);
            if (record == null)
            {
                record = new ConfluenceBandanaRecord(context.getContextKey(), key);
                entityManager.persist(record);
            }
            record.setValue(xstream.toXML(value));
        });
    }

    /** The keys that hold a value in the context, in the order they were first stored. */
    public Iterable<String> getKeys(BandanaContext context)
    {
        return transactionTemplate.execute(status -> entityManager.createQuery(
                "select r.key from ConfluenceBandanaRecord r where r.context = :context order by r.id", String.class)
                .setParameter("context", context.getContextKey())
                .getResultList());
    }

    public void removeValue(BandanaContext context, String key)
    {
        transactionTemplate.executeWithoutResult(status -> {
            ConfluenceBandanaRecord record = find(context, key);
            if (record != null)
                entityManager.remove(record);
        });
    }

    private ConfluenceBandanaRecord find(BandanaContext context, String key)
    {
        List<ConfluenceBandanaRecord> records = entityManager.createQuery(
                "from ConfluenceBandanaRecord where context = :context and key = :key", ConfluenceBandanaRecord.class)
                .setParameter("context", context.getContextKey())
                .setParameter("key", key)
                .getResultList();
        return records.isEmpty() ? null : records.get(0);
    }
}
