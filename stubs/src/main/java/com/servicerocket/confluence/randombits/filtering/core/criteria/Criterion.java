// Stand-in for the filtering library's Criterion: one condition an item must meet.
package com.servicerocket.confluence.randombits.filtering.core.criteria;

public interface Criterion
{
    boolean matches(Object value);
}
