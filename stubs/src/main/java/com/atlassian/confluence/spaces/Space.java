// Stand-in for Confluence's Space: a space of the stand-in store, known by its key.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SPACES")
public class Space
{
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "SPACEKEY", unique = true)
    private String key;
    @Column(name = "SPACENAME")
    private String name;

    protected Space()
    {
    }

    public Space(String key, String name)
    {
        this.key = key;
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "space " + key;
    }

    /** The stand-in store keeps no home page for a space: null, so callers take the space's browse path. */
    public Page getHomePage()
    {
        return null;
    }

    /** The address of the space under the host's base URL. */
    public String getBrowseUrlPath()
    {
        return "/display/" + key;
    }
}
