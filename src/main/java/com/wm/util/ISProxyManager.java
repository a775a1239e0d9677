package com.wm.util;

public class ISProxyManager {
}
