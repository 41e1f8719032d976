// Stand-in for Confluence's CQL search: evaluates on the stand-in store the queries the plug-in sends, over the current pages and
// blog posts the signed-in user may view, by id. It knows clauses joined by AND, each "awphasworkflow = true|false" (content with a
// workflow state or an ad hoc workflow property) or "content.property[KEY].PATH = | != VALUE" (a field of the JSON content property;
// a missing one equals no value). It cannot evaluate OR, NOT, other operators or other fields, ordering, nor the expansions
// (results carry their id only).
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.querylang.exceptions.InvalidDynamicFieldQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.persistence.EntityManager;

import org.json.JSONObject;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class CQLSearchService
{
    private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w.\\[\\]-]+)\\s*(!=|=)\\s*(\"[^\"]*\"|[^\\s\"]+)\\s*");
    private static final Pattern PROPERTY = Pattern.compile("content\\.property\\[([\\w.-]+)\\]\\.([\\w.]+)");

    private final EntityManager entityManager;
    private final TransactionTemplate transactionTemplate;
    private final ContentPropertyManager contentPropertyManager;
    private final PermissionManager permissionManager;

    public CQLSearchService(EntityManager entityManager, PlatformTransactionManager transactionManager,
                            ContentPropertyManager contentPropertyManager, PermissionManager permissionManager)
    {
        this.entityManager = entityManager;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.contentPropertyManager = contentPropertyManager;
        this.permissionManager = permissionManager;
    }

    public PageResponse<Content> searchContent(String cql, SimplePageRequest request, Expansion... expansions)
    {
        List<Predicate<AbstractPage>> clauses = new ArrayList<>();
        for (String clause : cql.split("\\s+AND\\s+"))
            clauses.add(parse(clause));
        List<Content> found = transactionTemplate.execute(status -> entityManager.createQuery(
                        "from AbstractPage where originalVersion is null and contentStatus = :status order by id", AbstractPage.class)
                .setParameter("status", "current").getResultList()).stream()
                .filter(page -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page))
                .filter(page -> clauses.stream().allMatch(clause -> clause.test(page)))
                .map(page -> new Content(page.getContentId())).collect(Collectors.toList());
        int from = Math.min(request.getStart(), found.size());
        int to = Math.min(from + request.getLimit(), found.size());
        return new PageResponse<>(new ArrayList<>(found.subList(from, to)), to < found.size());
    }

    private Predicate<AbstractPage> parse(String clause)
    {
        Matcher matcher = CLAUSE.matcher(clause);
        if (!matcher.matches())
            throw new BadRequestException("The stand-in search cannot evaluate the CQL clause: " + clause);
        boolean equal = matcher.group(2).equals("=");
        String value = matcher.group(3).replace("\"", "");
        Matcher property = PROPERTY.matcher(matcher.group(1));
        if (matcher.group(1).equals("awphasworkflow"))
        {
            Set<Long> withWorkflow = withWorkflow();
            return page -> (withWorkflow.contains(page.getId()) == Boolean.parseBoolean(value)) == equal;
        }
        if (property.matches())
            return page -> value.equals(field(page, property.group(1), property.group(2))) == equal;
        throw new InvalidDynamicFieldQueryException("The stand-in search knows no CQL field " + matcher.group(1));
    }

    /** Content with a current workflow state or an ad hoc workflow. */
    private Set<Long> withWorkflow()
    {
        return new HashSet<>(transactionTemplate.execute(status -> entityManager.createQuery(
                        "select item.entityId from BucketPropertySetItem item where item.key = :state or item.key like :adhoc", Long.class)
                .setParameter("state", "metadata.awpState").setParameter("adhoc", "com.brineren.workflow.adhoc.%").getResultList()));
    }

    /** The value at the dot-separated path of the content's JSON property, as text; null when there is none. */
    private String field(AbstractPage page, String key, String path)
    {
        String json = contentPropertyManager.getTextProperty(page, key);
        Object value = json == null || !json.trim().startsWith("{") ? null : new JSONObject(json);
        for (String name : path.split("\\."))
            value = value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
        return value == null ? null : value.toString();
    }
}
