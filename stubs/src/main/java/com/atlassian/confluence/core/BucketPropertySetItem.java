// Stand-in for Confluence's content property table: one property (key, string or text value) of one content item.
package com.atlassian.confluence.core;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Unlike the host's table, entity name and value type go unmapped; rows differ only by entity id
 * and key.
 */
@Entity(name = "BucketPropertySetItem")
@Table(name = "OS_PROPERTYENTRY")
public class BucketPropertySetItem
{
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "entity_id")
    private long entityId;
    @Column(name = "entity_key")
    private String key;
    @Column(name = "string_val")
    private String stringVal;
    @Lob
    @Column(name = "text_val")
    private String textVal;

    protected BucketPropertySetItem()
    {
    }

    BucketPropertySetItem(long entityId, String key)
    {
        this.entityId = entityId;
        this.key = key;
    }

    String getStringVal()
    {
        return stringVal;
    }

    void setStringVal(String stringVal)
    {
        this.stringVal = stringVal;
    }

    String getTextVal()
    {
        return textVal;
    }

    void setTextVal(String textVal)
    {
        this.textVal = textVal;
    }
}
