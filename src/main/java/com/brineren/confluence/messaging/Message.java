package com.brineren.confluence.messaging;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message shown on a page: to one user, or to every user when it names none, from its creation until it expires.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message
{
    /** The look of a message, as the wiki's message macros name it. */
    public enum MacroParamStyle
    {
        WARNING
    }

    private String title;
    private String text;
    private String style;
    /** The user it is shown to; null for every user. */
    private String username;
    private Date created;
    /** How many minutes it is shown; 0 keeps it until it is replaced. */
    private long expiryMinutes;

    public boolean isExpired(Date now)
    {
        return expiryMinutes > 0 && now.getTime() > created.getTime() + expiryMinutes * 60_000L;
    }
}
