package com.wm.util;

public abstract class B2BListResourceBundle extends java.util.ListResourceBundle {
}
