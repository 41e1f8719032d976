package com.brineren.confluence.messaging;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The messages shown to users on a page (e.g. what a workflow action tells them, or why it failed). They are kept in
 * Bandana under the page's space, one list per page; each user, and every user together, has at most one message per
 * page: a new one replaces the last.
 */
public class PageMessageManager
{
    private static final String KEY_PREFIX = "com.brineren.messages.";

    private final BandanaManager bandanaManager;

    public PageMessageManager(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    /** Shows the message to every user of the page. */
    public void setMessage(AbstractPage page, String title, String text, String style, long expiryMinutes)
    {
        setMessage(page, title, null, text, style, expiryMinutes);
    }

    /** Shows the message to the user on the page (to every user when null), for the minutes given (0: until replaced). */
    public synchronized void setMessage(AbstractPage page, String title, ConfluenceUser user, String text, String style, long expiryMinutes)
    {
        String username = user == null ? null : user.getName();
        List<Message> messages = stored(page);
        messages.removeIf(message -> Objects.equals(message.getUsername(), username));
        messages.add(new Message(title, text, style, username, new Date(), expiryMinutes));
        bandanaManager.setValue(new ConfluenceBandanaContext(page.getSpaceKey()), KEY_PREFIX + page.getId(), messages);
    }

    /** The messages the user sees on the page: those for every user and the user's own, not expired, oldest first. */
    public List<Message> getMessages(AbstractPage page, ConfluenceUser user)
    {
        Date now = new Date();
        return stored(page).stream()
                .filter(message -> message.getUsername() == null || (user != null && message.getUsername().equals(user.getName())))
                .filter(message -> !message.isExpired(now))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<Message> stored(AbstractPage page)
    {
        Object stored = bandanaManager.getValue(new ConfluenceBandanaContext(page.getSpaceKey()), KEY_PREFIX + page.getId());
        return stored == null ? new ArrayList<>() : new ArrayList<>((List<Message>) stored);
    }
}
