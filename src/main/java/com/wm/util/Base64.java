package com.wm.util;

public class Base64 {
}
