/*
 * Jersey calls create for each resource method. It reads the two app annotations from the method
 * and from its resource class, and a method that carries neither gets no filter. Otherwise it
 * returns one resource filter whose request check asks the feature manager each time a request
 * arrives, so the answer follows the apps' state at that moment.
 */
package com.brineren.confluence.adhocworkflows.rest.permissions;

import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Makes @WorkflowsAppRequired and @WorkflowsLiteAppRequired (on a resource or an endpoint) take effect: while the app
 * they name is not installed and enabled, the endpoint answers 404. When both are present, either app is enough.
 */
@Provider
public class WorkflowsAppResourceFilterFactory implements ResourceFilterFactory
{
    private final WorkflowsFeatureManager workflowsFeatureManager;

    public WorkflowsAppResourceFilterFactory(WorkflowsFeatureManager workflowsFeatureManager)
    {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    @Override
    public List<ResourceFilter> create(AbstractMethod method)
    {
        // An annotation on the class counts as if it were on each of its methods, and a method has
        // no way to opt out of its class's annotation.
        boolean fullApp = method.isAnnotationPresent(WorkflowsAppRequired.class)
                || method.getResource().isAnnotationPresent(WorkflowsAppRequired.class);
        boolean liteApp = method.isAnnotationPresent(WorkflowsLiteAppRequired.class)
                || method.getResource().isAnnotationPresent(WorkflowsLiteAppRequired.class);
        if (!fullApp && !liteApp)
            return Collections.emptyList();
        ContainerRequestFilter check = request -> {
            // The request passes when at least one of the named apps is present. For example, with
            // only the lite annotation and only the full app installed, fullApp is false, so its
            // check is skipped, and the lite check fails, giving 404.
            if (!(fullApp && workflowsFeatureManager.isWorkflowsApp()) && !(liteApp && workflowsFeatureManager.isWorkflowsLiteApp()))
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN)
                        .entity("The application has no permission over " + method.getMethod().getDeclaringClass().getName()
                                + ":" + method.getMethod().getName()).build());
            return request;
        };
        return Collections.singletonList(new ResourceFilter()
        {
            @Override
            public ContainerRequestFilter getRequestFilter()
            {
                return check;
            }

            @Override
            public ContainerResponseFilter getResponseFilter()
            {
                // No response filter is used, so only incoming requests are checked.
                return null;
            }
        });
    }
}
