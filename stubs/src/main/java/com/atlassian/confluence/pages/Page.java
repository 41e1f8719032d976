// Stand-in for Confluence's Page: a page of the stand-in store, in the space's page tree.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
@DiscriminatorValue("PAGE")
public class Page extends AbstractPage
{
    @ManyToOne
    private Page parent;
    @OneToMany(mappedBy = "parent")
    private List<Page> children = new ArrayList<>();

    public Page getParent()
    {
        return parent;
    }

    public void setParent(Page parent)
    {
        this.parent = parent;
    }

    public List<Page> getChildren()
    {
        return children;
    }
}
