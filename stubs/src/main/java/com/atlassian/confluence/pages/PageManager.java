// Stand-in for Confluence's PageManager: pages, blog posts and their old versions in the stand-in store.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.List;
import javax.persistence.EntityManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class PageManager
{
    private final EntityManager entityManager;
    private final TransactionTemplate transactionTemplate;

    public PageManager(EntityManager entityManager, PlatformTransactionManager transactionManager)
    {
        this.entityManager = entityManager;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /** The page or blog post of that id, or null when there is none. */
    public AbstractPage getAbstractPage(long id)
    {
        return transactionTemplate.execute(status -> entityManager.find(AbstractPage.class, id));
    }

    public Page getPage(long id)
    {
        return transactionTemplate.execute(status -> entityManager.find(Page.class, id));
    }

    public List<Page> getPages(Space space, boolean currentOnly)
    {
        return list(Page.class, space, currentOnly);
    }

    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly)
    {
        return list(BlogPost.class, space, currentOnly);
    }

    /** The given version of the content: itself when it is that version, else its stored old version, or null. */
    public ContentEntityObject getOtherVersion(ContentEntityObject content, int version)
    {
        ContentEntityObject latest = content.getLatestVersion();
        if (latest.getVersion() == version)
            return latest;
        return transactionTemplate.execute(status -> entityManager.createQuery(
                "from ContentEntityObject where originalVersion.id = :id and version = :version", ContentEntityObject.class)
                .setParameter("id", latest.getId()).setParameter("version", version).getResultStream().findFirst().orElse(null));
    }

    private <T extends AbstractPage> List<T> list(Class<T> type, Space space, boolean currentOnly)
    {
        return transactionTemplate.execute(status -> entityManager.createQuery("from " + type.getSimpleName()
                + " where space.id = :space and originalVersion is null" + (currentOnly ? " and contentStatus = 'current'" : "")
                + " order by id", type).setParameter("space", space.getId()).getResultList());
    }
}
