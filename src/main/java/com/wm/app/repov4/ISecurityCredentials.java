package com.wm.app.repov4;

/**
 * The credentials a client logs on to a repository with.
 */
public interface ISecurityCredentials
{
}
