package com.brineren.confluence.workflow;

/**
 * Given to the action macros; none of the macros of this build resolves user lists.
 */
public class UsersListResolver
{
}
