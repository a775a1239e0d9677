package com.wm.util;

public class LocaleNames {
}
