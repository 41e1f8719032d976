// Stand-in for Confluence's BlogPost: a blog post of the stand-in store.
package com.atlassian.confluence.pages;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("BLOGPOST")
public class BlogPost extends AbstractPage
{
}
