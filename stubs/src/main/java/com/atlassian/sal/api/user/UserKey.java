// Stand-in for the Shared Access Layer's UserKey: the key a user is known by; on the stand-in host it is the user's name.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey
{
    private final String value;

    public UserKey(String value)
    {
        this.value = value;
    }

    public String getStringValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof UserKey && Objects.equals(value, ((UserKey) other).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
