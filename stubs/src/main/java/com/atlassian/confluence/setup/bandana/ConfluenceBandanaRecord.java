// Stand-in for Confluence's Bandana table: one row a context and key, the value as text.
package com.atlassian.confluence.setup.bandana;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * One BANDANA table row: the context and key are set at construction, and the value is kept as
 * large text.
 */
@Entity
@Table(name = "BANDANA")
public class ConfluenceBandanaRecord
{
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "BANDANACONTEXT")
    private String context;
    @Column(name = "BANDANAKEY")
    private String key;
    @Lob
    @Column(name = "BANDANAVALUE")
    private String value;

    protected ConfluenceBandanaRecord()
    {
    }

    public ConfluenceBandanaRecord(String context, String key)
    {
        this.context = context;
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
