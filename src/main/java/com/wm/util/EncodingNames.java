package com.wm.util;

public class EncodingNames {
}
