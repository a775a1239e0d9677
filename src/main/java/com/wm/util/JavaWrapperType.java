package com.wm.util;

public class JavaWrapperType {
}
