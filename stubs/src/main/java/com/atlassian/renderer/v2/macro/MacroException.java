// Stand-in for the Atlassian renderer's MacroException: a macro could not render; the renderer shows its message as an error.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception
{
    public MacroException(String message)
    {
        super(message);
    }
}
