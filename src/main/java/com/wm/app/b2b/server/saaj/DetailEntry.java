package com.wm.app.b2b.server.saaj;

public class DetailEntry
{
}
