// Stand-in for the filtering library's Criteria: the conditions a report's items must all meet.
package com.servicerocket.confluence.randombits.filtering.core.criteria;

import java.util.ArrayList;
import java.util.List;

public class Criteria
{
    private final List<Criterion> criteria = new ArrayList<>();

    public void add(Criterion criterion)
    {
        criteria.add(criterion);
    }

    public List<Criterion> getCriteria()
    {
        return criteria;
    }
}
