package com.wm.util;

public class NCName {
}
